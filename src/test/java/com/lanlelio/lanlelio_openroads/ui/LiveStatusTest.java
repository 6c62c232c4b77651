/*
 * Robolectric test of how GPS readings update the main screen's status texts, the online and
 * offline maps, and the distance to a selected map feature while recording. The test seeds
 * imperial units and starts with no known location. It records on the online map, then switches
 * the map type preference to the offline map and keeps feeding readings into the same recording.
 * lastKnown() seeds LocationManager's last known GPS location, stamped with the current time.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.util.RSPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveStatusTest {

	private final Host host = new Host();
	private MainActivity main;

	@After
	public void tearDown() {
		host.stop();
	}

	/** The fix the device already has when the app starts. */
	static void lastKnown(double lat, double lon) {
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(lat);
		last.setLongitude(lon);
		last.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void fixesUpdateStatusMapsAndFeatureDistance() throws Exception {
		host.prepare();
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_speed_units), "Imperial").commit();
		main = host.start(); // with no fix known yet
		MediaRows.register();
		// This reading comes before recording starts and is not counted in the distance summed at
		// the end.
		Host.fix(51.49, -0.13, 0, 0);

		// Recording on the online map: speed in mph, altitude in feet, distance in miles.
		main.findViewById(R.id.imageButtonRecord).performClick();
		Host.accelerate(0, 0, 9);
		Location a = Host.fix(51.500, -0.120, 10, 100);
		Host.accelerate(0, 0, 9);
		Location b = Host.fix(51.510, -0.120, 20, 120);
		// 20 m/s × 2.23694 = 44.74 mph and 120 m × 3.28084 = 393.70 ft, taken from b's third and
		// fourth arguments.
		assertEquals("44.74", text(R.id.textViewSpeed));
		assertEquals("393.70", text(R.id.textViewAltitude));
		// Metres are turned into miles with 0.000621371192; only the distance since recording
		// began is counted.
		assertEquals(String.format("%.2f", a.distanceTo(b) * 0.000621371192), text(R.id.textViewDistance));
		// The online map's camera follows the newest reading.
		LatLng target = MainActivity.mMap.getCameraPosition().target;
		assertEquals(b.getLatitude(), target.latitude, 1e-9);

		// The offline map: the GPS point moves, the map centres once unlocked, the distance to the
		// selected feature shows beside the billboard, the recording goes on.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_map_type), "0").commit();
		RSPoint footbridge = null;
		for (Layer layer : MainActivity.oMap.getLayerManager().getLayers()) {
			// Selects the map feature whose title starts with "P-003".
			if (layer instanceof RSPoint && ((RSPoint) layer).getTitle().startsWith("P-003")) footbridge = (RSPoint) layer;
		}
		footbridge.setAsSelected();
		// First press of the lock toggle; the next reading then centres the offline map on c.
		main.findViewById(R.id.btnLocationLockToggle).performClick();
		Location c = Host.fix(51.520, -0.125, 5, 100);
		assertEquals(new LatLong(51.520, -0.125), MainActivity.GPSpoint.getPosition());
		assertEquals(new LatLong(51.520, -0.125), MainActivity.oMap.getModel().mapViewPosition.getCenter());
		// The label shows the feature's getDistance(c) followed by "m".
		assertEquals(footbridge.getDistance(c) + "m", text(R.id.txtDistance));
		Rect distance = new Rect(), billboard = new Rect();
		assertTrue(main.findViewById(R.id.txtDistance).getGlobalVisibleRect(distance));
		assertTrue(main.findViewById(R.id.electronicBillboard).getGlobalVisibleRect(billboard));
		// The distance label must be visible and must not overlap the billboard.
		assertFalse(Rect.intersects(distance, billboard));
		// Second press; from here the map centre stays at c while the GPS point moves on to d.
		main.findViewById(R.id.btnLocationLockToggle).performClick();
		Location d = Host.fix(51.530, -0.125, 5, 100);
		assertEquals(new LatLong(51.530, -0.125), MainActivity.GPSpoint.getPosition());
		assertEquals(new LatLong(51.520, -0.125), MainActivity.oMap.getModel().mapViewPosition.getCenter());
		// The distance adds every leg, a→b→c→d, across the map switch, which shows the recording
		// went on.
		double miles = (a.distanceTo(b) + b.distanceTo(c) + c.distanceTo(d)) * 0.000621371192;
		assertEquals(String.format("%.2f", miles), text(R.id.textViewDistance));
	}
}
