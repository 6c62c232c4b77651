/*
 * Static entry points that each build a new request object and run it synchronously, returning its
 * string result. The network call therefore runs on the caller's thread.
 */
package com.lanlelio.lanlelio_openroads.requests.soap;

public final class LanleLioServiceSoap {

    public static String HelloWorld() {
        return new HelloWorldRequest().execute();
    }

    public static String ValidateUserRS(int portalID, String username, String password) {
        return new ValidateUserRSRequest(portalID, username, password).execute();
    }

    public static String ValidateUserYT(String username, String password) {
        // -1 is passed as the portal id.
        return new ValidateUserYTRequest(-1, username, password).execute();
    }

    public static String AddVideoToJournal(int portalID, String username, String password, String videoID, String KML, String KMLfilename, String summary) {
        return new AddVideoToJournalRequest(portalID, username, password, videoID, KML, KMLfilename, summary).execute();
    }
}
