package com.lanlelio.lanlelio_openroads.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.lanlelio.lanlelio_openroads.LanleLioApp;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;
import com.lanlelio.lanlelio_openroads.ui.SplashScreenActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's settings, read from the default shared preferences through the keys in strings.xml,
 * and the state of the device: storage, network and API level.
 */
public abstract class Config {

	/**
	 * Video widths from this one up are HD (1280x720 and larger).
	 */
	private static final int HD_WIDTH = 1280;

	/**
	 * HD recordings stop after five minutes unless the user is an enterprise user.
	 */
	private static final int HD_MAXIMUM_DURATION = 5 * 60 * 1000;

	/**
	 * Encoder bits per pixel of one frame per second, so 1280x720 gets about 4.6 Mbit/s.
	 */
	private static final int BIT_RATE_PER_PIXEL = 5;

	private static final int PORTAL_ID = 0;

	/**
	 * The main expansion file is the one of the app's first version code.
	 */
	private static final int EXPANSION_PACK_MAIN_VERSION = 1;

	// Slots 1 to 6, as BookmarkSettingsActivity lays them out
	private static final int[] BOOKMARK_ENABLED_KEYS = { R.string.pref_key_bookmark_1_enabled,
			R.string.pref_key_bookmark_2_enabled, R.string.pref_key_bookmark_3_enabled,
			R.string.pref_key_bookmark_4_enabled, R.string.pref_key_bookmark_5_enabled,
			R.string.pref_key_bookmark_6_enabled };
	private static final int[] BOOKMARK_ICON_KEYS = { R.string.pref_key_bookmark_1_icon,
			R.string.pref_key_bookmark_2_icon, R.string.pref_key_bookmark_3_icon,
			R.string.pref_key_bookmark_4_icon, R.string.pref_key_bookmark_5_icon,
			R.string.pref_key_bookmark_6_icon };
	private static final int[] BOOKMARK_TITLE_KEYS = { R.string.pref_key_bookmark_1_title,
			R.string.pref_key_bookmark_2_title, R.string.pref_key_bookmark_3_title,
			R.string.pref_key_bookmark_4_title, R.string.pref_key_bookmark_5_title,
			R.string.pref_key_bookmark_6_title };
	private static final int[] BOOKMARK_DEFAULT_ICONS = { R.drawable.bm1,
			R.drawable.btn_linear_bookmark, R.drawable.bm2, R.drawable.bm3,
			R.drawable.btn_linear_bookmark_2, R.drawable.btn_linear_bookmark_3 };
	private static final String[] BOOKMARK_DEFAULT_TITLES = { "PointBM1", "LinearBM1",
			"PointBM2", "PointBM3", "LinearBM2", "LinearBM3" };

	/**
	 * Video sizes ("WIDTHxHEIGHT") the camera offers, recorded by setSupportedVideoSizes.
	 */
	private static List<String> supportedVideoSizes;

	/**
	 * Uses the splash screen context when MainActivity.Context is not yet set, as JSONFile does.
	 */
	private static Context getContext() {
		return MainActivity.Context != null ? MainActivity.Context : SplashScreenActivity.context;
	}

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	private static String getString(int keyId, String defaultValue) {
		return getPreferences().getString(getContext().getString(keyId), defaultValue);
	}

	private static boolean getBoolean(int keyId, boolean defaultValue) {
		return getPreferences().getBoolean(getContext().getString(keyId), defaultValue);
	}

	/**
	 * Map type "0" is the offline map; 1 to 4 are the online map types.
	 */
	public static int getMapType() {
		return Integer.parseInt(getString(R.string.pref_key_map_type, String.valueOf(1)));
	}

	/**
	 * One of "Blue", "Green", "Red" or "Yellow".
	 */
	public static String getHUDColour() {
		return getString(R.string.pref_key_hud_colour,
				getContext().getString(R.string.pref_default_hud_colour));
	}

	public static boolean isMetric() {
		return getString(R.string.pref_key_speed_units,
				getContext().getString(R.string.pref_default_speed_units)).equals("Metric");
	}

	public static String getSpeedUnits() {
		return isMetric() ? "km/h" : "mph";
	}

	public static String getElevationUnits() {
		return isMetric() ? "m" : "ft";
	}

	public static String getDistanceUnits() {
		return isMetric() ? "km" : "mi";
	}

	public static int getStatusVisibility() {
		return getBoolean(R.string.pref_key_show_statistics, true) ? View.VISIBLE : View.INVISIBLE;
	}

	/**
	 * The master switch of all bookmarks.
	 */
	public static boolean bookmarks() {
		return getBoolean(R.string.pref_key_bookmarks, false);
	}

	/**
	 * Slots are numbered 1 to 6.
	 */
	public static boolean isBookmarkEnabled(int slot) {
		return getBoolean(BOOKMARK_ENABLED_KEYS[slot - 1], false);
	}

	public static int getBookmarkIconId(int slot) {
		return getPreferences().getInt(getContext().getString(BOOKMARK_ICON_KEYS[slot - 1]),
				BOOKMARK_DEFAULT_ICONS[slot - 1]);
	}

	public static Drawable getBookmarkIcon(int slot) {
		return getContext().getResources().getDrawable(getBookmarkIconId(slot));
	}

	public static String getBookmarkTitle(int slot) {
		return getString(BOOKMARK_TITLE_KEYS[slot - 1], BOOKMARK_DEFAULT_TITLES[slot - 1]);
	}

	public static String getUsernameRS() {
		return getString(R.string.pref_key_lanlelio_userid, "");
	}

	public static String getUsernameRSHex() {
		return Formats.ToHex(getUsernameRS());
	}

