/*
 * Calls the HelloWorld SOAP method and returns the reply, or the error message, as a string.
 */
package com.lanlelio.lanlelio_openroads.requests.soap;

public class HelloWorldRequest extends BaseRequest {

    public HelloWorldRequest() {
        super("HelloWorld");
    }

    @Override
    protected String execute() {
        return super.execute().toString();
    }

}
