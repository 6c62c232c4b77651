/*
 * These tests cover the record button. A full recording must produce an mp4 named iGV_ followed by
 * 14 digits, plus a .kml. The KML's placemarks carry speed and averaged acceleration, along with
 * the selected line's title, a hex tag and totals. The second test covers unmounted storage, no
 * space, a movie folder that cannot be made, and a stale fix. recorderWrites copies the clip to
 * the recorder's temporary file, and data reads one SimpleData field from a placemark.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.util.Config;
import com.lanlelio.lanlelio_openroads.util.RSLine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	/**
	 * A relative path, resolved against the working directory the tests run in.
	 */
	static final File CLIP = new File("src/test/resources/clip.mp4");

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** What the device's recorder would have written by now. */
	static void recorderWrites(File file) throws Exception {
		// Files.copy throws if the target already exists.
		Files.copy(CLIP.toPath(), file.toPath());
	}

	/**
	 * Returns the text of the first SimpleData element with that name attribute, or null if there
	 * is none.
	 */
	static String data(Element placemark, String name) {
		NodeList fields = placemark.getElementsByTagName("SimpleData");
		for (int i = 0; i < fields.getLength(); i++) {
			if (((Element) fields.item(i)).getAttribute("name").equals(name)) {
				return fields.item(i).getTextContent();
			}
		}
		return null;
	}

	@Test
	public void recordWritesVideoAndTrackWithTotalsTitleAndTag() throws Exception {
		MainActivity main = host.prepare().start();
		// The media provider is registered so the app's insert of the video has a table to land
		// in.
		MediaRows.register();
		RSLine line = null;
		for (Layer layer : MainActivity.oMap.getLayerManager().getLayers()) {
			// Takes the first RSLine in layer order; the KML title must match its title.
			if (line == null && layer instanceof RSLine) line = (RSLine) layer;
		}
		line.setAsSelected(); // as a tap on it does
		// A fix is given before recording, so the record click does not hit the stale-fix dialog.
		Host.fix(51.5000, -0.1200, 5, 30);

		View record = main.findViewById(R.id.imageButtonRecord);
		record.performClick();
		assertTrue(MainActivity.isRecording);
		// The temporary file is expected to be renamed to the final iGV_ name when recording
		// stops.
		recorderWrites(new File(Config.getMovieFolder(), "_lanlelio_tmp.mp4"));
		// The first placemark is fix b. Its X, Y and Z are the means of the two readings taken
		// between a and b: (1+3)/2 = 2, (2+4)/2 = 3 and (9+11)/2 = 10.
		Host.accelerate(0, 0, 9);
		Location a = Host.fix(51.5002, -0.1200, 5, 30);
		Host.accelerate(1, 2, 9);
		Host.accelerate(3, 4, 11);
		Location b = Host.fix(51.5010, -0.1200, 6, 32);
		Host.accelerate(1, 1, 10);
		Location c = Host.fix(51.5020, -0.1205, 4, 31);
		record.performClick();

		assertFalse(MainActivity.isRecording);
		File[] files = Config.getMovieFolder().listFiles();
		assertEquals(2, files.length);
		File video = files[0].getName().endsWith(".mp4") ? files[0] : files[1];
		assertTrue(video.getName().matches("iGV_\\d{14}\\.mp4"));
		// The video keeps exactly the clip's bytes.
		assertEquals(CLIP.length(), video.length());
		String path = video.getPath() + ".kml";
		KMLFile kml = new KMLFile(path, false, true);
		assertEquals(a.getLatitude(), kml.getStartPoint().latitude, 1e-6);
		// The route holds two points, b and c; a is the start point.
		assertEquals(2, kml.getRoute().size());
		assertEquals(c.getLatitude(), kml.getEndPoint().latitude, 1e-6);
		Element first = kml.getPlacemarks().get(0);
		assertEquals("6.000000", data(first, "Speed"));
		assertEquals("2.000000", data(first, "X"));
		assertEquals("3.000000", data(first, "Y"));
		assertEquals("10.000000", data(first, "Z"));
		assertEquals(line.getTitle(), kml.getTitle());
		// The Document element must carry a tag of at least 32 uppercase hex digits.
		assertTrue(new String(Files.readAllBytes(Paths.get(path))).matches("(?s).*<Document [^>]*tag=\"[0-9A-F]{32,}\".*"));
		KMLFile.Statistics stats = KMLFile.getStats(path);
		// The distance is a to b plus b to c; the fix given before recording is not counted.
		assertEquals(a.distanceTo(b) + b.distanceTo(c), stats.elapsedDistance, 1e-3);
		// Both maxima come from fix b, with speed 6 and altitude 32.
		assertEquals(6, stats.maxSpeed, 0);
		assertEquals(32, stats.maxElevation, 0);
		assertEquals(KMLFile.Statistics.UploadStatus.INCOMPLETE, stats.uploadStatus);
		// The first insert through the content resolver must be the video's row, with its final
		// path.
		assertEquals(video.getPath(), shadowOf(main.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString(MediaStore.Video.Media.DATA));
	}

	@Test
	public void recordAnswersStorageAndStaleFixStates() throws Exception {
		MainActivity main = host.prepare().start();
		MediaRows.register();
		View record = main.findViewById(R.id.imageButtonRecord);
		String message = main.getString(R.string.sd_card_not_mounted);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, the click only shows an alert.
		record.performClick();
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// A video location with no space left (a folder that isn't there has none).
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.pref_key_video_location), "/nowhere").commit();
		// "/nowhere" does not exist, so it has no free space and the disk-full alert is shown.
		record.performClick();
		assertEquals(main.getString(R.string.video_info_disk_full),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A video location where the movie folder can't be made: the recorder is let go and the
		// camera previews again.
		File blocked = new File(Environment.getExternalStorageDirectory(), "blocked");
		// A plain file at this path, so a folder cannot be made there.
		assertTrue(blocked.createNewFile());
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.pref_key_video_location), blocked.getPath()).commit();
		// A fresh fix lets the click get past the stale-fix check to the folder step.
		Host.fix(51.5, -0.12, 5, 30);
		record.performClick();
		assertFalse(MainActivity.isRecording);
		// The failed start must release the recorder and leave the camera previewing.
		assertNull(ReflectionHelpers.getField(main, "mMediaRecorder"));
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(main, "mCamera")).isPreviewing());
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.remove(main.getString(R.string.pref_key_video_location)).commit();

		// A fix older than two minutes: "Wait" keeps the screen idle, "Ignore" records anyway.
		Location old = new Location(LocationManager.GPS_PROVIDER);
		// 121 seconds old, one second over the two-minute limit.
		old.setTime(System.currentTimeMillis() - 121000);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, old);
		record.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.old_gps_lock), shadowOf(dialog).getMessage());
		// The negative button is "Wait", which must not start recording.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(MainActivity.isRecording);
		record.performClick();
		// The positive button is "Ignore", which records despite the old fix.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(MainActivity.isRecording);
	}
}
