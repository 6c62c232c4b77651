/*
 * Deletes .kml files in the movie folder that no longer have a matching video file. It runs only
 * when external storage is mounted and the folder exists as a directory. The video path is taken
 * to be the KML path with its extension removed.
 */
package com.lanlelio.lanlelio_openroads.io;

import com.lanlelio.lanlelio_openroads.util.Config;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public abstract class KMLFileTidier {

    private static final String  KML_EXTENSION          = ".kml";

    public static void removeOrphanedFiles() {
        if (Config.isSDCardMounted()) {
            File mediaStorageDir = Config.getMovieFolder();
            if (mediaStorageDir.exists() && mediaStorageDir.isDirectory()) {
                File[] kmlFiles = mediaStorageDir.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        // The name is lower-cased with Locale.US so that ".KML" also matches and
                        // the result does not depend on the device's locale.
                        return new File(dir, filename).getName().toLowerCase(Locale.US).endsWith(KML_EXTENSION);
                    }

                });
                // Found KML files in location, now check for matching video
                // files.
                for (File kmlFile : kmlFiles) {
                    // For example, "/movies/trip.mp4.kml" becomes "/movies/trip.mp4", and the KML
                    // file is kept only if that video file exists.
                    String videoFileName = kmlFile.getAbsolutePath().replace(KML_EXTENSION, "");
                    File videoFile = new File(videoFileName);
                    if (!videoFile.exists()) {
                        kmlFile.delete();
                    }
                }
            }
        }
    }

}
