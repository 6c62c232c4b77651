// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in map below needs no
// Play services app, so they are always available; the error dialog names the status it is given.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services unavailable (status " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
