/*
 * These Robolectric tests drive the offline mapsforge map in MainActivity with real touch events
 * and button clicks, then check the selected feature, the billboard's fields and the map position.
 * startOffline stores map type "0", seeds the last known fix, starts the activity and moves the
 * view. It then waits until the render thread's frame buffer shows that view, because press turns
 * coordinates into pixels against it. Both tests read the static MainActivity.oMap and
 * selectedFeature directly, and tearDown stops the host after every test.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.custom.ElectronicBillboard;
import com.lanlelio.lanlelio_openroads.util.RSLine;
import com.lanlelio.lanlelio_openroads.util.RSPoint;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {

	/**
	 * Starts MainActivity for each test; tearDown stops it after every test, including failed
	 * ones.
	 */
	private final Host host = new Host();
	private MainActivity main;

	@After
	public void tearDown() {
		host.stop();
	}

	/** The offline map, started with the device's last fix at (51.49, -0.13). */
	private void startOffline() throws Exception {
		host.prepare();
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_map_type), "0").commit();
		LiveStatusTest.lastKnown(51.49, -0.13);
		main = host.start();
		// Zoom 13, centred between the features, so the taps at their coordinates land on their
		// drawn shapes.
		MapPosition view = new MapPosition(new LatLong(51.505, -0.1175), (byte) 13);
		MainActivity.oMap.getModel().mapViewPosition.setMapPosition(view);
		// Taps are read against the frame on screen, which the map's render thread draws.
		Host.idleUntil(() -> view.equals(MainActivity.oMap.getModel().frameBufferModel.getMapPosition()));
	}

	/** A finger on the map at a place, lifted after the given time. */
	private void press(double lat, double lon, long millis) {
		// The projection uses the model's current position, which startOffline has already made
		// match the drawn frame.
		Point xy = new MapViewProjection(MainActivity.oMap).toPixels(new LatLong(lat, lon));
		long down = SystemClock.uptimeMillis();
		MainActivity.oMap.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) xy.x, (float) xy.y, 0));
		// A millis of 0 sends the up event right after the down, which is a tap. A millis of 1000
		// holds the finger for a second of looper time, which is the long press used to clear the
		// selection.
		if (millis > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		}
		MainActivity.oMap.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) xy.x, (float) xy.y, 0));
		// Runs main-looper work due within the next second, so the assertions see what the press
		// set off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first RSLine or RSPoint whose title starts with id, or null if there is none.
	 * Matching by prefix lets "P-001" find a layer whose title holds more text after the id.
	 */
	private Layer feature(String id) {
		for (Layer layer : MainActivity.oMap.getLayerManager().getLayers()) {
			// && binds tighter than ||, so each instanceof guards its own cast.
			if (layer instanceof RSLine && ((RSLine) layer).getTitle().startsWith(id)
					|| layer instanceof RSPoint && ((RSPoint) layer).getTitle().startsWith(id)) return layer;
		}
		return null;
	}

	@Test
	public void tapSelectsFeatureAndFillsBillboardLongPressClears() throws Exception {
		startOffline();
		press(51.503, -0.120, 0);
		// assertSame, because the selection must be the very layer object held by the layer
		// manager.
		assertSame(feature("P-001"), MainActivity.selectedFeature);
		assertTrue(main.findViewById(R.id.electronicBillboard).isShown());
		assertEquals("P-001 Riverside Road", text(R.id.txtName));
		assertEquals("Contractor:", text(R.id.lblContractor));
		assertEquals("Northway Builders", text(R.id.txtContractor));
		assertEquals("2014-03-01", text(R.id.txtDateStarted));

		// A tap on point T-102 relabels the same billboard fields: the contractor slot shows
		// "Length:" and "0km", and the cost field is hidden.
		press(51.512, -0.115, 0);
		assertSame(feature("T-102"), MainActivity.selectedFeature);
		assertEquals(((RSPoint) feature("T-102")).getTitle(), text(R.id.txtName));
		assertEquals("Length:", text(R.id.lblContractor));
		assertEquals("0km", text(R.id.txtContractor));
		assertEquals("B1", text(R.id.txtDateStarted));
		assertEquals("Surveyors South", text(R.id.txtCompletionDate));
		assertFalse(main.findViewById(R.id.txtCost).isShown());

		// A long press at the map centre, away from the features, clears the selection.
		press(51.505, -0.1175, 1000);
		assertNull(MainActivity.selectedFeature);

		ElectronicBillboard made = new ElectronicBillboard(main); // a billboard made in code
		// setName writes into the txtName view inside the billboard's own view tree.
		made.setName("P-009");
		assertEquals("P-009", ((TextView) made.findViewById(R.id.txtName)).getText().toString());
	}

	@Test
	public void mapButtonsActOnOfflineMap() throws Exception {
		startOffline();
		// RIA with a point selected: the first visible feature near the last fix.
		((RSPoint) feature("T-102")).setAsSelected();
		main.findViewById(R.id.btnRia).performClick();
		assertSame(feature("P-001"), MainActivity.selectedFeature);
		// With only points shown (the lines hidden), RIA selects a point.
		for (Layer layer : MainActivity.oMap.getLayerManager().getLayers()) {
			// Hides every RSLine, so only points remain as visible candidates.
			if (layer instanceof RSLine) layer.setVisible(false);
		}
		main.findViewById(R.id.btnRia).performClick();
		assertSame(feature("P-003"), MainActivity.selectedFeature);

		// The layer at index 0 is taken to be the base map.
		Layer basemap = MainActivity.oMap.getLayerManager().getLayers().get(0);
		// Two toggles must return the base map to visible.
		main.findViewById(R.id.btnToggleBaseMap).performClick();
		assertFalse(basemap.isVisible());
		main.findViewById(R.id.btnToggleBaseMap).performClick();
		assertTrue(basemap.isVisible());

		// The reset re-centres on the last fix seeded in startOffline, (51.49, -0.13), at zoom 10.
		main.findViewById(R.id.btnResetBaseMap).performClick();
		assertEquals(new LatLong(51.49, -0.13), MainActivity.oMap.getModel().mapViewPosition.getCenter());
		assertEquals(10, MainActivity.oMap.getModel().mapViewPosition.getZoomLevel());
	}
}
