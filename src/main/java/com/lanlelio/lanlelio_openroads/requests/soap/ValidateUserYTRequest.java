/*
 * Calls ValidateUserYT with only the username and password in the request. Its result handling
 * matches the other request classes: a string is returned as is, ErrType is read from a structured
 * reply, and anything else yields null.
 */
package com.lanlelio.lanlelio_openroads.requests.soap;

import org.ksoap2.serialization.SoapObject;

public class ValidateUserYTRequest extends BaseRequest {

    public ValidateUserYTRequest(int portalID, String username, String password) {
        super("ValidateUserYT");
        mProperties.put("username", username);
        mProperties.put("password", password);
    }

    @Override
    protected String execute() {
        Object ret = super.execute();

        if (ret instanceof String) {
            return ret.toString();
        } else if (ret instanceof SoapObject) {
            return ((SoapObject) ret).getPropertyAsString("ErrType");
        }

        return null;
    }

}
