/*
 * These tests cover the QuickSettings popup opened from the main screen's flash button. Its top
 * list and sublists follow the flash and focus modes the camera supports. A pick finishes the
 * popup, and the choice reaches the camera parameters and preferences once the main screen
 * resumes. The manual exposure slider keeps levels inside the camera's range, and back presses
 * climb one level at a time. Overlay taps change map layers at once and are written to layers.cfg
 * when the main screen stops. The helpers keep the lifecycle order: the main screen pauses when
 * the popup opens and resumes after the popup is destroyed.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.custom.VerticalSeekBar;
import com.lanlelio.lanlelio_openroads.util.JSONFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

	private final Host host = new Host();
	/**
	 * Parameters taken from the shadow camera before start; the test reads the app's choices back
	 * through this object.
	 */
	private Camera.Parameters camera;
	/**
	 * Controller of the popup currently open, kept so picked can destroy it.
	 */
	private ActivityController<QuickSettings> quick;
	private SharedPreferences prefs;

	@After
	public void tearDown() {
		host.stop();
	}

	/** The device's part: its camera's flash and focus modes and exposure range, then the start. */
	private void start(boolean flash, String... focusModes) throws Exception {
		host.prepare();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The flash feature depends on the flash argument, while autofocus is always reported as
		// present.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		// The camera is opened and released at once, only to set up its parameters before the app
		// starts.
		Camera device = Camera.open();
		camera = device.getParameters();
		device.release();
		// Without flash only "off" is supported, which leaves no flash choice to offer.
		shadowOf(camera).setSupportedFlashModes(flash ? new String[] { "off", "on", "torch" } : new String[] { "off" });
		shadowOf(camera).setSupportedFocusModes(focusModes);
		camera.setFlashMode("off");
		// The first focus mode given is the one the camera starts in.
		camera.setFocusMode(focusModes[0]);
		// A range of -2 to 2 gives the slider a max of 4, with progress 2 meaning level 0.
		camera.set("min-exposure-compensation", -2);
		camera.set("max-exposure-compensation", 2);
		camera.set("auto-exposure-lock-supported", "true");
		host.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(host.main);
	}

	/** The flash button, as the main screen pauses under the popup. */
	private QuickSettings open() {
		// The click handler is called directly, with the flash button as its view.
		host.main.onClickFlash(host.main.findViewById(R.id.imageButtonFlash));
		Intent intent = shadowOf(host.main).getNextStartedActivity();
		assertEquals(QuickSettings.class.getName(), intent.getComponent().getClassName());
		// The main screen is paused by hand, because building the popup does not pause it.
		host.controller.pause();
		quick = Robolectric.buildActivity(QuickSettings.class, intent).setup();
		return quick.get();
	}

	private static String[] rows(QuickSettings qs) {
		ListView list = (ListView) qs.findViewById(R.id.lstQuickSettings);
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = (String) list.getAdapter().getItem(i);
		}
		return rows;
	}

	private static void tap(QuickSettings qs, String row) {
		ListView list = (ListView) qs.findViewById(R.id.lstQuickSettings);
		// Finds the row by its label; the assertion message names any label that is missing.
		int position = Arrays.asList(rows(qs)).indexOf(row);
		assertTrue(row, position >= 0);
		// A null view is passed, and the position is used as the id too.
		list.performItemClick(null, position, position);
	}

	/** A pick closes the popup and the main screen resumes, applying the camera parameters. */
	private void picked(QuickSettings qs) {
		assertTrue(qs.isFinishing());
		quick.pause().stop().destroy();
		// Resuming the main screen is the step that applies the picks to the camera.
		host.controller.resume();
	}

	@Test
	public void flashFocusAndExposurePicksSetTheCameraAndAreStored() throws Exception {
		start(true, "auto", "infinity", "continuous-video");

		QuickSettings qs = open();
		assertArrayEquals(new String[] { "Flash", "Focus", "Exposure", "Overlays", "More..." }, rows(qs));
		tap(qs, "Flash");
		// Only On and Off are offered, even though "torch" is supported.
		assertArrayEquals(new String[] { "On", "Off" }, rows(qs));
		tap(qs, "On");
		picked(qs);
		assertEquals("on", camera.getFlashMode());
		assertEquals("on", prefs.getString(host.main.getString(R.string.pref_key_flash), null));
		qs = open();
		tap(qs, "Flash");
		// On reopening, the stored "On" shows checked at row 0.
		assertTrue(((ListView) qs.findViewById(R.id.lstQuickSettings)).isItemChecked(0));
		tap(qs, "Off");
		picked(qs);
		assertEquals("off", camera.getFlashMode());

		qs = open();
		tap(qs, "Focus");
		// Auto, Infinity and Manual are offered; "continuous-video" gets no row of its own.
		assertArrayEquals(new String[] { "Auto", "Infinity", "Manual" }, rows(qs));
		tap(qs, "Infinity");
		picked(qs);
		assertEquals("infinity", camera.getFocusMode());
		assertEquals("infinity", prefs.getString(host.main.getString(R.string.pref_key_focus), null));

		qs = open();
		tap(qs, "Exposure");
		tap(qs, "Manual");
		picked(qs);
		// Manual exposure locks auto exposure and stores true.
		assertTrue(camera.getAutoExposureLock());
		assertTrue(prefs.getBoolean(host.main.getString(R.string.pref_key_exposure_mode), false));

		qs = open();
		tap(qs, "More...");
		// More... finishes the popup and starts SettingsActivity.
		assertTrue(qs.isFinishing());
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(qs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void focusRowsFollowTheCameraModesAndAutoPrefersContinuousVideo() throws Exception {
		start(true, "auto", "edof", "continuous-video");

		QuickSettings qs = open();
		tap(qs, "Focus");
		// With no "infinity" mode, Infinity is not offered, and "edof" gets no row either.
		assertArrayEquals(new String[] { "Auto", "Manual" }, rows(qs));
		tap(qs, "Auto");
		picked(qs);
		// Auto uses "continuous-video" when the camera supports it.
		assertEquals("continuous-video", camera.getFocusMode());

		qs = open();
		tap(qs, "Focus");
		tap(qs, "Manual");
		picked(qs);
		// Manual sets the "auto" focus mode.
		assertEquals("auto", camera.getFocusMode());
	}

	@Test
	public void withoutFlashOrFocusChoiceTheTopListOmitsThemAndExposureStillWorks() throws Exception {
		start(false, "auto");

		QuickSettings qs = open();
		// Without flash and with only one focus mode, the top list drops both rows.
		assertArrayEquals(new String[] { "Exposure", "Overlays", "More..." }, rows(qs));
		tap(qs, "Exposure");
		assertArrayEquals(new String[] { "Auto", "Manual" }, rows(qs));
		tap(qs, "Manual");
		picked(qs);
		assertTrue(camera.getAutoExposureLock());

		qs = open();
		tap(qs, "Exposure");
		tap(qs, "Auto");
		picked(qs);
		assertFalse(camera.getAutoExposureLock());
		// Auto releases the lock and resets compensation to 0.
		assertEquals(0, camera.getExposureCompensation());
	}

	@Test
	public void manualExposureSliderAppliesLevelsWithinRangeAndBackStepsUp() throws Exception {
		start(true, "auto", "infinity");

		QuickSettings qs = open();
		tap(qs, "Exposure");
		qs.findViewById(R.id.manualExposureBtn).performClick();
		VerticalSeekBar bar = (VerticalSeekBar) qs.findViewById(R.id.exposure_bar);
		// The max is 2 - (-2) = 4, and progress 2 stands for level 0.
		assertEquals(4, bar.getMax());
		assertEquals(2, bar.getProgress());

		// Progress 0 gives level -2 + 0 = -2. It is applied and stored while the popup is still
		// open, with no pick needed.
		bar.setProgress(0);
		assertEquals(-2, camera.getExposureCompensation());
		assertEquals(-2, prefs.getInt(host.main.getString(R.string.pref_key_exposure_level), 0));
		// SeekBar clamps 9 to its max of 4, which gives level -2 + 4 = 2.
		bar.setProgress(9);
		assertEquals(2, camera.getExposureCompensation());
		assertEquals("2", ((TextView) qs.findViewById(R.id.txt_exposure)).getText().toString());

		// The first back press returns to the exposure rows, where txtExposure shows the current
		// level.
		qs.onBackPressed();
		assertArrayEquals(new String[] { "Auto", "Manual" }, rows(qs));
		assertEquals("2", ((TextView) qs.findViewById(R.id.txtExposure)).getText().toString());
		// The second back press returns to the top list and hides the manual button. Only the
		// third press finishes the popup.
		qs.onBackPressed();
		assertEquals("Flash", rows(qs)[0]);
		assertEquals(View.GONE, qs.findViewById(R.id.manualExposureBtn).getVisibility());
		assertFalse(qs.isFinishing());
		qs.onBackPressed();
		assertTrue(qs.isFinishing());
	}

	@Test
	public void overlayTapTogglesTheLayerOnTheMapAndIsSavedWhenMainStops() throws Exception {
		start(true, "auto", "infinity");
		// Visible layers are counted before the toggle, for comparison below.
		int shown = visibleOverlays();

		QuickSettings qs = open();
		tap(qs, "Overlays");
		assertArrayEquals(new String[] { "Projects", "Tasks" }, rows(qs));
		ListView list = (ListView) qs.findViewById(R.id.lstQuickSettings);
		assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
		// Tapping an overlay toggles it at once, without closing the popup.
		tap(qs, "Tasks");
		assertFalse(list.isItemChecked(1));
		assertFalse(MainActivity.mapConfig.getVisible("Tasks"));
		// Only the layer titled Projects stays visible.
		for (JSONFile layer : MainActivity.projLayers) {
			assertEquals(layer.getTitle().equals("Projects"), layer.isVisible());
		}
		assertTrue(visibleOverlays() < shown);
		qs.onBackPressed();
		assertEquals("Flash", rows(qs)[0]);
		qs.onBackPressed();
		// After two back presses the popup has finished, so picked's assertion holds.
		picked(qs);

		// Stopping the main screen is when layers.cfg is written; the controller is cleared once
		// it is destroyed here.
		host.controller.pause().stop().destroy();
		host.controller = null;
		String cfg = new String(Files.readAllBytes(new File(
				Environment.getExternalStorageDirectory(), "RS_JSON/layers.cfg").toPath()));
		// Whitespace is removed so the file's formatting does not matter; Visible is stored as a
		// quoted string.
		assertTrue(cfg.replaceAll("\\s", "").contains("\"Title\":\"Tasks\",\"Visible\":\"false\""));
		assertTrue(cfg.replaceAll("\\s", "").contains("\"Title\":\"Projects\",\"Visible\":\"true\""));
	}

	private static int visibleOverlays() {
		int count = 0;
		for (Layer layer : MainActivity.oMap.getLayerManager().getLayers()) {
			if (layer.isVisible()) {
				count++;
			}
		}
		return count;
	}
}
