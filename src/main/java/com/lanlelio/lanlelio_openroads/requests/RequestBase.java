/*
 * Base for HTTP requests to the configured host. A subclass supplies handler and operation path
 * segments and fills mQuery, and buildUrl turns these into an https URL, converting each query
 * value to a string with toString.
 */
package com.lanlelio.lanlelio_openroads.requests;

import android.net.Uri;

import com.lanlelio.lanlelio_openroads.util.Config;

import java.util.Hashtable;

public abstract class RequestBase {

    protected Hashtable<String, Object> mQuery;
    protected String                    mHandler;
    protected String                    mOperation;

    protected static final String       RSHANDLERPRO       = "rspro";
    protected static final String       RSHANDLER          = "rs";
    protected static final String       PARAM_MODULEID     = "m";
    protected static final String       PARAM_USERNAME     = "un";
    protected static final String       PARAM_USERID       = "u";
    protected static final String       PARAM_PASSWORD     = "pwd";
    protected static final String       PARAM_PORTALID     = "p";

    public RequestBase(String handler, String operation) {
        mQuery = new Hashtable<String, Object>();
        mHandler = handler;
        mOperation = operation;
    }

    // Builds a LanleLio Http Url.
    protected String buildUrl(boolean outputQueryParams) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(Config.getHost());
        builder.path(String.format("%s/%s", mHandler, mOperation));

        if (outputQueryParams) {
            // Iteratively add parameters.
            for (String key : mQuery.keySet()) {
                // Hashtable iteration order is unspecified, so the order of the parameters in the
                // URL can vary. Hashtable does not store null values, so get(key) returns an
                // object here.
                builder.appendQueryParameter(key, mQuery.get(key).toString());
            }
        }

        return builder.build().toString();
    }

    /**
     * Shorthand that always includes the query parameters.
     */
    protected String buildUrl() {
        return buildUrl(true);
    }
}
