/*
 * Calls the AddVideoToJournal SOAP method with the portal, credentials, video id, KML text, KML
 * file name and summary. execute reduces the reply to a string: a plain string reply or transport
 * error message is returned as is, a structured reply yields its ErrType property, and anything
 * else, including null, yields null.
 */
package com.lanlelio.lanlelio_openroads.requests.soap;

import org.ksoap2.serialization.SoapObject;

public class AddVideoToJournalRequest extends BaseRequest {

    public AddVideoToJournalRequest(int portalID, String username, String password, String videoID, String KML, String KMLfilename, String summary) {
        super("AddVideoToJournal");
        mProperties.put("portalID", portalID);
        mProperties.put("username", username);
        mProperties.put("password", password);
        mProperties.put("videoID", videoID);
        mProperties.put("KML", KML);
        mProperties.put("KMLfilename", KMLfilename);
        mProperties.put("summary", summary);
    }

    @Override
    public String execute() {
        Object ret = super.execute();

        if (ret instanceof String) {
            return ret.toString();
        } else if (ret instanceof SoapObject) {
            return ((SoapObject) ret).getPropertyAsString("ErrType");
        }

        return null;
    }

}
