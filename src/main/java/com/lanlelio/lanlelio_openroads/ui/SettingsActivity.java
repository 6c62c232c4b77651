/*
 * Builds the app's settings screen from R.xml.preferences and keeps its rows in step with the
 * default SharedPreferences. onCreate fills the list rows from Config and MainActivity.mapConfig,
 * writes the first summaries, and wires click handlers for Bluetooth connect, bookmarks, overlay
 * update, credential validation and the two recording times. Between onResume and onPause the
 * activity listens for preference writes, and onSharedPreferenceChanged refreshes the matching
 * summary, enabled state or validation state. Credential checks run as web-service tasks whose
 * callbacks set the validation rows. The LanleLio callback also writes the enterprise flag, and
 * that write re-enters the listener, which rebuilds the video resolution list.
 */
package com.lanlelio.lanlelio_openroads.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.LanleLioApp;
import com.lanlelio.lanlelio_openroads.preference.ValidationPreference;
import com.lanlelio.lanlelio_openroads.requests.soap.WebServiceRequestCompleteHandler;
import com.lanlelio.lanlelio_openroads.tasks.soap.RequestTaskWebServiceValidateUserRS;
import com.lanlelio.lanlelio_openroads.tasks.soap.RequestTaskWebServiceValidateUserYT;
import com.lanlelio.lanlelio_openroads.util.Alerts;
import com.lanlelio.lanlelio_openroads.util.BluetoothLeService;
import com.lanlelio.lanlelio_openroads.util.Config;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Passed to BluetoothLeService.disconnect by the connect row and by the Bluetooth switch; this
	 * class reads it but does not assign it.
	 */
	public static Context Context;
	/**
	 * Set in onCreate from getDefaultAdapter and replaced by bluetoothLE through BluetoothManager
	 * when the device reports Bluetooth LE. The Bluetooth branch of onSharedPreferenceChanged
	 * reads it to decide whether to ask the system to turn the radio on.
	 */
	public static BluetoothAdapter mBluetoothAdapter;



	/**
	 * Runs once per activity instance and relies on every key looked up here being present in
	 * R.xml.preferences, which is why the resource is added first. Summaries set here are a
	 * snapshot; later edits show up only through onSharedPreferenceChanged.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		Resources resources = getResources();

		// init video resolution options
		String key = resources
				.getString(R.string.pref_key_video_resolution);
		Preference preference = findPreference(key);
		// Pre-Honeycomb devices get fixed resource arrays. Later ones get whatever entries and
		// values Config reports as available, so a stored value may not be among them.
		if(Config.isApiPreHoneycomb()){
			((ListPreference) preference)
			.setEntryValues(R.array.pref_entryvalues_video_resolution_pre_honeycomb);
			((ListPreference) preference)
			.setEntries(R.array.pref_entries_video_resolution_pre_honeycomb);	
		}
		else{
			((ListPreference) preference).setEntryValues(Config
					.getAvailableVideoResolutionEntryValues());
			((ListPreference) preference).setEntries(Config
					.getAvailableVideoResolutionEntries());
		}
		int entryIndex = ((ListPreference) preference).findIndexOfValue(sharedPreferences
				.getString(key, resources
						.getString(R.string.pref_default_video_resolution)));
		// findIndexOfValue returns -1 when the stored value is not among the offered entries, for
		// example a resolution this device does not list. Falling back to the first entry keeps
		// getEntries()[entryIndex] in range.
		if (entryIndex == -1)
			entryIndex = 0;
		preference.setSummary(((ListPreference) preference)
				.getEntries()[entryIndex]);


		// init video location
		key = resources.getString(R.string.pref_key_video_location);
		preference = findPreference(key);
		// Config.getMemoryPaths(2) supplies the stored values and getMemoryPaths(1) the visible
		// labels, matched by position. Any exception here leaves the row as the XML defines it,
		// with no summary.
		try {
			String memoryPaths[] = Config.getMemoryPaths(2);
			((ListPreference) preference).setEntryValues(memoryPaths);
			((ListPreference) preference).setEntries(Config
					.getMemoryPaths(1));
			// Only a choice of more than one path enables the row. With a single path the row
			// keeps its XML enabled state, and its default becomes the external storage directory.
			if (memoryPaths.length > 1) {
				preference.setEnabled(true);
			} else {
				preference.setDefaultValue(Environment
						.getExternalStorageDirectory().getPath());
			}
			entryIndex = ((ListPreference) preference).findIndexOfValue(sharedPreferences
					.getString(key, resources
							.getString(R.string.pref_default_video_location)));
			// Same fallback as the resolution row: an unknown stored path shows the first label.
			if (entryIndex == -1)
				entryIndex = 0;
			preference.setSummary(((ListPreference) preference)
					.getEntries()[entryIndex]);

		} catch (Exception e) {
			// ignore
		}

		key = resources.getString(R.string.pref_key_bluetooth);
		preference = findPreference(key);
		// Both checks below run in order, and both can apply; when they do, the Bluetooth 4.0
		// summary is the one left showing.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Device does not support Bluetooth
		if(mBluetoothAdapter == null) {
			preference.setEnabled(false);
			preference.setSummary("Bluetooth unavailable");

		}
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			preference.setEnabled(false);
			preference.setSummary("Bluetooth 4.0 unavailable");

		}


		// The connect row is enabled and given its click handler here only when the Bluetooth
		// switch is already on at creation.
		if (sharedPreferences.getBoolean(getResources().getString(
				R.string.pref_key_bluetooth), false)) {
			
			key = resources.getString(R.string.pref_key_bluetooth_connect);
			preference = findPreference(key);
			preference.setEnabled(true);
			// The title is picked from the connection flag as it stands when the screen opens.
			if (BluetoothLeService.Connection) {
				preference.setTitle("Disconnect");

			} else {
				preference.setTitle("Connect");

			}

			preference
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Each click reads the flag at click time: a live connection is dropped,
					// otherwise a scan starts.
					if (BluetoothLeService.Connection) {
						BluetoothLeService.disconnect(Context);
						
					} else {
						BluetoothLeService.startScan();
					}
					return true;
				}
			});
			

		}

		key = resources.getString(R.string.pref_key_loop_recording);
		preference = findPreference(key);
		// The record and segment time rows are editable only while loop recording is on.
		// onSharedPreferenceChanged reapplies the same rule whenever the switch changes.
		if (sharedPreferences.getBoolean(getResources().getString(
				R.string.pref_key_loop_recording), false)) {
			findPreference(
					getResources().getString(R.string.pref_key_dash_record_time))
					.setEnabled(true);
			findPreference(
					getResources().getString(R.string.pref_key_dash_segment_time))
					.setEnabled(true);
		}
		else{
			findPreference(
					getResources().getString(R.string.pref_key_dash_record_time))
					.setEnabled(false);
			findPreference(
					getResources().getString(R.string.pref_key_dash_segment_time))
					.setEnabled(false);
		}
		// Record time defaults to 60 and segment time to 4 when nothing is stored yet. Both rows
		// are edited through a number dialog rather than a stock preference editor.
		setUpIntPreference(R.string.pref_key_dash_record_time, 60);
		setUpIntPreference(R.string.pref_key_dash_segment_time, 4);

		// Disk free space
		key = resources.getString(R.string.pref_key_disk_free_space);
		preference = findPreference(key);
		// Free space is computed once when the screen opens and is not refreshed while it stays
		// open.
		preference.setSummary(Config.getSDCardFreeSpaceMBString());

	
		// HUD colour
		key = resources.getString(R.string.pref_key_hud_colour);
		preference = findPreference(key);
		preference.setSummary(sharedPreferences.getString(key, resources.getString(R.string.pref_default_hud_colour)));

		//Speed units
				key = resources.getString(R.string.pref_key_speed_units);
				preference = findPreference(key);
				preference.setSummary(sharedPreferences.getString(key, resources.getString(R.string.pref_default_speed_units)));

		// Bookmarks 
		key = resources.getString(R.string.pref_key_bookmarks);
		preference = findPreference(key);
		preference.setEnabled(true);
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The intent is built with MainActivity's static context rather than this
				// activity.
				Intent bookmarkSettingsIntent = new Intent(MainActivity.Context, BookmarkSettingsActivity.class);
				startActivity(bookmarkSettingsIntent);
				return true;
			}
		});

		// Map type
		key = resources.getString(R.string.pref_key_map_type);
		ListPreference lp = (ListPreference) findPreference(key);
		// Unlike the other lists, the current value comes from the ListPreference itself; an
		// unknown value falls back to the first entry.
		int idx = lp.findIndexOfValue(lp.getValue());
		if (idx == -1)
			idx = 0;
		lp.setSummary(lp.getEntries()[idx]);

		// Update Overlay
		key = resources.getString(R.string.pref_key_update_overlays);
		preference = findPreference(key);
		preference.setEnabled(true);
		final SettingsActivity settingsInstance = this;

		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference clickedPreference) {
				// Connectivity is checked before any work, and both connected and connecting
				// count. With no active network, only the network-unavailable alert is shown.
				ConnectivityManager cm = (ConnectivityManager) SettingsActivity.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				boolean isConnected = netInfo != null && netInfo.isConnectedOrConnecting();


				// if network available then check for new overlays
				if (isConnected) {

					// create a progress dialog so user knows work is happening
					final ProgressDialog progress = ProgressDialog
							.show(settingsInstance, "Updating",
									"updating the overlays", true);

					// This listener is the failure path. On failure the worker calls cancel(),
					// which fires it to close the dialog and show the failure alert; success uses
					// dismiss(), which does not fire it. The dialog from this show overload is not
					// cancelable by the user, so the back key cannot reach this listener.
					progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

							progress.dismiss();
							Alerts.showAlertDialog(settingsInstance, R.string.overlay_update_failed);
						}
					});
					Thread threadAllOverlaysUpdate = new Thread(new Runnable() {

						@Override
						public void run() {

							// updateAllOverlays runs on the worker thread, and a true result sets
							// MainActivity.reloadOverlays. Both outcomes go back through
							// runOnUiThread, because the dialog may only be touched on the UI
							// thread.
							if (MainActivity.mapConfig.updateAllOverlays()) {
								MainActivity.reloadOverlays = true;

								// dismiss the progress dialog
								// need to run on the UI thread
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										progress.dismiss();

									}
								});

							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progress.cancel();
									}
								});
							}

						}
					});

					threadAllOverlaysUpdate.start();

				} else {
					Alerts.showAlertDialog(settingsInstance, R.string.network_unavailable);

				}

				return true;
			}
		});


		//Overlay filter
		key = resources.getString(R.string.pref_key_overlay_filter);
		preference = findPreference(key);
		((ListPreference) preference).setEntryValues(MainActivity.mapConfig.getFilterValues()); 
		((ListPreference) preference).setEntries(MainActivity.mapConfig.getFilterNames());
		preference.setSummary(((ListPreference) preference).getEntry());

		//Basemap
		key = resources.getString(R.string.pref_key_basemap);
		// The basemap row gets no summary here; one appears after its first change, through
		// onSharedPreferenceChanged.
		preference = findPreference(key);
		((ListPreference) preference).setEntryValues(MainActivity.mapConfig.getBasemapValues()); 
		((ListPreference) preference).setEntries(MainActivity.mapConfig.getBasemapNames());

		//Opacity		
		key = resources.getString(R.string.pref_key_map_opacity);
		preference = findPreference(key);
		// Appends the trim_not_applicable text to whatever summary the XML gives the row.
		preference.setSummary(preference.getSummary()
				+ getResources().getString(
						R.string.trim_not_applicable));

		key = resources.getString(R.string.pref_key_lanlelio_userid);
		preference = findPreference(key);
		String userId = sharedPreferences.getString(key, "");
		// An empty id shows the not-set text instead of a blank summary.
		if(userId.length() <= 0){
			userId = getResources().getString(R.string.setting_not_set);
		}
		preference.setSummary(userId);

		key = resources.getString(R.string.pref_key_lanlelio_password);
		preference = findPreference(key);
		String rsPassword = sharedPreferences.getString(key, "");
		// The password is never shown. An empty password marks LanleLio validation INVALID right
		// away, while a non-empty one leaves the validation state as it is.
		if( rsPassword.length() == 0){
			preference.setSummary(getResources().getString(R.string.setting_not_set));
			ValidationPreference vp = (ValidationPreference) findPreference(getResources().getString(R.string.pref_key_validate_lanlelio));
			vp.setState(ValidationPreference.State.INVALID);
		}
		else{
			preference.setSummary("");
		}

		key = resources.getString(R.string.pref_key_validate_lanlelio);
		preference = findPreference(key);

		preference
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateLanleLio();
				return true;
			}
		});

		findPreference(resources.getString(R.string.pref_key_validate_youtube))
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateYouTube();
				return true;
			}
		});

		key = resources.getString(R.string.pref_key_commercial_url);
		preference = findPreference(key);
		// The commercial URL is shown exactly as stored, and is blank when unset.
		preference.setSummary(sharedPreferences.getString(key, ""));



		key = resources.getString(R.string.pref_key_version);
		preference = findPreference(key);

		try {
			// Shows versionName from this package's own PackageInfo; the error string covers a
			// failed lookup.
			preference.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			preference.setSummary(R.string.error_unexpected);
		}


		key = resources.getString(R.string.pref_key_author);
		preference = findPreference(key);
		preference.setSummary(LanleLioApp.getAuthorName());
		// When the device reports BLE, the adapter from getDefaultAdapter is replaced by the one
		// from BluetoothManager.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			bluetoothLE();

	}

	/**
	 * This validates the stored LanleLio credentials and records the result both on the
	 * validation preference and in the enterprise flag.
	 */
	protected void validateLanleLio() {
		// With no network, only an alert appears and the validation row keeps its current state.
		if (!Config.isNetworkAvailable(this)) {
			Alerts.showAlertDialog(this, R.string.network_unavailable, R.string.title_activity_settings);
		} else {
			RequestTaskWebServiceValidateUserRS task = new RequestTaskWebServiceValidateUserRS(this, new WebServiceRequestCompleteHandler() {
				@Override
				public void onTaskComplete(String result) {
					ValidationPreference pref =  (ValidationPreference) findPreference(getResources().getString(R.string.pref_key_validate_lanlelio));
					// Only the exact string OK counts as success; any other result marks the row
					// INVALID.
					pref.setState(result.equals("OK") ? ValidationPreference.State.OK : ValidationPreference.State.INVALID);
					final SharedPreferences sharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(SettingsActivity.this);

					if (result.equals("OK"))

					{	
						// On success the enterprise flag follows Config.isCommercial; on failure
						// it is cleared. While the activity is resumed, this write reaches
						// onSharedPreferenceChanged, which rebuilds the resolution list through
						// setVideoResolutions. The key text is read through MainActivity's static
						// context.
						if(Config.isCommercial())
							sharedPreferences.edit().putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_enterprise), true).commit();
						else
							sharedPreferences.edit().putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_enterprise), false).commit();

					} else 
					{
						sharedPreferences.edit().putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_enterprise), false).commit();
					}

				}

			});
			// Arguments go to the task in this order: a leading null, the portal id, then the
			// values of Config.getUsernameRSHex and getPasswordRSHex.
			task.execute(null, Config.getPortalID(),
					Config.getUsernameRSHex(), Config.getPasswordRSHex());
		}

	}

	/**
	 * Checks the YouTube credentials the same way as validateLanleLio, but only updates their
	 * validation row; the enterprise flag is left untouched.
	 */
	protected void validateYouTube() {
		if (!Config.isNetworkAvailable(this)) {
			Alerts.showAlertDialog(this, R.string.network_unavailable, R.string.title_activity_settings);
		} else {
			String username = Config.getUsernameYTHex();
			String password = Config.getPasswordYTHex();
			RequestTaskWebServiceValidateUserYT task = new RequestTaskWebServiceValidateUserYT(this, new WebServiceRequestCompleteHandler() {
				@Override
				public void onTaskComplete(String result) {
					ValidationPreference pref =  (ValidationPreference) findPreference(getResources().getString(R.string.pref_key_validate_youtube));
					pref.setState(result.equals("OK") ? ValidationPreference.State.OK : ValidationPreference.State.INVALID);

				}

			});

			// The credentials are read from Config at click time, before the task starts.
			task.execute(null , username, password);
		}

	}



	/**
	 * Called for each write to the default preferences while registered, which is between onResume
	 * and onPause. Keys are matched in order against resource strings, and keys with no branch are
	 * ignored. Most branches refresh only the row for their own key.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		Preference preference;
		int idx = 0;



		if (key.equals(getResources().getString(R.string.pref_key_map_type))) {

		} else if (key
				.equals(getResources().getString(R.string.pref_key_hud_colour))) {
			preference = findPreference(key);
			String colour = sharedPreferences.getString(key, getResources().getString(R.string.pref_default_hud_colour));
			preference.setSummary(colour);
		}
		else if (key
				.equals(getResources().getString(R.string.pref_key_speed_units))) {
			preference = findPreference(key);
			String units = sharedPreferences.getString(key, getResources().getString(R.string.pref_default_speed_units));
			preference.setSummary(units);
		}
		
		else if (key
				.equals(getResources().getString(R.string.pref_key_youtube_userid)) ||
				key.equals(getResources().getString(R.string.pref_key_youtube_password)))
		{
			// The user id shows itself or the not-set text, while the password row only shows
			// whether something is set. Either change marks YouTube validation DIRTY, so an
			// earlier OK no longer shows for credentials that were not checked.
			preference = findPreference(key);
			String ytStuff = sharedPreferences.getString(key, "" );
			if(key.equals(getResources().getString(R.string.pref_key_youtube_userid)))
			{
				if(ytStuff.length() == 0)
					ytStuff = getResources().getString(R.string.setting_not_set);
				preference.setSummary(ytStuff);
			}
			else if(key.equals(getResources().getString(R.string.pref_key_youtube_password)))
			{
				if(ytStuff.length() == 0){
					preference.setSummary(getResources().getString(R.string.setting_not_set));
				}
				else{
					preference.setSummary(""); //don't echo password
				}
			}

			ValidationPreference pref =  (ValidationPreference) findPreference(getResources().getString(R.string.pref_key_validate_youtube));
			pref.setState(ValidationPreference.State.DIRTY);

		}
		else if (key
				.equals(getResources().getString(R.string.pref_key_lanlelio_userid)) ||
				key.equals(getResources().getString(R.string.pref_key_lanlelio_password)))
		{
			// Same summary rules as for the YouTube credentials above.
			preference = findPreference(key);

			String ylpStuff = sharedPreferences.getString(key, "" );
			if(key.equals(getResources().getString(R.string.pref_key_lanlelio_userid)))
			{
				if(ylpStuff.length() == 0)
					ylpStuff = getResources().getString(R.string.setting_not_set);
				preference.setSummary(ylpStuff);
			}
			else if(key.equals(getResources().getString(R.string.pref_key_lanlelio_password)))
			{
				if(ylpStuff.length() == 0){
					preference.setSummary(getResources().getString(R.string.setting_not_set));
				}
				else{
					preference.setSummary(""); //don't echo password
				}
			}

			ValidationPreference pref =  (ValidationPreference) findPreference(getResources().getString(R.string.pref_key_validate_lanlelio));
			// Any change to the LanleLio user id or password marks validation DIRTY until it is
			// run again.
			pref.setState(ValidationPreference.State.DIRTY);

		}
		
		else if (key
				.equals(getResources().getString(R.string.pref_key_commercial_url))){
			preference = findPreference(key);
			preference.setSummary(sharedPreferences.getString(key, ""));

		}

		else if (key
				.equals(getResources().getString(R.string.pref_key_video_resolution))) {
			
			preference = findPreference(key);
			idx = ((ListPreference) preference).findIndexOfValue(sharedPreferences
					.getString(key, getResources().getString(
							R.string.pref_default_video_resolution)));
			preference.setSummary(((ListPreference) preference)
					.getEntries()[idx]);

			if (Config.isEnterprise()) {
				
			}
			else if (Config.isHD(Config.getVideoWidth())) {
			} 

		} else if (key
				.equals(getResources().getString(R.string.pref_key_video_location))) {
			preference = findPreference(key);
			idx = ((ListPreference) preference).findIndexOfValue(sharedPreferences
					.getString(key, getResources().getString(
							R.string.pref_default_video_location)));
			preference.setSummary(((ListPreference) preference)
					.getEntries()[idx]);

		} else if (key.equals(getResources().getString(R.string.pref_key_bluetooth))) {
			preference = findPreference(key);
			
			if (sharedPreferences.getBoolean(getResources().getString(
				R.string.pref_key_bluetooth), false)) {
				
				// Switching Bluetooth on while the radio is off only asks the system to enable it,
				// with MainActivity.REQUEST_ENABLE_BT as the request code. The connect row and the
				// scan are handled in the radio-on path.
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
				}
				else{
					Preference connect = findPreference(getResources().getString(R.string.pref_key_bluetooth_connect));
					
					if (sharedPreferences.getBoolean(key, false))
						{
							connect.setEnabled(true);
							BluetoothLeService.startScan();
						}
					else
						{
							connect.setEnabled(false);
							BluetoothLeService.disconnect(Context);
						}
				}

				

			} else {
				// Switching off always disables the connect row. It only asks the service to
				// disconnect when the radio is on.
				findPreference(getResources().getString(R.string.pref_key_bluetooth_connect)).setEnabled(false);
				if (mBluetoothAdapter.isEnabled())
					BluetoothLeService.disconnect(Context); //disconnect

			}

		} else if (key
				.equals(getResources().getString(R.string.pref_key_loop_recording))) {
			// Mirrors the loop-recording rule applied in onCreate.
			if (sharedPreferences.getBoolean(getResources().getString(
					R.string.pref_key_loop_recording), false)) {
				findPreference(
						getResources().getString(R.string.pref_key_dash_record_time))
						.setEnabled(true);
				findPreference(
						getResources().getString(R.string.pref_key_dash_segment_time))
						.setEnabled(true);

			}
			else{
				findPreference(
						getResources().getString(R.string.pref_key_dash_record_time))
						.setEnabled(false);
				findPreference(
						getResources().getString(R.string.pref_key_dash_segment_time))
						.setEnabled(false);
			}

		} else if (key
				.equals(getResources().getString(R.string.pref_key_dash_record_time))
				|| key.equals(getResources().getString(R.string.pref_key_dash_segment_time))) {
			// Commits from the setUpIntPreference dialog land here. The summary shows the stored
			// int, with 1 as the fallback, matching the minimum that dialog enforces.
			findPreference(key).setSummary(Integer.toString(sharedPreferences.getInt(key, 1)));
		} else if (key.equals(getResources().getString(R.string.pref_key_enterprise))) {
			// The enterprise flag written by validateLanleLio lands here and refreshes the
			// resolution choices.
			setVideoResolutions();
			findPreference(getResources().getString(R.string.pref_key_bookmarks));

		}
		else if (key.equals(getResources().getString(R.string.pref_key_overlay_filter)))
		{
			preference = findPreference(key);
			preference.setSummary(((ListPreference) preference).getEntry());
			// A filter change is only saved here; the alert tells the user to run the overlay
			// update row for it to apply.
			Alerts.showAlertDialog(this, "Remember to update for this to take effect", null);
		}
		else if(key.equals(getResources().getString(R.string.pref_key_basemap)))
		{
			preference = findPreference(key);
			preference.setSummary(((ListPreference) preference).getEntry());
			// A basemap change sets MainActivity.reloadOverlays, the same flag a successful
			// overlay update sets.
			MainActivity.reloadOverlays = true;

		}



	}



	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with registering in onResume. As a result, writes made while
		// paused, such as a late validation result setting the enterprise flag, do not reach
		// onSharedPreferenceChanged.
		PreferenceManager.getDefaultSharedPreferences(this)
		.unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered again on each resume, so edits made on this screen update their rows.
		PreferenceManager.getDefaultSharedPreferences(this)
		.registerOnSharedPreferenceChangeListener(this);

	}

	@SuppressLint("NewApi")
	public void bluetoothLE()
	{
		// BluetoothManager needs API 18, which the NewApi suppression covers. onCreate calls this
		// only when the BLE feature is present.
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	public void setVideoResolutions(){
		String key = getResources().getString(
				R.string.pref_key_video_resolution);
		Preference preference = findPreference(key);
		
		// On pre-Honeycomb devices the fixed arrays set in onCreate stay in place. Otherwise the
		// lists are read again from Config, so the row shows whatever Config offers now.
		if(!Config.isApiPreHoneycomb()){
			((ListPreference) preference).setEntryValues(Config
					.getAvailableVideoResolutionEntryValues());
			((ListPreference) preference).setEntries(Config
					.getAvailableVideoResolutionEntries());
		}
	

		Resources resources = getResources();
		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		int entryIndex = ((ListPreference) preference).findIndexOfValue(sharedPreferences
				.getString(key, resources
						.getString(R.string.pref_default_video_resolution)));
		// An unknown stored value shows the first entry, as in onCreate.
		if (entryIndex == -1)
			entryIndex = 0;
		preference.setSummary(((ListPreference) preference)
				.getEntries()[entryIndex]);
	}

	/**
	 * A tap on the row opens a dialog for a whole number, stored as an int under the row's key, at
	 * least 1, and shown as its summary. The default is the one MainActivity reads.
	 */
	private void setUpIntPreference(int keyId, final int defaultValue) {
		final String key = getResources().getString(keyId);
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Preference preference = findPreference(key);
		preference.setSummary(Integer.toString(sharedPreferences.getInt(key, defaultValue)));
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference clickedPreference) {
				final EditText input = new EditText(SettingsActivity.this);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The field opens on the stored value, or on defaultValue when nothing is stored
				// yet.
				input.setText(Integer.toString(sharedPreferences.getInt(key, defaultValue)));
				new AlertDialog.Builder(SettingsActivity.this).setTitle(clickedPreference.getTitle())
						.setView(input).setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							// Math.max clamps entries below 1, so 0 is stored as 1 and 250 stays
							// 250. Text that does not parse, such as a number past int range like
							// 99999999999, throws and leaves the stored value unchanged. commit
							// fires onSharedPreferenceChanged, which rewrites the summary.
							sharedPreferences.edit().putInt(key,
									Math.max(1, Integer.parseInt(input.getText().toString()))).commit();
						} catch (NumberFormatException e) {
							// Nothing entered: the stored value stays.
						}
					}
				}).show();
				return true;
			}
		});
	}

	/**
	 * Shows a Yes/No dialog about the HD duration limit; either button only closes it.
	 */
	public void createHdAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int id) {
				dialog.dismiss();
			}
		}

				);
		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {


			@Override
			public void onClick(DialogInterface dialog,
					int id) {
				dialog.dismiss();
			}
		}

				);

		builder.setMessage(
				"This is a HD resolution which is limited to 5 minuites. Do you want to purchase unlimited HD duration?")
				.setTitle("HD resolution");
		AlertDialog alert = builder.create();
		alert.show();
	}
}
