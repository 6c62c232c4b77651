/*
 * Robolectric tests of the bookmark settings screen, reached from Settings over the main screen,
 * and of how its six rows set the bookmark buttons shown while recording. open() goes from the
 * main screen to Settings to bookmark settings by replaying the intent that Settings starts, and
 * back() unwinds that stack in reverse, so each test calls open() before slot(), part() or back().
 * Preferences are seeded before host.start() and read back through the same default
 * SharedPreferences, which shows what each row stores and when. record() then starts a recording
 * so the main screen's six buttons can be checked against those stored values.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.custom.BookmarkSettingsView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BookmarkSettingsTest {

	/**
	 * Row view ids in slot order; slot(n) reads this with n - 1, so slots are numbered 1 to 6 and
	 * slot(0) or slot(7) would throw ArrayIndexOutOfBoundsException.
	 */
	private static final int[] SLOTS = { R.id.bookmarkSettings1, R.id.bookmarkSettings2,
			R.id.bookmarkSettings3, R.id.bookmarkSettings4, R.id.bookmarkSettings5, R.id.bookmarkSettings6 };

	private final Host host = new Host();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the default preferences the screens load, so values seeded here before
	 * host.start() are what they show, and values asserted here are what they wrote.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<SettingsActivity> settings;
	private ActivityController<BookmarkSettingsActivity> bookmarks;

	@After
	public void tearDown() {
		host.stop();
	}

	/** Settings' bookmarks row, over Settings over the main screen. */
	private BookmarkSettingsActivity open() {
		// Bookmark settings is reached through Settings, so back() later returns to a live
		// Settings activity.
		settings = host.openSettings();
		// Choosing the bookmarks preference makes Settings start the bookmark activity;
		// Robolectric does not run that intent, so it is picked up below.
		SettingsTest.choose(settings.get(), R.string.pref_key_bookmarks, null);
		// Settings is paused and stopped as it would be when covered, so back() can restart and
		// resume it.
		settings.pause().stop();
		// getNextStartedActivity() returns the intent that Settings fired, so the bookmark screen
		// gets the same extras; setup() takes it through create, start and resume.
		bookmarks = Robolectric.buildActivity(BookmarkSettingsActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();
		return bookmarks.get();
	}

	/** Back to Settings, then back to the main screen. */
	private void back() {
		// Closing the bookmark screen through pause, stop and destroy is what writes the row
		// edits: the first test finds the slot 1 title absent before back() and present after it.
		bookmarks.pause().stop().destroy();
		// Settings comes back to the front before host.back leaves it for the main screen, which
		// is the reverse of the order open() built.
		settings.restart().resume();
		host.back(settings);
	}

	private BookmarkSettingsView slot(int n) {
		// Needs open() to have set bookmarks; n is 1-based, like the slot numbers in the
		// preference keys.
		return (BookmarkSettingsView) bookmarks.get().findViewById(SLOTS[n - 1]);
	}

	private View part(int n, int id) {
		return slot(n).findViewById(id);
	}

	private int storedIcon(int key) {
		// Returns a slot's stored icon resource id; 0 means the key was never written, since
		// Android resource ids are never 0.
		return prefs.getInt(app.getString(key), 0);
	}

	/** Starts recording with a fresh fix: the bookmark buttons show as the settings say. */
	private ImageButton[] record() {
		MediaRows.register();
		Host.fix(51.5, -0.12, 5, 30);
		// The buttons are looked up only after recording starts, so their visibility and icons are
		// the ones set from the saved bookmark settings.
		host.main.findViewById(R.id.imageButtonRecord).performClick();
		ImageButton[] buttons = new ImageButton[6];
		int[] ids = { R.id.imageButtonBookmark1, R.id.imageButtonBookmark2, R.id.imageButtonBookmark3,
				R.id.imageButtonBookmark4, R.id.imageButtonBookmark5, R.id.imageButtonBookmark6 };
		for (int i = 0; i < 6; i++) {
			buttons[i] = (ImageButton) host.main.findViewById(ids[i]);
		}
		return buttons;
	}

	private static int icon(ImageButton button) {
		// The drawable's shadow keeps the resource id it was created from, so icons are compared
		// by id and not by bitmap.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void slotsShowWhatIsStoredAndTheMainScreenButtonsFollowTheEdits() throws Exception {
		host.prepare();
		// Slot 3 is seeded with a title, an icon and the enabled flag; slots 1 and 2 keep the
		// app's defaults.
		prefs.edit().putString(app.getString(R.string.pref_key_bookmark_3_title), "Pothole")
				.putInt(app.getString(R.string.pref_key_bookmark_3_icon), R.drawable.bm3)
				.putBoolean(app.getString(R.string.pref_key_bookmark_3_enabled), true).commit();
		host.start();

		open();
		// The unseeded slots show defaults: slot 1 is "PointBM1" with bm1 and turned off, and slot
		// 2 is "LinearBM1" with the linear icon.
		assertEquals("PointBM1", slot(1).getTitle());
		assertEquals(R.drawable.bm1, slot(1).getIcon());
		assertFalse(slot(1).isEnabled());
		assertEquals("LinearBM1", slot(2).getTitle());
		assertEquals(R.drawable.btn_linear_bookmark, slot(2).getIcon());
		assertEquals("Pothole", slot(3).getTitle());
		assertEquals(R.drawable.bm3, slot(3).getIcon());
		assertTrue(slot(3).isEnabled());
		CheckedTextView master = (CheckedTextView) bookmarks.get().findViewById(R.id.cbBookmarks);
		// The master switch is off by default, so even the enabled slot 3 cannot be toggled.
		assertFalse(master.isChecked());
		assertFalse(part(3, R.id.cbBookmarkEnabled).isEnabled());

		// The master switch stores its preference at once, unlike the row edits below.
		master.performClick();
		assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_bookmarks), false));
		// An icon button needs both the master switch and its own slot turned on: slot 3 is on,
		// slot 1 is not yet.
		assertTrue(part(3, R.id.imgBtnBookmarkIcon).isEnabled());
		assertFalse(part(1, R.id.imgBtnBookmarkIcon).isEnabled());
		part(1, R.id.cbBookmarkEnabled).performClick();
		// One click moves slot 1 from bm1 to bm2, and the click below moves slot 2 from
		// btn_linear_bookmark to btn_linear_bookmark_2, as asserted after back().
		part(1, R.id.imgBtnBookmarkIcon).performClick();
		((EditText) part(1, R.id.txtBookmarkText)).setText("Crack");
		part(2, R.id.cbBookmarkEnabled).performClick();
		part(2, R.id.imgBtnBookmarkIcon).performClick();
		// Nothing for slot 1 is stored while the screen is still open.
		assertFalse(prefs.contains(app.getString(R.string.pref_key_bookmark_1_title)));

		back();
		assertEquals("Crack", prefs.getString(app.getString(R.string.pref_key_bookmark_1_title), null));
		assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_bookmark_1_enabled), false));
		// Each clicked icon was stored as the next icon in that row's cycle.
		assertEquals(R.drawable.bm2, storedIcon(R.string.pref_key_bookmark_1_icon));
		assertEquals(R.drawable.btn_linear_bookmark_2, storedIcon(R.string.pref_key_bookmark_2_icon));
		ImageButton[] buttons = record();
		// Button 1 shows because slot 1 was turned on in the settings screen.
		assertEquals(View.VISIBLE, buttons[0].getVisibility());
		assertEquals(R.drawable.bm2, icon(buttons[0]));
		assertEquals(R.drawable.btn_linear_bookmark_2, icon(buttons[1]));
		assertEquals(R.drawable.bm3, icon(buttons[2]));
		// Slot 4 was never turned on, so its button stays hidden even though the master switch is
		// on.
		assertEquals(View.INVISIBLE, buttons[3].getVisibility());
	}

	@Test
	public void iconButtonCyclesTheSlotIconsAndMasterSwitchOffDisablesEveryRow() throws Exception {
		host.prepare();
		prefs.edit().putBoolean(app.getString(R.string.pref_key_bookmarks), true)
				.putBoolean(app.getString(R.string.pref_key_bookmark_1_enabled), true)
				.putBoolean(app.getString(R.string.pref_key_bookmark_5_enabled), true).commit();
		host.start();

		open();
		// Expected icons after each of three clicks: slot 1 starts at bm1 and returns to it on the
		// third click, and slot 5 passes through three linear icons and ends on
		// btn_linear_bookmark_2.
		int[] point = { R.drawable.bm2, R.drawable.bm3, R.drawable.bm1 };
		int[] linear = { R.drawable.btn_linear_bookmark_3, R.drawable.btn_linear_bookmark,
				R.drawable.btn_linear_bookmark_2 };
		// Both rows are clicked in the same pass, so a click on one row must not move the other
		// row's icon.
		for (int i = 0; i < 3; i++) {
			part(1, R.id.imgBtnBookmarkIcon).performClick();
			part(5, R.id.imgBtnBookmarkIcon).performClick();
			assertEquals(point[i], slot(1).getIcon());
			assertEquals(linear[i], slot(5).getIcon());
		}

		// Turning the master switch off stores false and disables all three controls in every row,
		// whether or not that slot is turned on.
		bookmarks.get().findViewById(R.id.cbBookmarks).performClick();
		assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_bookmarks), true));
		for (int n = 1; n <= 6; n++) {
			assertFalse(part(n, R.id.cbBookmarkEnabled).isEnabled());
			assertFalse(part(n, R.id.imgBtnBookmarkIcon).isEnabled());
			assertFalse(part(n, R.id.txtBookmarkText).isEnabled());
		}
		BookmarkSettingsView made = new BookmarkSettingsView(bookmarks.get()); // a row made in code
		made.setTitle("Rut");
		// Unlike the screen's six rows, this row still reads back as enabled after the master
		// switch went off.
		made.setEnabled(true);
		assertEquals("Rut", made.getTitle());
		assertTrue(made.isEnabled());
		back();
		// With the master switch off, button 1 stays hidden while recording even though slot 1 was
		// seeded as enabled.
		assertEquals(View.INVISIBLE, record()[0].getVisibility());
	}
}
