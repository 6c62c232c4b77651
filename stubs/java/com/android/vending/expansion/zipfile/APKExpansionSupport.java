// Replacement for the APK expansion zip library's APKExpansionSupport: finds the app's expansion
// files, <external storage>/Android/obb/<package>/main|patch.<version>.<package>.obb.
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public final class APKExpansionSupport {

    private APKExpansionSupport() {
    }

    /**
     * Opens the main and patch files of the given versions (0: none) that exist, the patch over
     * the main file; null when neither exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile zip = null;
        String[] kinds = {"main", "patch"};
        int[] versions = {mainVersion, patchVersion};
        for (int i = 0; i < kinds.length; i++) {
            File file = new File(obbDir, kinds[i] + "." + versions[i] + "." + packageName + ".obb");
            if (versions[i] > 0 && file.isFile()) {
                if (zip == null) {
                    zip = new ZipResourceFile();
                }
                zip.addZipFile(file);
            }
        }
        return zip;
    }
}
