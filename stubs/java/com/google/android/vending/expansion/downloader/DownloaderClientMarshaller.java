// Stand-in for Play's expansion downloader library's DownloaderClientMarshaller: starts the app's
// downloader service when the main expansion file
// (<external storage>/Android/obb/<package>/main.<version>.<package>.obb, any version) is missing.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;

import java.io.File;

public final class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    private DownloaderClientMarshaller() {
    }

    /**
     * notificationClient is what a download notification would open; no download runs here.
     * NameNotFoundException is declared as callers catch it; the stand-in never throws it.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        String packageName = context.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        String[] names = obbDir.list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("main.") && name.endsWith("." + packageName + ".obb")) {
                    return NO_DOWNLOAD_REQUIRED;
                }
            }
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
