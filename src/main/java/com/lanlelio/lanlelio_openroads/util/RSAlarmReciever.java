/*
 * Receives a broadcast and passes it to the expansion downloader library. That library starts
 * RSDownloaderService only if it decides a download is still needed. A NameNotFoundException is
 * only printed.
 */
package com.lanlelio.lanlelio_openroads.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class RSAlarmReciever extends BroadcastReceiver {

    public RSAlarmReciever() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, RSDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}
