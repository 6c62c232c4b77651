package com.lanlelio.lanlelio_openroads.ui;

import android.location.Location;
import android.location.LocationManager;

import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.util.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.util.ReflectionHelpers;

/**
 * Saved recordings as the app writes them: media files in the movie folder and their KML written by
 * the app's own KMLFile, one fix a second as a recording feeds it.
 */
final class Recordings {

	/** 10:00:00 UTC, the time of the first fix. */
	static final long T0 = 1700042400000L;

	/** Three fixes 0.001 degrees (about 111 m) apart going north; top speed 10 m/s, top altitude 120 m. */
	static Location[] route() {
		return new Location[] {fix(0, 14.600, 121.000, 5, 100), fix(1000, 14.601, 121.000, 10, 120),
				fix(2000, 14.602, 121.000, 8, 110)};
	}

	/** A fix taken the given milliseconds after T0. */
	static Location fix(long millis, double latitude, double longitude, float speed, double altitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setSpeed(speed);
		fix.setAltitude(altitude);
		fix.setTime(T0 + millis);
		return fix;
	}

	/** Starts media's KML with the fixes as they came, from the first one's time; the caller closes it. */
	static KMLFile record(File media, Location... fixes) {
		KMLFile kml = new KMLFile(media.getPath() + ".kml");
		long now = System.currentTimeMillis();
		for (int i = 0; i < fixes.length; i++) {
			// Placemark ids are whole seconds since the file was started: started this fix's age ago.
			ReflectionHelpers.setField(kml, "mStartTime", now - (fixes[i].getTime() - fixes[0].getTime()));
			kml.addPlaceMark(fixes[i], 0, 0, 0);
		}
		return kml;
	}

	/** A file of the given length in the movie folder (or its sub-folder), last modified at the given time. */
	static File file(String name, long length, long modified) throws IOException {
		File file = new File(Config.getMovieFolder(), name);
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(length);
		}
		file.setLastModified(modified);
		return file;
	}

	/** The small real MP4 (2 s, 10 frames a second, 64x48) as a recording in the movie folder. */
	static File clip(String name) throws IOException {
		File file = new File(Config.getMovieFolder(), name);
		file.getParentFile().mkdirs();
		Files.copy(Paths.get("src/test/resources/clip.mp4"), file.toPath());
		return file;
	}
}
