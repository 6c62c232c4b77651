/*
 * Checks that KMLFile writes a GPS track and reads it back. The tests cover the totals that
 * getStats derives, the upload state set first by a title and then by an id, the endpoints of a
 * track with no fixes, and the style index a bookmark is read back under, which follows the icon
 * chosen for its slot. Each test writes track.kml in the app's cache folder.
 */
package com.lanlelio.lanlelio_openroads.io;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile.Statistics.UploadStatus;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KMLFileTest {

	private String path;

	@Before
	public void setUp() {
		// Config reads its settings through MainActivity.Context when it is set, so the
		// preferences put into the application here are the ones read.
		MainActivity.Context = RuntimeEnvironment.getApplication();
		path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.kml").getPath();
	}

	private static Location fix(double lat, float speed, double altitude) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(-0.12);
		loc.setSpeed(speed);
		loc.setAltitude(altitude);
		return loc;
	}

	@Test
	public void trackTotalsAndUploadStateReadBackByStats() {
		// Speeds 5, 9 and 7 with altitudes 30, 45 and 40 make the expected maxima 9 and 45, and
		// the distance is the a-to-b leg plus the b-to-c leg.
		Location a = fix(51.50, 5, 30), b = fix(51.51, 9, 45), c = fix(51.52, 7, 40);
		KMLFile kml = new KMLFile(path);
		kml.addPlaceMark(a, 0, 0, 0);
		kml.addPlaceMark(b, 1, 2, 3);
		kml.addPlaceMark(c, 0, 0, 0);
		kml.closeFile();

		KMLFile.Statistics stats = KMLFile.getStats(path);
		assertEquals(a.distanceTo(b) + b.distanceTo(c), stats.elapsedDistance, 1e-3);
		assertEquals(9, stats.maxSpeed, 0);
		assertEquals(45, stats.maxElevation, 0);
		assertEquals(UploadStatus.NEVER, stats.uploadStatus);
		KMLFile read = new KMLFile(path, false, true);
		assertEquals(51.50, read.getStartPoint().latitude, 0);
		// Only the second and third speeds, 9 and 7, come back; the first fix's 5 is not in the
		// array.
		assertEquals(Arrays.asList(9.0, 7.0), read.getSpeedArray());
		assertEquals(51.52, read.getEndPoint().latitude, 0);

		// A title with an empty description moves the state from NEVER to INCOMPLETE, and setting
		// an id then gives UPLOADED without changing the distance.
		KMLFile.setTitleAndDesc(path, "P-001 Riverside Road", "");
		assertEquals(UploadStatus.INCOMPLETE, KMLFile.getStats(path).uploadStatus);
		KMLFile.setID(path, "17");
		stats = KMLFile.getStats(path);
		assertEquals(UploadStatus.UPLOADED, stats.uploadStatus);
		assertEquals(a.distanceTo(b) + b.distanceTo(c), stats.elapsedDistance, 1e-3);
	}

	@Test
	public void trackWithoutFixesStillHasBothEndpoints() {
		new KMLFile(path).closeFile();
		KMLFile read = new KMLFile(path, false, true);
		// A file closed with no fixes still reads back an empty route, both endpoints at 0,0 and
		// zero distance.
		assertEquals(0, read.getRoute().size());
		assertEquals(0, read.getStartPoint().latitude, 0);
		assertEquals(0, read.getEndPoint().longitude, 0);
		assertEquals(0, KMLFile.getStats(path).elapsedDistance, 0);

		// a copied file started without a start point gets it at 0,0
		KMLFile copy = new KMLFile(path);
		copy.writeStartPlaceMark((LatLng) null);
		copy.closeNewFile();
		assertEquals(0, new KMLFile(path, false, false).getStartPoint().longitude, 0);
	}

	/** A bookmark's style, and so where it is read back, follows the icon chosen for its slot. */
	@Test
	public void bookmarkStyleFollowsTheSlotsIcon() {
		Context app = RuntimeEnvironment.getApplication();
		// Slot 1 now uses bm3 and slot 2 uses btn_linear_bookmark_3, while slot 3 keeps Config's
		// default, bm2.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.pref_key_bookmark_1_icon), R.drawable.bm3)
				.putInt(app.getString(R.string.pref_key_bookmark_2_icon), R.drawable.btn_linear_bookmark_3).commit();
		KMLFile kml = new KMLFile(path);
		kml.addPlaceMark(fix(51.50, 5, 30), 0, 0, 0);
		kml.addStaticBookmark(fix(51.501, 5, 30), 1);
		kml.addStaticBookmark(fix(51.502, 5, 30), 3);
		kml.addLinearBookmark(new ArrayList<Location>(Arrays.asList(fix(51.503, 5, 30), fix(51.504, 5, 30))), 2);
		kml.closeFile();

		KMLFile read = new KMLFile(path, false, true);
		// Slot 1 with bm3 reads back under index 3, and slot 3 with bm2 under index 2. Index 1
		// (bm1), which no slot now uses, stays empty.
		assertEquals(51.501, read.getBookmarkPoint(3).get(0).latitude, 0);
		assertEquals(51.502, read.getBookmarkPoint(2).get(0).latitude, 0);
		assertEquals(0, read.getBookmarkPoint(1).size());
		// Linear slot 2 reads back as route index 3 with both its points, and with that index's
		// line colour and a width of 6.
		assertEquals(2, read.getBookmarkRoute(3).get(0).size());
		assertEquals(Color.parseColor("#ffecea40"), read.getBookmarkLineColor(3));
		assertEquals(6, read.getBookmarkLineWidth(3));
	}
}
