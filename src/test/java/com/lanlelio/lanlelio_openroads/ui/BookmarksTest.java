/*
 * Robolectric tests of bookmark presses during a recording and of the KML file the recording
 * leaves. start() seeds bookmarks on, with all six slots enabled and titled, starts the main
 * screen and lets its bookmark sound play. press() clicks a button only after checking that it is
 * shown and enabled. Each test records, presses buttons between GPS readings from drive() or with
 * no readings, stops, and reads MainActivity.lastSaved plus ".kml" back through KMLFile and a DOM
 * parse. The static helpers at(), text() and routes() turn Locations and LatLngs into the same
 * six-decimal strings so they can be compared as text.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	/**
	 * Title and enabled preference keys, indexed by slot - 1; start() walks both arrays together.
	 */
	private static final int[] TITLES = {R.string.pref_key_bookmark_1_title, R.string.pref_key_bookmark_2_title,
			R.string.pref_key_bookmark_3_title, R.string.pref_key_bookmark_4_title,
			R.string.pref_key_bookmark_5_title, R.string.pref_key_bookmark_6_title};
	private static final int[] ENABLED = {R.string.pref_key_bookmark_1_enabled, R.string.pref_key_bookmark_2_enabled,
			R.string.pref_key_bookmark_3_enabled, R.string.pref_key_bookmark_4_enabled,
			R.string.pref_key_bookmark_5_enabled, R.string.pref_key_bookmark_6_enabled};

	private final Host host = new Host();
	private MainActivity main;

	@After
	public void tearDown() {
		host.stop();
	}

	/** The main screen with bookmarks on, all six slots enabled and titled "Slot n". */
	private void start() throws Exception {
		host.prepare();
		Context app = RuntimeEnvironment.getApplication();
		// The master bookmarks switch; BookmarkSettingsTest shows that with it off the bookmark
		// buttons stay hidden.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_key_bookmarks), true);
		for (int slot = 0; slot < 6; slot++) {
			// The titles "Slot 1" to "Slot 6" let bookmarkNames() tell which button made each
			// placemark.
			edit.putBoolean(app.getString(ENABLED[slot]), true).putString(app.getString(TITLES[slot]), "Slot " + (slot + 1));
		}
		edit.commit();
		main = host.start();
		MediaRows.register();
		// The device plays the bookmark sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	private void press(int id) {
		View button = main.findViewById(id);
		// performClick() would still fire on a hidden or disabled button, so this check stops a
		// press from passing on a button a user could not tap.
		assertTrue(button.isShown() && button.isEnabled());
		button.performClick();
	}

	private static Location drive(double lat) {
		// Only the latitude changes between calls; the longitude and the last two arguments stay
		// fixed.
		Host.accelerate(0, 1, 9);
		return Host.fix(lat, -0.12, 5, 30);
	}

	@Test
	public void bookmarksAreWrittenWithSlotTitlesAndStyles() throws Exception {
		start();
		Host.fix(51.5000, -0.12, 5, 30);

		main.findViewById(R.id.imageButtonRecord).performClick();
		Location p1 = drive(51.5010);
		// Slot 1 makes a point at the last reading, p1.
		press(R.id.imageButtonBookmark1);
		// Slot 2 opens a line whose first point is the next reading, p2, not p1; pressing it again
		// after p3 closes it, so route 1 is [p2, p3].
		press(R.id.imageButtonBookmark2);
		Location p2 = drive(51.5020);
		Location p3 = drive(51.5030);
		press(R.id.imageButtonBookmark2);
		// Slot 5's line holds only p4, because it is closed before the next reading.
		press(R.id.imageButtonBookmark5);
		Location p4 = drive(51.5040);
		press(R.id.imageButtonBookmark5);
		// Slots 3 and 4 add two more points, both at p4, and slot 6 opens a third line that only
		// p5 joins.
		press(R.id.imageButtonBookmark3);
		press(R.id.imageButtonBookmark4);
		press(R.id.imageButtonBookmark6);
		Location p5 = drive(51.5050);
		main.findViewById(R.id.imageButtonRecord).performClick(); // stop closes the open line
		// All three line flags are cleared once recording stops.
		assertFalse(MainActivity.bookmark || MainActivity.bookmark2 || MainActivity.bookmark3);

		File video = new File(MainActivity.lastSaved + ".kml");
		KMLFile kml = new KMLFile(video.getPath(), false, true);
		assertEquals(at(p1), text(kml.getBookmarkPoint(1)));
		assertEquals(at(p4), text(kml.getBookmarkPoint(2)));
		assertEquals(at(p4), text(kml.getBookmarkPoint(3)));
		// routes() nests each route's at()-style list, so one route with p2 and p3 becomes
		// "[[51.502000,-0.120000, 51.503000,-0.120000]]"; that is why the extra brackets are added
		// here.
		assertEquals("[" + at(p2, p3) + "]", routes(kml.getBookmarkRoute(1)));
		assertEquals("[" + at(p4) + "]", routes(kml.getBookmarkRoute(2)));
		assertEquals("[" + at(p5) + "]", routes(kml.getBookmarkRoute(3)));
		assertEquals(Color.parseColor("#ff6600CC"), kml.getBookmarkLineColor(2));
		// Placemarks are written with the three points first, in press order, then the three lines
		// in the order they were opened.
		assertEquals(Arrays.asList("Slot 1", "Slot 3", "Slot 4", "Slot 2", "Slot 5", "Slot 6"), bookmarkNames(video));
	}

	@Test
	public void withoutFixesNoBookmarkIsStored() throws Exception {
		start();
		main.findViewById(R.id.imageButtonRecord).performClick();
		// Recording is started with no GPS reading; the dialog that appears is accepted with its
		// positive button, and the bookmark buttons can then be pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();

		press(R.id.imageButtonBookmark1);
		// A point press with no GPS reading gives this toast instead of a placemark.
		assertEquals("You don't have a GPS lock yet", ShadowToast.getTextOfLatestToast());
		// Opening and closing a line with no reading in between also writes nothing.
		press(R.id.imageButtonBookmark2);
		press(R.id.imageButtonBookmark2);
		main.findViewById(R.id.imageButtonRecord).performClick();
		// No placemark in the saved KML has a description ending in "BM".
		assertEquals(List.of(), bookmarkNames(new File(MainActivity.lastSaved + ".kml")));
	}

	/** Points as KML writes them, 6 decimals. */
	static String at(Location... locs) {
		// Locale.US keeps the decimal point a dot, and List.toString() joins the entries as "[a,
		// b]"; a point at 51.501, -0.12 gives "[51.501000,-0.120000]".
		List<String> points = new ArrayList<String>();
		for (Location loc : locs) {
			points.add(String.format(Locale.US, "%.6f,%.6f", loc.getLatitude(), loc.getLongitude()));
		}
		return points.toString();
	}

	static String text(List<LatLng> route) {
		List<String> points = new ArrayList<String>();
		// Uses the same format as at(), so a LatLng route read from the KML equals the Locations
		// that produced it once both are rounded to six places.
		for (LatLng point : route) {
			points.add(String.format(Locale.US, "%.6f,%.6f", point.latitude, point.longitude));
		}
		return points.toString();
	}

	static String routes(List<List<LatLng>> routes) {
		List<String> text = new ArrayList<String>();
		// One text() string per route, wrapped again by toString().
		for (List<LatLng> route : routes) {
			text.add(text(route));
		}
		return text.toString();
	}

	static List<String> bookmarkNames(File kml) throws Exception {
		// Parses the whole file with the JDK DOM parser, without going through KMLFile.
		NodeList placemarks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml)
				.getElementsByTagName("Placemark");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < placemarks.getLength(); i++) {
			Element placemark = (Element) placemarks.item(i);
			// A placemark counts as a bookmark when its first description element ends in "BM";
			// its first name element is then collected in document order.
			if (placemark.getElementsByTagName("description").item(0).getTextContent().endsWith("BM")) {
				names.add(placemark.getElementsByTagName("name").item(0).getTextContent());
			}
		}
		return names;
	}
}
