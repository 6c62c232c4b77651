/*
 * Drives the settings screen as a user would and checks that each change reaches the main screen:
 * map visibility and type, status view colour, units and visibility, the dash-cam loop rows and
 * recording, the overlay filter reminder and the basemap reload. setUp gives the shadow camera two
 * video sizes and stores credentials between host.prepare() and host.start(), so the screen opens
 * with those values. Every test opens the screen with open(), which keeps its controller in the
 * settings field that back() then uses, so back() must follow an open(). choose() taps a row by
 * its list position and, for a list row, taps the entry in its dialog; enter() fills a number
 * dialog and confirms it.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.util.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * One Host per test: setUp prepares and starts it, and tearDown stops it.
	 */
	private final Host host = new Host();
	/**
	 * Set by open() and read by back(); it holds only the screen opened most recently.
	 */
	private ActivityController<SettingsActivity> settings;

	@Before
	public void setUp() throws Exception {
		// The camera sizes and credentials below are set after prepare() and before start(), so
		// they are in place when the app starts.
		host.prepare();
		// The device's part: the video sizes its camera records.
		Camera device = Camera.open();
		// These two sizes come back in the resolution row: the first test expects exactly these
		// entries, with the first one as the summary.
		device.getParameters().set("video-size-values", "640x480,1280x720");
		// Released so the camera is not left held open when the app starts.
		device.release();
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes at once, so the user id is stored before start(); the first test then
		// finds it as the user id row's summary.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_lanlelio_userid), Host.USER)
				.putString(app.getString(R.string.pref_key_lanlelio_password), Host.PASSWORD).commit();
		host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private SettingsActivity open() {
		// Each call replaces the controller, so a second open() without back() leaves the earlier
		// screen without a way back.
		settings = host.openSettings();
		return settings.get();
	}

	private void back() {
		host.back(settings);
	}

	/**
	 * Keys are string resources, so the row is looked up by the resource's text; a key with no row
	 * gives null.
	 */
	private static Preference row(PreferenceActivity screen, int key) {
		return screen.findPreference(screen.getString(key));
	}

	/** A tap on the row; a list row's dialog then gets a tap on the entry. */
	static void choose(PreferenceActivity screen, int key, String entry) {
		// The row is found by identity: position counts up from 0 until the adapter's item is the
		// preference object itself, and reaching the adapter's count fails the test with the key's
		// text, so the loop can't run past the list.
		Preference preference = row(screen, key);
		ListView list = screen.getListView();
		int position = 0;
		while (list.getAdapter().getItem(position) != preference) {
			if (++position == list.getAdapter().getCount()) {
				fail(screen.getString(key));
			}
		}
		// A click on the list item is what a tap does; a row with no entry to pick, such as the
		// on/off rows in these tests, is changed by this click alone.
		list.performItemClick(null, position, position);
		// Idled so the dialog the click opens is showing before it is looked up below.
		Host.idle();
		if (entry != null) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// The entry is matched by its shown text, not its stored value: "Offline" for the map
			// type stores "0", as the first test checks.
			int index = Arrays.asList(((ListPreference) preference).getEntries()).indexOf(entry);
			dialog.getListView().performItemClick(null, index, index);
			Host.idle();
		}
	}

	/** A number typed into the row's dialog, then OK. */
	private static void enter(String number) {
		// Takes whatever alert dialog opened last, so it must follow the choose() that opened an
		// edit row; the dialog's view is taken to be its EditText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(number);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static String summary(PreferenceActivity screen, int key) {
		// A row with no summary gives null rather than a string.
		CharSequence summary = row(screen, key).getSummary();
		return summary == null ? null : summary.toString();
	}

	@Test
	public void everyRowOpensWithItsSummaryAndMapTypeSwitchesTheMainMap() {
		SettingsActivity screen = open();

		// The first camera size from setUp is the summary; the second size gets the HD label with
		// its 5-minute note.
		assertEquals("640x480", summary(screen, R.string.pref_key_video_resolution));
		assertArrayEquals(new CharSequence[] { "640x480", "1280x720 HD (5 min)" },
				((ListPreference) row(screen, R.string.pref_key_video_resolution)).getEntries());
		assertTrue(summary(screen, R.string.pref_key_video_location).startsWith("Phone storage ("));
		// Free space has two decimals and an MB unit, for example "123.45 MB".
		assertTrue(summary(screen, R.string.pref_key_disk_free_space).matches("\\d+\\.\\d\\d MB"));
		assertEquals("Blue", summary(screen, R.string.pref_key_hud_colour));
		assertEquals("Metric", summary(screen, R.string.pref_key_speed_units));
		assertEquals("Normal", summary(screen, R.string.pref_key_map_type));
		assertArrayEquals(new CharSequence[] { "North", "South" },
				((ListPreference) row(screen, R.string.pref_key_overlay_filter)).getEntries());
		assertArrayEquals(new CharSequence[] { "OSM" },
				((ListPreference) row(screen, R.string.pref_key_basemap)).getEntries());
		assertEquals(Host.USER, summary(screen, R.string.pref_key_lanlelio_userid));
		assertEquals("", summary(screen, R.string.pref_key_lanlelio_password));
		assertEquals("1.0", summary(screen, R.string.pref_key_version));
		assertEquals("Sample Company", summary(screen, R.string.pref_key_author));

		// The offline map starts hidden; Offline shows it together with the basemap toggle button,
		// and Satellite hides it again and sets mMap's type to 2.
		assertEquals(View.INVISIBLE, MainActivity.oMap.getVisibility());
		choose(screen, R.string.pref_key_map_type, "Offline");
		assertEquals("0", ((ListPreference) row(screen, R.string.pref_key_map_type)).getValue());
		assertEquals(View.VISIBLE, MainActivity.oMap.getVisibility());
		assertEquals(View.VISIBLE, host.main.findViewById(R.id.btnToggleBaseMap).getVisibility());
		choose(screen, R.string.pref_key_map_type, "Satellite");
		assertEquals(View.INVISIBLE, MainActivity.oMap.getVisibility());
		assertEquals(2, MainActivity.mMap.getMapType());
		back();
	}

	@Test
	public void unitsColourAndStatisticsRedrawTheStatusView() {
		SettingsActivity screen = open();
		choose(screen, R.string.pref_key_speed_units, "Imperial");
		choose(screen, R.string.pref_key_hud_colour, "Red");
		assertEquals("Red", summary(screen, R.string.pref_key_hud_colour));
		assertEquals("Imperial", summary(screen, R.string.pref_key_speed_units));
		// The speed text and its units image follow both settings: the status_red colour, and the
		// red imperial speed drawable.
		TextView speed = (TextView) MainActivity.mStatusView.findViewById(R.id.textViewSpeed);
		assertEquals(host.main.getResources().getColor(R.color.status_red), speed.getCurrentTextColor());
		ImageView speedUnits = (ImageView) MainActivity.mStatusView.findViewById(R.id.imageViewSpeed);
		assertEquals(R.drawable.hud_red_units_imperial_speed,
				shadowOf(speedUnits.getDrawable()).getCreatedFromResId());

		// Turning statistics off hides the status view at once, without waiting for back().
		choose(screen, R.string.pref_key_show_statistics, null);
		assertEquals(View.INVISIBLE, MainActivity.mStatusView.getVisibility());
		back(); // the main screen in video mode keeps it hidden
		assertEquals(View.INVISIBLE, MainActivity.mStatusView.getVisibility());
		// Toggling the row again and returning shows the status view once more.
		screen = open();
		choose(screen, R.string.pref_key_show_statistics, null);
		back();
		assertEquals(View.VISIBLE, MainActivity.mStatusView.getVisibility());
	}

	@Test
	public void loopRecordingEnablesTheDashCamRowsAndMode() {
		SettingsActivity screen = open();
		// The dash-cam rows stay disabled until loop recording is on.
		assertFalse(row(screen, R.string.pref_key_dash_record_time).isEnabled());
		choose(screen, R.string.pref_key_loop_recording, null);
		assertTrue(row(screen, R.string.pref_key_dash_record_time).isEnabled());
		assertTrue(row(screen, R.string.pref_key_dash_segment_time).isEnabled());
		choose(screen, R.string.pref_key_dash_record_time, null);
		enter("30");
		choose(screen, R.string.pref_key_dash_segment_time, null);
		enter("3");
		assertEquals("30", summary(screen, R.string.pref_key_dash_record_time));
		assertEquals("3", summary(screen, R.string.pref_key_dash_segment_time));
		back();
		assertEquals(View.VISIBLE, host.main.findViewById(R.id.lblDashCam).getVisibility());
		// A 30 s loop in 3 segments records 10 s segments.
		host.main.changeView(2);
		// Segment length is record time over segment count, 30 / 3 = 10 s, so the Buffer folder is
		// still absent at 9999 ms and appears after one more millisecond.
		File buffer = new File(Config.getMovieFolder(), "Buffer");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
		assertFalse(buffer.exists());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(buffer.exists());
		host.main.changeView(1);

		screen = open();
		assertTrue(row(screen, R.string.pref_key_dash_segment_time).isEnabled());
		// Turning loop recording off disables the rows again and, after back(), hides the dash-cam
		// label.
		choose(screen, R.string.pref_key_loop_recording, null);
		assertFalse(row(screen, R.string.pref_key_dash_segment_time).isEnabled());
		back();
		assertEquals(View.INVISIBLE, host.main.findViewById(R.id.lblDashCam).getVisibility());
	}

	@Test
	public void overlayFilterRemindsToUpdateAndBasemapReloadsTheOfflineMapOnReturn() {
		SettingsActivity screen = open();
		// Choosing an overlay filter shows a reminder dialog, which is dismissed before the
		// basemap row is used.
		choose(screen, R.string.pref_key_overlay_filter, "South");
		assertEquals("South", summary(screen, R.string.pref_key_overlay_filter));
		assertEquals("Remember to update for this to take effect",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The first layer is kept by reference: after back() a different object stands at index 0,
		// so choosing the basemap rebuilt the tile layer, the count above 1 shows other layers
		// were added back, and reloadOverlays ends false.
		Layer tiles = MainActivity.oMap.getLayerManager().getLayers().get(0);
		choose(screen, R.string.pref_key_basemap, "OSM");
		assertEquals("OSM", summary(screen, R.string.pref_key_basemap));
		back();
		assertNotSame(tiles, MainActivity.oMap.getLayerManager().getLayers().get(0));
		assertTrue(MainActivity.oMap.getLayerManager().getLayers().size() > 1);
		assertFalse(MainActivity.reloadOverlays);
	}
}
