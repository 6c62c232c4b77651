// Stand-in for Play's expansion downloader service with its licence check, a Play host service
// not to be had here. The licensing server's stand-in refuses every check: on each start the
// service asks it, records STATUS_FORBIDDEN and stops itself, downloading nothing (so the key,
// salt and alarm receiver that the app supplies are never needed).
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_FORBIDDEN = 403;

    private int mStatus = STATUS_NONE;

    /** The app's licensing public key (Base64). */
    public abstract String getPublicKey();

    /** The salt that obfuscates the stored licence answer. */
    public abstract byte[] getSALT();

    /** The receiver that an alarm wakes to retry a download. */
    public abstract String getAlarmReceiverClassName();

    public int getStatus() {
        return mStatus;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!checkLicence()) {
            mStatus = STATUS_FORBIDDEN;
            Log.w("DownloaderService", "licence refused: no expansion file is downloaded");
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** The licensing server's stand-in: the answer is always "not licensed". */
    private boolean checkLicence() {
        return false;
    }
}
