/*
 * Shows six bookmark setting rows and a master checkbox, loading each row's title, enabled flag
 * and icon from the default shared preferences in onCreate and writing them back in onStop.
 * onCreate must bind the row views in assignBookmarkSettings before populateSettings runs, because
 * that method calls straight into the bound fields. The master checkbox is stored at once on every
 * click under its own key, and enableAll passes its state to all six rows. Rows 2, 5 and 6 receive
 * the linear icon array before their icon is set.
 */
package com.lanlelio.lanlelio_openroads.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckedTextView;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.custom.BookmarkSettingsView;

public class BookmarkSettingsActivity extends Activity {
	/**
	 * Set only in onCreate and shared by the click listener, populateSettings and saveSettings, so
	 * none of them may run before onCreate assigns it.
	 */
	SharedPreferences preferences;
	private BookmarkSettingsView bmSettings1;
	private BookmarkSettingsView bmSettings2;
	private BookmarkSettingsView bmSettings3;
	private BookmarkSettingsView bmSettings4;
	private BookmarkSettingsView bmSettings5;
	private BookmarkSettingsView bmSettings6;
	private CheckedTextView enableBookmarks;
	
	/**
	 * One array instance handed to rows 2, 5 and 6, so all three choose from the same three linear
	 * icons.
	 */
	private int[] linearBmIcons = {
			R.drawable.btn_linear_bookmark,
			R.drawable.btn_linear_bookmark_2,
			R.drawable.btn_linear_bookmark_3
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated first, or every findViewById below returns null.
		setContentView(R.layout.activity_bookmark_settings);
		
		assignBookmarkSettings();
		
				
		
		// Reads the app's default preferences through MainActivity's static Context rather than
		// this activity, so that field must already be set when this screen opens.
		preferences 
			= PreferenceManager.getDefaultSharedPreferences(
					MainActivity.Context);
		
		
		
		// Row values are loaded before the master state is applied at the end of onCreate.
		populateSettings();
		
		enableBookmarks = (CheckedTextView) findViewById(R.id.cbBookmarks);
		enableBookmarks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A CheckedTextView does not toggle itself on click, so the listener flips the
				// state by hand before reading it.
				enableBookmarks.setChecked(
						!enableBookmarks.isChecked());
				enableAll(enableBookmarks.isChecked());
				// commit writes right away, so the master flag is saved on each click;
				// saveSettings never writes this key.
				preferences
					.edit()
					.putBoolean(
							MainActivity.Context
							.getResources()
							.getString(
										R.string.pref_key_bookmarks
										),
							enableBookmarks.isChecked()
			).commit();
			}
		});
		// The default of false means that on first run the master box is unchecked and
		// enableAll(false) is applied to every row.
		if (preferences
				.getBoolean(
						getResources().getString(R.string.pref_key_bookmarks),
						false)
				) {
			enableBookmarks.setChecked(true);
			enableAll(true);
		}
		else{
			enableBookmarks.setChecked(false);
			enableAll(false);
		}
		
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bookmark_settings, menu);
		return true;
	}
	@Override
	public void onStop(){
		super.onStop();
		// Saving in onStop stores row edits whenever the screen leaves view, not only when it is
		// closed.
		saveSettings();
	}
	/**
	 * Passes the master flag to each row through enable(), which is separate from the per-row flag
	 * that populateSettings sets with setEnabled and saveSettings reads with isEnabled.
	 */
	private void enableAll(boolean inEnable) {
		bmSettings1.enable(inEnable);
		bmSettings2.enable(inEnable);
		bmSettings3.enable(inEnable);
		bmSettings4.enable(inEnable);
		bmSettings5.enable(inEnable);
		bmSettings6.enable(inEnable);
	}



	/*
	 * Initializes all bookmark objects
	 */
	private void assignBookmarkSettings(){
		bmSettings1 = (BookmarkSettingsView) findViewById(R.id.bookmarkSettings1);
		bmSettings2 = (BookmarkSettingsView) findViewById(R.id.bookmarkSettings2);
		bmSettings3 = (BookmarkSettingsView) findViewById(R.id.bookmarkSettings3);
		bmSettings4 = (BookmarkSettingsView) findViewById(R.id.bookmarkSettings4);
		bmSettings5 = (BookmarkSettingsView) findViewById(R.id.bookmarkSettings5);
		bmSettings6 = (BookmarkSettingsView) findViewById(R.id.bookmarkSettings6);
	}
	
	/*
	 * Populates all the settings from preferences
	 */
	private void populateSettings(){
		// Each row reads a title, an enabled flag and a drawable resource id, and the defaults
		// apply when a key is missing. For example, on first run row 1 gets the title "PointBM1",
		// is not enabled, and uses the bm1 icon.
		bmSettings1.setTitle(preferences.getString(
				getResources().getString(R.string.pref_key_bookmark_1_title), 
				"PointBM1"));
		bmSettings1.setEnabled(preferences.getBoolean(
				getResources().getString(R.string.pref_key_bookmark_1_enabled), 
				false));
		bmSettings1.setIcon(preferences.getInt(
				getResources().getString(R.string.pref_key_bookmark_1_icon), 
				R.drawable.bm1));
		// The image array is set before setIcon so the stored or default icon id is chosen from
		// the linear icons.
		bmSettings2.setImageArray(linearBmIcons);
		bmSettings2.setTitle(preferences.getString(
				getResources().getString(R.string.pref_key_bookmark_2_title), 
				"LinearBM1"));
		bmSettings2.setEnabled(preferences.getBoolean(
				getResources().getString(R.string.pref_key_bookmark_2_enabled), 
				false));
		bmSettings2.setIcon(preferences.getInt(
				getResources().getString(R.string.pref_key_bookmark_2_icon), 
				R.drawable.btn_linear_bookmark));
		// Rows 3 and 4 follow row 1's pattern with their own keys and the bm2 and bm3 defaults,
		// and they get no image array.
		bmSettings3.setTitle(preferences.getString(
				getResources().getString(R.string.pref_key_bookmark_3_title), 
				"PointBM2"));
		bmSettings3.setEnabled(preferences.getBoolean(
				getResources().getString(R.string.pref_key_bookmark_3_enabled), 
				false));
		bmSettings3.setIcon(preferences.getInt(
				getResources().getString(R.string.pref_key_bookmark_3_icon), 
				R.drawable.bm2));
		bmSettings4.setTitle(preferences.getString(
				getResources().getString(R.string.pref_key_bookmark_4_title), 
				"PointBM3"));
		bmSettings4.setEnabled(preferences.getBoolean(
				getResources().getString(R.string.pref_key_bookmark_4_enabled), 
				false));
		bmSettings4.setIcon(preferences.getInt(
				getResources().getString(R.string.pref_key_bookmark_4_icon), 
				R.drawable.bm3));
		// Row 5 is set up like row 2 but defaults to the second linear icon.
		bmSettings5.setImageArray(linearBmIcons);
		bmSettings5.setTitle(preferences.getString(
				getResources().getString(R.string.pref_key_bookmark_5_title), 
				"LinearBM2"));
		bmSettings5.setEnabled(preferences.getBoolean(
				getResources().getString(R.string.pref_key_bookmark_5_enabled), 
				false));
		bmSettings5.setIcon(preferences.getInt(
				getResources().getString(R.string.pref_key_bookmark_5_icon), 
				R.drawable.btn_linear_bookmark_2));
		// Row 6 is set up like row 2 but defaults to the third linear icon.
		bmSettings6.setImageArray(linearBmIcons);
		bmSettings6.setTitle(preferences.getString(
				getResources().getString(R.string.pref_key_bookmark_6_title), 
				"LinearBM3"));
		bmSettings6.setEnabled(preferences.getBoolean(
				getResources().getString(R.string.pref_key_bookmark_6_enabled), 
				false));
		bmSettings6.setIcon(preferences.getInt(
				getResources().getString(R.string.pref_key_bookmark_6_icon), 
				R.drawable.btn_linear_bookmark_3));
	}
	
	/*
	 * Saves all Settings
	 */
	private void saveSettings(){
				// Each value is put and committed in its own edit, so one save runs 18 synchronous
				// commits (six rows times three keys). The keys match those read in
				// populateSettings, so the next opening restores the same titles, flags and icon
				// ids.
				preferences.edit().putBoolean(MainActivity.Context
				.getResources()
				.getString(
						R.string.pref_key_bookmark_1_enabled),
				bmSettings1.isEnabled()).commit();
				preferences.edit().putString(MainActivity.Context
				.getResources()
				.getString(
						R.string.pref_key_bookmark_1_title),
				bmSettings1.getTitle()).commit();
				preferences.edit().putInt(MainActivity.Context
				.getResources()
				.getString(
						R.string.pref_key_bookmark_1_icon),
				bmSettings1.getIcon()).commit();
				// Row 2's icon is saved as the int id returned by getIcon, which is the same kind
				// of value populateSettings passes to setIcon.
				preferences.edit().putBoolean(MainActivity.Context
						.getResources()
						.getString(
								R.string.pref_key_bookmark_2_enabled),
						bmSettings2.isEnabled()).commit();
						preferences.edit().putString(MainActivity.Context
						.getResources()
						.getString(
								R.string.pref_key_bookmark_2_title),
						bmSettings2.getTitle()).commit();
						preferences.edit().putInt(MainActivity.Context
						.getResources()
						.getString(
								R.string.pref_key_bookmark_2_icon),
						bmSettings2.getIcon()).commit();
						preferences.edit().putBoolean(MainActivity.Context
								.getResources()
								.getString(
										R.string.pref_key_bookmark_3_enabled),
										bmSettings3.isEnabled()).commit();
								preferences.edit().putString(MainActivity.Context
								.getResources()
								.getString(
										R.string.pref_key_bookmark_3_title),
										bmSettings3.getTitle()).commit();
								preferences.edit().putInt(MainActivity.Context
								.getResources()
								.getString(
										R.string.pref_key_bookmark_3_icon),
										bmSettings3.getIcon()).commit();
								preferences.edit().putBoolean(MainActivity.Context
										.getResources()
										.getString(
												R.string.pref_key_bookmark_4_enabled),
												bmSettings4.isEnabled()).commit();
										preferences.edit().putString(MainActivity.Context
										.getResources()
										.getString(
												R.string.pref_key_bookmark_4_title),
												bmSettings4.getTitle()).commit();
										preferences.edit().putInt(MainActivity.Context
										.getResources()
										.getString(
												R.string.pref_key_bookmark_4_icon),
												bmSettings4.getIcon()).commit();
										preferences.edit().putBoolean(MainActivity.Context
												.getResources()
												.getString(
														R.string.pref_key_bookmark_5_enabled),
														bmSettings5.isEnabled()).commit();
												preferences.edit().putString(MainActivity.Context
												.getResources()
												.getString(
														R.string.pref_key_bookmark_5_title),
														bmSettings5.getTitle()).commit();
												preferences.edit().putInt(MainActivity.Context
												.getResources()
												.getString(
														R.string.pref_key_bookmark_5_icon),
														bmSettings5.getIcon()).commit();
												// Row 6 is the last row saved; any row added to the
												// layout needs matching keys here and in
												// populateSettings.
												preferences.edit().putBoolean(MainActivity.Context
														.getResources()
														.getString(
																R.string.pref_key_bookmark_6_enabled),
																bmSettings6.isEnabled()).commit();
														preferences.edit().putString(MainActivity.Context
														.getResources()
														.getString(
																R.string.pref_key_bookmark_6_title),
																bmSettings6.getTitle()).commit();
														preferences.edit().putInt(MainActivity.Context
														.getResources()
														.getString(
																R.string.pref_key_bookmark_6_icon),
																bmSettings6.getIcon()).commit();
		
	}
}
