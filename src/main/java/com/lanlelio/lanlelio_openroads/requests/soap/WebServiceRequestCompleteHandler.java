/*
 * Callback that receives the result string of a finished web service call.
 */
package com.lanlelio.lanlelio_openroads.requests.soap;

public interface WebServiceRequestCompleteHandler {
    void onTaskComplete(String xmlResult);
}