	public static String getPasswordRSHex() {
		return Formats.ToHex(getString(R.string.pref_key_lanlelio_password, ""));
	}

	public static String getUsernameYTHex() {
		return Formats.ToHex(getString(R.string.pref_key_youtube_userid, ""));
	}

	public static String getPasswordYTHex() {
		return Formats.ToHex(getString(R.string.pref_key_youtube_password, ""));
	}

	/**
	 * Sharing needs both the LanleLio user id and password.
	 */
	public static boolean checkCredentials() {
		return getUsernameRS().length() > 0
				&& getString(R.string.pref_key_lanlelio_password, "").length() > 0;
	}

	public static int getPortalID() {
		return PORTAL_ID;
	}

	/**
	 * The web service host, "host[:port]", from the commercial URL setting.
	 */
	public static String getHost() {
		return getString(R.string.pref_key_commercial_url, "");
	}

	/**
	 * A commercial user is one whose commercial URL is set.
	 */
	public static boolean isCommercial() {
		return getHost().length() > 0;
	}

	/**
	 * Set by a successful LanleLio validation of a commercial user.
	 */
	public static boolean isEnterprise() {
		return getBoolean(R.string.pref_key_enterprise, false);
	}

	/**
	 * Defaults to the first filter value of layers.cfg.
	 */
	public static String getOverlayFilterValue() {
		String[] values = MainActivity.mapConfig.getFilterValues();
		return getString(R.string.pref_key_overlay_filter, values.length > 0 ? values[0] : "");
	}

	public static int getExpansionPackMainVersion() {
		return EXPANSION_PACK_MAIN_VERSION;
	}

	public static boolean isApiPreHoneycomb() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isApiHoneycombOrLater() {
		return !isApiPreHoneycomb();
	}

	/**
	 * The resolution setting holds "WIDTHxHEIGHT", for example "1280x720".
	 */
	private static String[] getVideoResolution() {
		return getString(R.string.pref_key_video_resolution,
				getContext().getString(R.string.pref_default_video_resolution)).split("x");
	}

	public static int getVideoWidth() {
		return Integer.parseInt(getVideoResolution()[0]);
	}

	public static int getVideoHeight() {
		return Integer.parseInt(getVideoResolution()[1]);
	}

	public static int getVideoBitRate() {
		return getVideoWidth() * getVideoHeight() * BIT_RATE_PER_PIXEL;
	}

	public static boolean isHD(int width) {
		return width >= HD_WIDTH;
	}

	/**
	 * In milliseconds; 0 means no limit. HD keeps its five-minute limit unless the user is an
	 * enterprise user.
	 */
	public static int getMaximumVideoDuration() {
		if (!isEnterprise() && isHD(getVideoWidth())) {
			return HD_MAXIMUM_DURATION;
		}
		return 0;
	}

	/**
	 * Records the camera's video sizes. A camera that lists none records with its preview sizes.
	 */
	public static void setSupportedVideoSizes(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
		if (sizes == null) {
			sizes = parameters.getSupportedPreviewSizes();
		}
		supportedVideoSizes = new ArrayList<String>();
		for (Camera.Size size : sizes) {
			supportedVideoSizes.add(size.width + "x" + size.height);
		}
	}

	/**
	 * The sizes recorded from the camera, or the fixed list until the camera has been opened.
	 */
	public static String[] getAvailableVideoResolutionEntryValues() {
		if (supportedVideoSizes == null) {
			return getContext().getResources().getStringArray(
					R.array.pref_entryvalues_video_resolution_pre_honeycomb);
		}
		return supportedVideoSizes.toArray(new String[supportedVideoSizes.size()]);
	}

	/**
	 * Labels HD sizes, and without the enterprise flag also their five-minute limit.
	 */
	public static String[] getAvailableVideoResolutionEntries() {
		String[] entries = getAvailableVideoResolutionEntryValues();
		for (int i = 0; i < entries.length; i++) {
			if (isHD(Integer.parseInt(entries[i].split("x")[0]))) {
				entries[i] = entries[i] + (isEnterprise() ? " HD" : " HD (5 min)");
			}
		}
		return entries;
	}

	/**
	 * The folder chosen by the video location setting; the external storage while none is chosen
	 * (the resource default is empty).
	 */
	private static String getVideoLocation() {
		String location = getString(R.string.pref_key_video_location, "");
		return location.length() > 0 ? location : Environment.getExternalStorageDirectory().getPath();
	}

	public static File getMovieFolder() {
		return new File(getVideoLocation(), LanleLioApp.getAppName());
	}

	/**
	 * The storage folders a video can go to: kind 2 gives their paths, kind 1 their labels, in
	 * the same order.
	 */
	public static String[] getMemoryPaths(int kind) {
		List<String> paths = new ArrayList<String>();
		paths.add(Environment.getExternalStorageDirectory().getPath());
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				if (new File(path).canWrite()) {
					paths.add(path);
				}
			}
		}
		String[] result = new String[paths.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = kind == 1 ? (i == 0 ? "Phone storage" : "SD card") + " ("
					+ paths.get(i) + ")" : paths.get(i);
		}
		return result;
	}

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Free bytes where the videos go.
	 */
	public static long getSDCardFreeSpaceB() {
		return new File(getVideoLocation()).getUsableSpace();
	}

	public static String getSDCardFreeSpaceMBString() {
		return String.format(Locale.US, Formats.MEGABYTES_TWO_PLACES,
				getSDCardFreeSpaceB() / (1024.0 * 1024.0));
	}

	/**
	 * A connection still being set up counts as connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public static void keepScreenOn(Activity activity, boolean on) {
		if (on) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public static boolean getRecordAudio() {
		return true;
	}

	public static boolean panMapWithVideo() {
		return true;
	}
}
