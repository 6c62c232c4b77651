// Replacement for the APK expansion zip library's ZipResourceFile: reads entries of the expansion
// zip files with java.util.zip, a later (patch) file's entry replacing an earlier one's.
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private final List<ZipFile> mZipFiles = new ArrayList<ZipFile>();

    ZipResourceFile() {
    }

    void addZipFile(File file) throws IOException {
        mZipFiles.add(0, new ZipFile(file));
    }

    /** The entry's content, or null when no file holds it. */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zipFile : mZipFiles) {
            ZipEntry entry = zipFile.getEntry(assetPath);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        }
        return null;
    }
}
