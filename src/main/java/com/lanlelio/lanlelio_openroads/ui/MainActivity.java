/*
 * Runs a survey screen that shows a live camera preview beside either a Google map or an offline
 * mapsforge map, and records geotagged video, photos and location bookmarks. The surface callbacks
 * open the camera and apply the saved settings. onClickRecord then drives startRecording, which
 * writes a temporary MP4 with a KML track, and stopRecording, which adds the bookmarks to the KML
 * and passes both to saveOutputMediaFile to be renamed and registered. In dash-cam mode the
 * loopRecording runnable restarts short segments on a timer, stopRecording rotates them through a
 * Buffer folder, and onClickSave merges that folder on a background thread. Static fields such as
 * camParams, preferences and Context let the static camera setters reach this activity, so those
 * setters need surfaceCreated to have filled camParams first.
 */
package com.lanlelio.lanlelio_openroads.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.ui.custom.CameraSurfaceView;
import com.lanlelio.lanlelio_openroads.ui.custom.ElectronicBillboard;
import com.lanlelio.lanlelio_openroads.ui.custom.StatusView;
import com.lanlelio.lanlelio_openroads.util.Alerts;
import com.lanlelio.lanlelio_openroads.util.BluetoothLeService;
import com.lanlelio.lanlelio_openroads.util.Config;
import com.lanlelio.lanlelio_openroads.util.Formats;
import com.lanlelio.lanlelio_openroads.util.GPSListener;
import com.lanlelio.lanlelio_openroads.util.JSONFile;
import com.lanlelio.lanlelio_openroads.util.MapConfigFile;
import com.lanlelio.lanlelio_openroads.util.MergeVideos;
import com.lanlelio.lanlelio_openroads.util.RSLine;
import com.lanlelio.lanlelio_openroads.util.RSPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * The SurfaceHolder callbacks tie the camera's lifetime to the preview surface. The preference
 * listener lets changes made on other screens update the map and status views while this activity
 * lives.
 */
public class MainActivity extends FragmentActivity implements
		SurfaceHolder.Callback, MediaStore.MediaColumns,
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * This is the one cached parameter object for the open camera, fetched in surfaceCreated. Some
	 * static setters push it to the camera with setParameters at once. Others, such as
	 * setFlashMode and setFocusMode, only change the cached object, so their change reaches the
	 * camera at the next setParameters call (startRecording, onResume, touchFocus and others).
	 */
	private static Camera.Parameters camParams;

	/**
	 * It is assigned in onCreate and set to null in onDestroy. Every static helper that saves a
	 * camera setting writes through it, so they fail after onDestroy.
	 */
	private static SharedPreferences preferences;

	/**
	 * This is a bare file name resolved against Config.getMovieFolder(). Every recording, whether
	 * started by the user or by the dash-cam loop, writes here first and is renamed when it stops.
	 * Its KML track uses the same path with ".kml" appended.
	 */
	private static final String TEMP_FILE_PATH = "_lanlelio_tmp.mp4";

	private Camera mCamera;
	private MediaRecorder mMediaRecorder;
	private SurfaceHolder mHolder;
	private CameraSurfaceView mPreview;
	/**
	 * surfaceChanged sets this, and surfaceDestroyed clears it. surfaceChanged stops the preview
	 * first only while it is true.
	 */
	private boolean previewRunning = false;

	/**
	 * Both are the preview view's size, read in surfaceCreated. The auto-focus-move callback
	 * centres its box on them, so they stay 0 until a surface exists.
	 */
	private static int vHeight;
	private static int vWidth;
	/**
	 * This holds the running activity. Static methods cast it to MainActivity to reach mCamera and
	 * mMediaRecorder, so they only work while this instance is alive.
	 */
	public static Context Context;

	private LocationManager mLocationManager = null;

	private Chronometer mTimeDisplay;
	/**
	 * It is true only for a recording the user started; dash-cam segments leave it false. It is
	 * changed only through setRecording.
	 */
	public static boolean isRecording = false;
	/**
	 * Each flag is true while the matching linear bookmark button (2, 5 or 6) is toggled on.
	 */
	public static boolean bookmark = false;
	public static boolean bookmark2 = false;
	public static boolean bookmark3 = false;

	// Bookmark Arrays
	private ArrayList<Location> sBookmarks;
	/**
	 * Point bookmarks for buttons 3 and 4. Like sBookmarks for button 1, they are created fresh by
	 * setRecording(true) and set to null by setRecording(false).
	 */
	private ArrayList<Location> sBookmarks2;
	private ArrayList<Location> sBookmarks3;
	/**
	 * These hold the closed linear bookmarks, one location list per toggle-on/toggle-off span, for
	 * buttons 2, 5 and 6. stopRecording writes them into the KML as types 2, 5 and 6.
	 */
	private ArrayList<ArrayList<Location>> lBookmarks;
	private ArrayList<ArrayList<Location>> lBookmarks2;
	private ArrayList<ArrayList<Location>> lBookmarks3;
	/**
	 * Each is the location list of the linear bookmark currently open. When its button is toggled
	 * off, it is moved into the matching lBookmarks list only if it holds at least one location.
	 */
	public static ArrayList<Location> tempBookmark;
	public static ArrayList<Location> tempBookmark2;
	public static ArrayList<Location> tempBookmark3;

	private Sensor mAccelerometer;

	/**
	 * startRecording creates one for every recording or segment. stopRecording closes it and sets
	 * it to null.
	 */
	public static KMLFile mKMLFile;
	public static StatusView mStatusView;

	private boolean gpsEnabled = true;
	private boolean dashCam;

	private List<byte[]> preRecordBuffer;
	/**
	 * These hold the finished dash-cam segments and their KML files, oldest first. stopRecording
	 * keeps the two lists the same length.
	 */
	private List<File> fileBuffer;
	private List<File> kmlBuffer;
	/**
	 * It is true while a dash-cam loop segment, not a user recording, owns the MediaRecorder.
	 * stopRecording reads it to decide whether a clip is saved for good or moved into the buffer.
	 */
	private boolean preRecording;
	/**
	 * It numbers the next buffer file, as in Buffer/iGV_0.mp4, Buffer/iGV_1.mp4 and so on. It is
	 * reset to 0 only when the buffers are created again.
	 */
	private int videoSegment;

	/**
	 * It is static so that the static setThumbnail can update the gallery button.
	 */
	private static ImageButton btnFileSystem;

	public static ElectronicBillboard billboard;

	/**
	 * It holds the absolute path of the last saved video or photo, or null. It drives the
	 * thumbnail and is saved to preferences in onDestroy.
	 */
	public static String lastSaved;

	public static BluetoothAdapter mBluetoothAdapter = null;

	private static DrawingView drawingView;
	private static Camera.AutoFocusMoveCallback myAFCb;

	/**
	 * The values are 0 for photo, 1 for video and 2 for dash cam, as set by changeView.
	 * translation is the running x offset of the three mode labels and moves in steps of 150 px.
	 */
	public static int mode = 1;
	private static int translation = 0;

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * This is the hex string from Encrypt for the last saved video. saveOutputMediaFile writes it
	 * into that video's KML as a tag.
	 */
	public static String encrypted;

	public static boolean bluetoothConnected = false;

	private boolean checkedBt = false;

	/**
	 * It is the RSLine or RSPoint last chosen on the map. stopRecording copies its title into the
	 * recording's KML. It is cleared when the shapefile preference changes.
	 */
	public static Object selectedFeature;

	/**
	 * Turning the lock back on also re-centres the offline map through onClickResetBaseMap.
	 */
	public static boolean lockLocation = true;
	public static boolean mInitialized;
	/**
	 * When true, onStart rebuilds every offline map layer. onCreate clears it after drawing the
	 * layers itself.
	 */
	public static boolean reloadOverlays = true;

	/**
	 * It is true between onResume and onPause. loopRecording reschedules itself only while it is
	 * true, so pausing ends the dash-cam chain.
	 */
	public static boolean active;

	// OFFLINE MAPS
	public static MapView oMap;

	/**
	 * Each layer draws its overlays onto oMap after the base layers are added. In offline mode,
	 * onStart sets each layer's visibility from mapConfig.
	 */
	public static List<JSONFile> projLayers;

	private SupportMapFragment mMapFragment;
	public static GoogleMap mMap;

	static final String MAPFILE = "philippines.map";

	private TileCache tileCache;
	private TileRendererLayer tileRendererLayer;
	public static FixedPixelCircle GPSpoint;
	/**
	 * The same listener takes GPS updates from the LocationManager and accelerometer events from
	 * the SensorManager.
	 */
	private GPSListener locListener = new GPSListener();
	public static final int REQUEST_ENABLE_BT = 3;

	/**
	 * It supplies the basemap file location and each project layer's visibility, and it is saved
	 * in onStop.
	 */
	public static MapConfigFile mapConfig;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preferences are read before the layout is built, because the static helpers called
		// later in onCreate read them.
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// This is set before initOfflineMap runs, because getMapFile and offlineMap reach
		// resources through this static Context.
		this.Context = this;

		// Camera
		mPreview = (CameraSurfaceView) findViewById(R.id.surfaceView1);
		mHolder = mPreview.getHolder();
		// Surfaces before Honeycomb must be marked as push buffers for the camera preview to draw
		// into them.
		if (Config.isApiPreHoneycomb()) {
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mHolder.addCallback(this);

		// The overlay fills the whole window above the preview. Focus rectangles are drawn in its
		// coordinates, which is why touchFocus shifts the tap rectangle.
		drawingView = new DrawingView(this);
		RelativeLayout.LayoutParams layoutParamsDrawing = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		this.addContentView(drawingView, layoutParamsDrawing);

		mTimeDisplay = (Chronometer) findViewById(R.id.chronometer1);

		mStatusView = (StatusView) findViewById(R.id.statusView1);

		// GOOGLE MAP
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());
		// When Play Services is missing, only the error dialog is shown. mMap, mLocationManager
		// and the offline map setup below are then never run, so those fields stay null.
		if (status != ConnectionResult.SUCCESS) {

			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this,
					requestCode);
			dialog.show();

		} else {

			mMapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapview);
			mMap = mMapFragment.getMap();
			mMap.setMyLocationEnabled(true);

			// Location setup
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// GPS fixes are requested at most every 1000 ms, and only after moving at least 1 m.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locListener);

			// OFFLINE MAP
			oMap = (MapView) findViewById(R.id.offlineMapView);
			oMap.setClickable(true);
			oMap.getMapScaleBar().setVisible(true);
			// The tile cache must exist before initOfflineMap, which passes it to the tile
			// renderer. Its size comes from the tile size, a screen ratio of 1 and the map view's
			// overdraw factor.
			tileCache = AndroidUtil.createTileCache(this, "mapcache", oMap.getModel().displayModel.getTileSize(), 1f, oMap.getModel().frameBufferModel.getOverdrawFactor());

			// initOfflineMap adds the tile layer at index 0 and then the GPS point. The project
			// overlays are drawn after them, so they sit on top, and onClickToggleBaseMap can rely
			// on layer 0 being the tiles.
			initOfflineMap();
			initMapView();

			for (JSONFile jsonFile : projLayers) {
				jsonFile.drawOverlays(oMap);
			}

			// onStart runs right after onCreate. Clearing the flag here keeps onStart from tearing
			// down and rebuilding the layers just drawn.
			reloadOverlays = false;
			loadPreferences();
			PreferenceManager.getDefaultSharedPreferences(this)
					.registerOnSharedPreferenceChangeListener(this);

			mStatusView.reset();

		}

		// initial preferences setup

		// Camera
		String flash = preferences.getString(Context.getResources().getString(
				R.string.pref_key_flash), "off");
		String focus = preferences.getString(Context.getResources().getString(
				R.string.pref_key_focus), "auto");
		boolean expMode = preferences.getBoolean(Context.getResources()
				.getString(R.string.pref_key_exposure_mode), false);
		int expLevel = preferences.getInt(Context.getResources().getString(
				R.string.pref_key_exposure_level), 0);
		boolean enterprise = preferences.getBoolean(Context.getResources()
				.getString(R.string.pref_key_enterprise), false);
		dashCam = preferences.getBoolean(Context.getResources().getString(
				R.string.pref_key_dashcam), false);
		lastSaved = preferences.getString(Context.getResources().getString(
				R.string.pref_key_last_saved), "");
		// An empty stored value stands for "nothing saved yet". Turning it into null makes
		// setThumbnail show the default gallery icon.
		if (lastSaved.equals("")) {
			lastSaved = null;
		}
		// Bookmarks
		int bmIcon = preferences.getInt(Context.getResources().getString(
				R.string.pref_key_bookmark_1_icon), R.drawable.bm1);
		boolean bmEnabled = preferences.getBoolean(Context.getResources()
				.getString(R.string.pref_key_bookmark_1_enabled), false);
		String bmTitle = preferences.getString(Context.getResources()
				.getString(R.string.pref_key_bookmark_1_title), "pointBM1");

		int lbmIcon = preferences.getInt(Context.getResources().getString(
				R.string.pref_key_bookmark_1_icon),
				R.drawable.btn_linear_bookmark);
		boolean lbmEnabled = preferences.getBoolean(Context.getResources()
				.getString(R.string.pref_key_bookmark_1_enabled), false);
		String lbmTitle = preferences.getString(Context.getResources()
				.getString(R.string.pref_key_bookmark_1_title), "LinearBM");

		int bm2Icon = preferences.getInt(Context.getResources().getString(
				R.string.pref_key_bookmark_3_icon), R.drawable.bm2);
		boolean bm2Enabled = preferences.getBoolean(Context.getResources()
				.getString(R.string.pref_key_bookmark_3_enabled), false);
		String bm2Title = preferences.getString(Context.getResources()
				.getString(R.string.pref_key_bookmark_3_title), "pointBM2");

		int bm3Icon = preferences.getInt(Context.getResources().getString(
				R.string.pref_key_bookmark_4_icon), R.drawable.bm3);
		boolean bm3Enabled = preferences.getBoolean(Context.getResources()
				.getString(R.string.pref_key_bookmark_4_enabled), false);
		String bm3Title = preferences.getString(Context.getResources()
				.getString(R.string.pref_key_bookmark_4_title), "pointBM3");

		int lbm2Icon = preferences.getInt(Context.getResources().getString(
				R.string.pref_key_bookmark_1_icon),
				R.drawable.btn_linear_bookmark_2);
		boolean lbm2Enabled = preferences.getBoolean(Context.getResources()
				.getString(R.string.pref_key_bookmark_1_enabled), false);
		String lbm2Title = preferences.getString(Context.getResources()
				.getString(R.string.pref_key_bookmark_1_title), "LinearBM2");

		int lbm3Icon = preferences.getInt(Context.getResources().getString(
				R.string.pref_key_bookmark_1_icon),
				R.drawable.btn_linear_bookmark_3);
		boolean lbm3Enabled = preferences.getBoolean(Context.getResources()
				.getString(R.string.pref_key_bookmark_1_enabled), false);
		String lbm3Title = preferences.getString(Context.getResources()
				.getString(R.string.pref_key_bookmark_1_title), "LinearBM3");

		// Basemap
		String baseMap = preferences.getString(getResources().getString(
				R.string.pref_basemap), "OSM");
		// AutoFocusMoveCallback exists only from Jelly Bean on. It shows a blue box around the
		// centre while continuous focus moves. When focus settles it shows the green box, then
		// clears both after 1000 ms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			myAFCb = new Camera.AutoFocusMoveCallback() {
				@Override
				public void onAutoFocusMoving(boolean start, Camera camera) {
					// A 120 px square around the preview centre, for example (580, 300, 700, 420)
					// on a 1280x720 preview. vWidth and vHeight are only set once surfaceCreated
					// has run.
					Rect rFocusArea = new Rect(vWidth / 2 - 60, vHeight / 2
							- 60, vWidth / 2 + 60, vHeight / 2 + 60);
					if (start) {
						Log.i("AutoFocusCallback", "Focusing");
						Log.i("AutoFocusCallback",
								Integer.toString(camParams
										.getMaxNumFocusAreas()));
						drawingView.setHaveTouch(true, rFocusArea);
						drawingView.invalidate();
					} else {
						Log.i("AutoFocusCallback", "Focused");
						drawingView.setHaveFocus(true);
						drawingView.invalidate();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								try {
									drawingView.setHaveTouch(false, null);
									drawingView.setHaveFocus(false);
									drawingView.invalidate();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 1000);
					}
				}
			};
		}
		// accelerometer events reach locListener at the normal rate. onPause unregisters it and
		// onResume registers it again.
		mInitialized = false;
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(locListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		// getDefaultAdapter gives null on devices without Bluetooth. Any exception is ignored,
		// which also leaves the adapter null.
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Exception e) {
		}
		btnFileSystem = (ImageButton) findViewById(R.id.imageButtonFileSystem);

		((ImageButton) findViewById(R.id.btnToggleBaseMap)).setColorFilter(this.getResources().getColor(R.color.rsBlue));
		((ImageButton) findViewById(R.id.btnLocationLockToggle)).setColorFilter(this.getResources().getColor(R.color.rsBlue));

		billboard = (ElectronicBillboard) findViewById(R.id.electronicBillboard);
	}

	@Override
	protected void onDestroy() {
		// A null lastSaved removes the key, because SharedPreferences treats a null string that
		// way. onCreate's default of "" then turns it back into null.
		preferences.edit().putString(Context.getResources().getString(R.string.pref_key_last_saved), lastSaved).commit();
		mLocationManager.removeUpdates(locListener);
		// A dash-cam segment still running is stopped, any temp file left over is deleted, and the
		// loop callback is cancelled before the buffers are dropped.
		if (preRecording) {
			if (mCamera != null && ((MainActivity) Context).mMediaRecorder != null) {
				((MainActivity) Context).stopRecording();
				File tempFile = new File(Config.getMovieFolder().getPath(),
						TEMP_FILE_PATH);
				tempFile.delete();
			}
			loopRecordingHandler.removeCallbacks(loopRecording);
			fileBuffer = null;
			kmlBuffer = null;
			videoSegment = 0;
			preRecording = false;
		}
		mMediaRecorder = null;
		mLocationManager = null;
		mBluetoothAdapter = null;
		camParams = null;
		preferences = null;
		drawingView = null;
		myAFCb = null;
		try {
			if (BluetoothLeService.mDevice != null) {
				BluetoothLeService.mDevice = null;
			}
		} catch (Exception e) {
		}

		// The dash-cam buffer is thrown away when the activity ends. Its files are deleted first,
		// because File.delete removes only empty directories.
		File bufferFolder = new File(Config.getMovieFolder() + File.separator
				+ "Buffer");
		if (bufferFolder.isDirectory()) {
			String[] children = bufferFolder.list();
			for (int i = 0; i < children.length; i++) {
				new File(bufferFolder, children[i]).delete();
			}
		}
		bufferFolder.delete();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu key releases are reported as consumed and go no further. Every other key goes to
		// the default handling.
		boolean consumed;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			consumed = true;
			break;

		default:
			consumed = super.onKeyUp(keyCode, event);
			break;
		}
		return consumed;
	}

	@SuppressLint("NewApi")
	private void initMapView() {
		if(mMap != null) {
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					setMapSize();
					mMap.setOnCameraChangeListener(null);
				}
			});
		}
	}

	/**
	 * This starts the offline map at zoom 10, centred on the map file's bounding box, with
	 * OSMARENDER styling. If a last known fix exists, the Google map is moved to it at zoom 15 and
	 * the GPS circle is placed there.
	 */
	private void initOfflineMap() {
		oMap.setClickable(true);
		oMap.getModel().mapViewPosition.setZoomLevel((byte) 10);

		MapDataStore mapDataStore = new MapFile(getMapFile());
		tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore,
				oMap.getModel().mapViewPosition, false, true,
				AndroidGraphicFactory.INSTANCE);
		tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
		// The tile layer is added first so that it is layer 0. onClickToggleBaseMap toggles layer
		// 0, and onStart's rebuild repeats the same order.
		oMap.getLayerManager().getLayers().add(tileRendererLayer);
		oMap.getModel().mapViewPosition.setCenter(mapDataStore.boundingBox().getCenterPoint());
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		// The colour is ARGB opaque cyan. The circle has a 5 px radius, filled, with the same
		// paint for fill and stroke.
		paint.setColor(0xff00ffff);
		paint.setStrokeWidth(5);
		paint.setStyle(Style.FILL);
		// With no usable provider or no fix, the GPS point has no position, and so is not drawn,
		// until the first fix moves it.
		GPSpoint = new FixedPixelCircle(null, 5, paint, paint);
		oMap.getLayerManager().getLayers().add(GPSpoint);
		try {
			// With enabledOnly true, getBestProvider returns null when no provider is on.
			// getLastKnownLocation then throws, and the catch below leaves both maps where they
			// were.
			String best = mLocationManager.getBestProvider(new Criteria(), true); 
			Location loc = mLocationManager.getLastKnownLocation(best);
			if(loc != null) {
				CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 15);
				mMap.animateCamera(center);
				GPSpoint.setLatLong(new LatLong(loc.getLatitude(), loc.getLongitude()));
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * The map's share of the row is the saved width percentage, capped at 60, and the camera gets
	 * the rest. A setting of 40 gives weights 0.4 and 0.6, while 75 is capped to 60 and gives 0.6
	 * and 0.4. A missing layout is caught as a NullPointerException and only logged.
	 */
	private void setMapSize() {
		try {
			int mapWidth = Math.min(
					preferences.getInt(
							getResources().getString(R.string.pref_key_map_width),
							getResources().getInteger(
									R.integer.pref_default_map_width)), 60);
			RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
			RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.CameraLayout);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, mapWidth / 100f);
			mapLayout.setLayoutParams(param);
			param = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, (100 - mapWidth) / 100f);
			cameraLayout.setLayoutParams(param);
		} catch (NullPointerException e) {
			Log.i("mapSize", "error caught");
		}
	}

	/**
	 * The map type preference is stored as a string, "1" when unset. Only "0" selects the offline
	 * map. A value that is not a number throws NumberFormatException.
	 */
	public static boolean offlineMap() {
		int mapmode = Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(Context).getString(
						Context.getResources().getString(
								R.string.pref_key_map_type),
						String.valueOf(1)));
		if (mapmode == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * In Google map mode, this hides the offline map and its three buttons and applies the map
	 * type from Config. In offline mode it shows them. It uses mMapFragment and mMap, so it needs
	 * the Play Services branch of onCreate to have run.
	 */
	private void loadPreferences() {
		ImageButton btnMap = (ImageButton) findViewById(R.id.btnToggleBaseMap);
		ImageButton btnLoc = (ImageButton) findViewById(R.id.btnLocationLockToggle);
		ImageButton btnRia = (ImageButton) findViewById(R.id.btnRia);
		if (!offlineMap()) {

			mMapFragment.setUserVisibleHint(true);

			if (oMap != null)
				oMap.setVisibility(View.INVISIBLE);

			mMap.setMapType(Config.getMapType());
			btnMap.setVisibility(View.INVISIBLE);
			btnLoc.setVisibility(View.INVISIBLE);
			btnRia.setVisibility(View.INVISIBLE);
		} else {
			mMapFragment.setUserVisibleHint(false);

			if (oMap != null)
				oMap.setVisibility(View.VISIBLE);

			btnMap.setVisibility(View.VISIBLE);
			btnLoc.setVisibility(View.VISIBLE);
			btnRia.setVisibility(View.VISIBLE);
		}

		mStatusView.setVisibility(Config.getStatusVisibility());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	public void onClickFileSystem(View view) {
		Intent intent = new Intent(this, FileListActivity.class);
		startActivity(intent);
	}

	/**
	 * This flips the tile layer's visibility, using the order set in initOfflineMap. The tint
	 * removed or restored on the button mirrors the state.
	 */
	public void onClickToggleBaseMap(View view) {
		ImageButton btnMapToggle = (ImageButton) findViewById(R.id.btnToggleBaseMap);

		if (oMap.getLayerManager().getLayers().get(0).isVisible()) {
			oMap.getLayerManager().getLayers().get(0).setVisible(false);
			btnMapToggle.clearColorFilter();
		} else {
			oMap.getLayerManager().getLayers().get(0).setVisible(true);
			btnMapToggle.setColorFilter(this.getResources().getColor(R.color.rsBlue));
		}
	}

	public void onClickLocationLockToggle(View view) {
		ImageButton btnLocationToggle = (ImageButton) findViewById(R.id.btnLocationLockToggle);

		if (lockLocation) {
			lockLocation = false;
			btnLocationToggle.setColorFilter(Color.BLACK);
		} else {
			lockLocation = true;
			btnLocationToggle.setColorFilter(this.getResources().getColor(R.color.rsBlue));
			onClickResetBaseMap(null);
		}
	}

	/**
	 * Tap-to-focus is honoured only in FOCUS_MODE_AUTO. touchFocus does nothing in the continuous
	 * modes.
	 */
	public boolean touchToFocus() {
		boolean isTouch = false;
		if (camParams.getFocusMode().equals(camParams.FOCUS_MODE_AUTO)) {
			isTouch = true;
		}
		return isTouch;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean isTouchToFocusSupported() {
		boolean touchToFocus = false;

		if (camParams.getMaxNumFocusAreas() > 0) {
			touchToFocus = true;
		}
		return touchToFocus;
	}

	/**
	 * These static accessors read the cached camParams. They throw if called before surfaceCreated
	 * has opened a camera, or after onDestroy has cleared it.
	 */
	public static String getFlashMode() {
		return camParams.getFlashMode();

	}

	public boolean isFlashSupported() {
		boolean supported = false;
		if (this.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			supported = true;
		}
		return supported;

	}

	public static List<String> getSupportedFlash() {
		return camParams.getSupportedFlashModes();
	}

	/**
	 * The mode is stored in the cached parameters and the preference but is not pushed to the
	 * camera here. setUpCamera applies the saved value again the next time a surface is created.
	 */
	public static void setFlashMode(String mode) {
		camParams.setFlashMode(mode);
		preferences.edit().putString(
				Context.getResources().getString(R.string.pref_key_flash), mode)
				.commit();
	}

	public static String getFocusMode() {
		return camParams.getFocusMode();

	}

	@SuppressLint("NewApi")
	public static void setFocusMode(String mode) {
		if (getSupportedFocus().contains(mode)) {
			((MainActivity) Context).mCamera.cancelAutoFocus();
			camParams.setFocusMode(mode);
			preferences
					.edit()
					.putString(
							Context.getResources().getString(
									R.string.pref_key_focus), mode).commit();
			if (!mode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				drawingView.setHaveTouch(false, null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					((MainActivity) Context).mCamera
							.setAutoFocusMoveCallback(myAFCb);
				}
			}
			drawingView.invalidate();
		} else {
			Alerts.showAlertDialog(Context, R.string.error_no_focus);
		}
		Log.i("FocusMode", camParams.getFocusMode());
	}

	@SuppressLint("NewApi")
	public static void setExposureLock(boolean isLocked) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (isExposureLockSupported()) {
				camParams.setAutoExposureLock(isLocked);
				preferences
						.edit()
						.putBoolean(
								Context.getResources().getString(
										R.string.pref_key_exposure_mode),
								isLocked).commit();
			}
			if (isLocked == false) {
				setExposureLevel(0);
			}
		} else {
			if (isLocked == false) {
				setExposureLevel(0);
			} else {
				Alerts.showAlertDialog(Context, R.string.error_no_exposure_lock);
			}
		}
	}

	/**
	 * This lists every whole compensation step from minimum to maximum, inclusive. A range of -2
	 * to 2 gives "-2", "-1", "0", "1" and "2". A camera reporting 0 for both gives just "0".
	 */
	public static String[] getSupportedExposureValues() {
		String[] expValues;
		List<String> values = new ArrayList<String>();
		for (int i = camParams.getMinExposureCompensation(); i < camParams
				.getMaxExposureCompensation() + 1; i++) {
			values.add(Integer.toString(i));
		}
		expValues = new String[values.size()];
		expValues = values.toArray(expValues);
		return expValues;
	}

	@SuppressLint("NewApi")
	public static boolean getExposureLock() {
		return camParams.getAutoExposureLock();

	}

	@SuppressLint("NewApi")
	public static boolean isExposureLockSupported() {
		return camParams.isAutoExposureLockSupported();
	}

	public static int getExposureLevel() {
		return camParams.getExposureCompensation();
	}

	/**
	 * A level is applied only when the camera supports compensation (max above 0 and min below 0)
	 * and the level lies within [min, max]. With a range of -3 to 3, a level of 2 is applied,
	 * pushed and saved, while 4 is silently ignored.
	 */
	public static void setExposureLevel(int level) {
		if (camParams.getMaxExposureCompensation() > 0
				&& camParams.getMaxExposureCompensation() >= level
				&& camParams.getMinExposureCompensation() < 0
				&& camParams.getMinExposureCompensation() <= level) {
			camParams.setExposureCompensation(level);
			((MainActivity) Context).mCamera.setParameters(camParams);
			preferences
					.edit()
					.putInt(
							Context.getResources().getString(
									R.string.pref_key_exposure_level), level)
					.commit();
		}
	}

	/**
	 * level is a step added to the current zoom, and the result is clamped to [0, max]. With
	 * current zoom 5 and level -8, the result is -3, so zoom becomes 0. With current zoom 28,
	 * level 5 and max 30, it becomes 30.
	 */
	public static void setZoomLevel(int level) {
		Log.i("Zoom", Integer.toString(level));
		if (camParams.isZoomSupported()) {
			int curZoom = camParams.getZoom();
			Log.i("Zoom", "curZoomMain = " + Integer.toString(curZoom));
			int newZoom = curZoom + level;
			Log.i("Zoom", "newZoomMain = " + Integer.toString(newZoom));
			int maxZoom = camParams.getMaxZoom();
			Log.i("Zoom", "maxZoomMain = " + Integer.toString(maxZoom));
			if (newZoom > 0) {
				if (newZoom <= maxZoom) {
					camParams.setZoom(newZoom);

				} else {
					camParams.setZoom(maxZoom);
				}
			} else {
				camParams.setZoom(0);
			}
			try {
				((MainActivity) Context).mCamera.setParameters(camParams);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void touchFocus(Rect tfocusRect) {
		if (touchToFocus()) {
			// Maps preview pixels to the camera area range -1000..1000 on both axes. On a 1280 px
			// wide preview, left 640 gives 640 * 2000 / 1280 - 1000 = 0, the centre. The weight
			// 1000 is the top of the allowed 1..1000 range.
			Rect targetFocusRect = new Rect(
					tfocusRect.left * 2000 / mPreview.getWidth() - 1000,
					tfocusRect.top * 2000 / mPreview.getHeight() - 1000,
					tfocusRect.right * 2000 / mPreview.getWidth() - 1000,
					tfocusRect.bottom * 2000 / mPreview.getHeight() - 1000);

			List<Camera.Area> focusList = new ArrayList<Camera.Area>();
			Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
			focusList.add(focusArea);
			camParams.setFocusAreas(focusList);
			camParams.setMeteringAreas(focusList);
			// If the camera rejects the areas, the exception is ignored and autofocus still runs
			// with the previous areas.
			try {
				mCamera.setParameters(camParams);
			} catch (Exception e) {
			}

			Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					Log.i("AutoFocusCallback", Boolean.toString(success));
					drawingView.setHaveFocus(true);
					drawingView.invalidate();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							drawingView.setHaveTouch(false, null);
							drawingView.setHaveFocus(false);
							drawingView.invalidate();
						}
					}, 1000);
				}
			};

			// The camera area above was built from the unshifted rectangle. The shift into overlay
			// coordinates must come after it, or the camera would focus on the wrong spot.
			mCamera.autoFocus(myAutoFocusCallback);
			// The drawing view covers the whole window, so the tap is moved by the preview's place.
			int[] preview = new int[2], drawing = new int[2];
			mPreview.getLocationInWindow(preview);
			drawingView.getLocationInWindow(drawing);
			tfocusRect.offset(preview[0] - drawing[0], preview[1] - drawing[1]);
			drawingView.setHaveTouch(true, tfocusRect);
			drawingView.invalidate();
		}

	}

	public static List<String> getSupportedFocus() {
		return camParams.getSupportedFocusModes();

	}

	/**
	 * "Manual" is returned only on Ice Cream Sandwich or later with the auto-exposure lock on.
	 * Every other case returns "Auto".
	 */
	public static String getExposureMode() {
		String mode = "Auto";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (getExposureLock()) {
				mode = "Manual";
			} else {
				mode = "Auto";
			}
		} else {
			mode = "Auto";
		}
		return mode;
	}

	/**
	 * camParams is filled here if it is still null, so that the static camera accessors have
	 * parameters to read once QuickSettings starts.
	 */
	public void onClickFlash(View view) {
		if (camParams == null) {
			camParams = mCamera.getParameters();
		}

		Intent intent = new Intent(this, QuickSettings.class);
				startActivity(intent);
	}

	public void onClickSave(View view) {
		// saving blocks a second save until the merge thread reports back. Nothing happens while
		// the activity is not active.
		if (!saving) {
			saving = true;
			if (active) {
				// preRecording must still be true while stopRecording runs, so that the current
				// segment goes into the buffer instead of through saveOutputMediaFile. It is
				// cleared only afterwards.
				if (preRecording) {
					if (mCamera != null && mMediaRecorder != null) {
						try {
							stopRecording();
							preRecording = false;
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
					loopRecordingHandler.removeCallbacks(loopRecording);
				}
				final ProgressDialog dialog = ProgressDialog.show(this, null,
						"Saving Video", true);
				// This Handler is created on the UI thread, so the dialog is dismissed there. It
				// also clears saving, refreshes the thumbnail and restarts the loop 100 ms later.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						dialog.dismiss();
						saving = false;
						setThumbnail();
						loopRecordingHandler.postDelayed(loopRecording, 100);
					}
				};
				Thread mergeThread = new Thread() {
					public void run() {
						try {
							// The merge runs off the UI thread on the segment and KML lists. An
							// IOException is only logged, and the handler is still signalled, so
							// the dialog always closes.
							MergeVideos.main(fileBuffer, kmlBuffer);
						} catch (IOException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(0);
					}
				};

				mergeThread.start();

			}
		}
	}

	boolean takingPhoto = false;
	ImageButton shootButton;

	/**
	 * The takingPhoto flag blocks a second takePicture until the callback clears it.
	 */
	public void onClickShoot(View view) {
		if (!takingPhoto) {
			takingPhoto = true;
			if (view != null) {
				shootButton = (ImageButton) view;

			} else {
				shootButton = (ImageButton) findViewById(R.id.imageButtonShoot);
			}
			// The button shows the photo icon while a capture is pending. mPictureCallback clears
			// it again.
			shootButton.setImageDrawable(getResources().getDrawable(
					R.drawable.btnphoto));
			mCamera.takePicture(null, null, mPictureCallback);
		}
	}

	public void onClickBookmark(View view) {
		// Bookmarks are taken only while a user recording runs. setRecording(true) creates the
		// lists they go into.
		if (isRecording) {

			ImageButton bookmark2Button = (ImageButton) findViewById(R.id.imageButtonBookmark2);
			ImageButton bookmark5Button = (ImageButton) findViewById(R.id.imageButtonBookmark5);
			ImageButton bookmark6Button = (ImageButton) findViewById(R.id.imageButtonBookmark6);

			switch (view.getId()) {
			case R.id.imageButtonBookmark2:
				MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
						R.raw.static_bm);
				mp.start();

				// The first press opens a linear bookmark with a fresh location list and tints the
				// button. The second press closes it, keeps the list only if it is non-empty, and
				// restores the plain background. With a Bluetooth link, LED 2 follows the state.
				if (!bookmark) {
					bookmark = true;
					tempBookmark = new ArrayList<Location>();
					Drawable d = bookmark2Button.getBackground();
					PorterDuffColorFilter filter = new PorterDuffColorFilter(
							getResources().getColor(R.color.rsBlue),
							PorterDuff.Mode.SRC_ATOP);
					d.setColorFilter(filter);
					if (bluetoothConnected) {
						BluetoothLeService.controlLED(BluetoothLeService.outputLed2On);
					}
				} else {
					bookmark = false;
					Drawable d = bookmark2Button.getBackground();
					bookmark2Button.invalidateDrawable(d);
					d.clearColorFilter();
					bookmark2Button.setBackgroundResource(R.drawable.custom_button);
					if (tempBookmark.size() > 0) {
						lBookmarks.add(tempBookmark);
					}
					if (bluetoothConnected) {
						BluetoothLeService.controlLED(BluetoothLeService.outputLed2Off);
					}
				}
				break;

			case R.id.imageButtonBookmark1:

				// Point bookmarks use the GPS provider's last fix, not the best provider. With no
				// fix, only a toast is shown and nothing is stored.
				Location loc = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc != null) {

					sBookmarks.add(loc);
					Toast toast = Toast
							.makeText(
									this,
									"Static GPS bookmark has been taken",
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();

					mp = MediaPlayer.create(getApplicationContext(),
							R.raw.static_bm);
					mp.start();

					try {

						mBluetoothAdapter = BluetoothAdapter
								.getDefaultAdapter();
						// The Bluetooth flash turns LED 1 off, and turns LED 2 on unless a linear
						// bookmark already holds it. It restores both after 500 ms. Errors here
						// are ignored, so the bookmark stays recorded.
						if (bluetoothConnected) {
							BluetoothLeService.controlLED(BluetoothLeService.outputLed1Off);
							if (!bookmark) {
								BluetoothLeService.controlLED(BluetoothLeService.outputLed2On);
							}
							Handler flash = new Handler() {
							};

							Runnable run = new Runnable() {
								public void run() {
									BluetoothLeService.controlLED(BluetoothLeService.outputLed1On);
									if (!bookmark) {
										BluetoothLeService.controlLED(BluetoothLeService.outputLed2Off);
									}
								}

							};

							flash.postDelayed(run, 500);
						}
					} catch (Exception e) {
					}

				} else {
					Toast toast = Toast.makeText(this,
							"You don't have a GPS lock yet",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();
				}

				break;

			// Buttons 3 and 4 take point bookmarks exactly as button 1 does, into their own lists
			// and without the LED flash.
			case R.id.imageButtonBookmark3:
				loc = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc != null) {

					sBookmarks2.add(loc);
					Toast toast = Toast
							.makeText(
									this,
									"Static GPS bookmark has been taken",
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();

					mp = MediaPlayer.create(getApplicationContext(),
							R.raw.static_bm);
					mp.start();
				} else {
					Toast toast = Toast.makeText(this,
							"You don't have a GPS lock yet",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();
				}
				break;

			case R.id.imageButtonBookmark4:
				loc = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (loc != null) {

					sBookmarks3.add(loc);
					Toast toast = Toast
							.makeText(
									this,
									"Static GPS bookmark has been taken",
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();

					mp = MediaPlayer.create(getApplicationContext(),
							R.raw.static_bm);
					mp.start();

				} else {
					Toast toast = Toast.makeText(this,
							"You don't have a GPS lock yet",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();
				}
				break;

			// Buttons 5 and 6 toggle linear bookmarks exactly as button 2 does, without LED
			// signals.
			case R.id.imageButtonBookmark5:
				mp = MediaPlayer.create(getApplicationContext(),
						R.raw.static_bm);
				mp.start();

				if (!bookmark2) {
					bookmark2 = true;
					tempBookmark2 = new ArrayList<Location>();
					Drawable d = bookmark5Button.getBackground();
					PorterDuffColorFilter filter = new PorterDuffColorFilter(
							getResources().getColor(R.color.rsBlue),
							PorterDuff.Mode.SRC_ATOP);
					d.setColorFilter(filter);
				} else {
					bookmark2 = false;
					Drawable d = bookmark5Button.getBackground();
					bookmark5Button.invalidateDrawable(d);
					d.clearColorFilter();
					bookmark5Button
							.setBackgroundResource(R.drawable.custom_button);
					if (tempBookmark2.size() > 0) {
						lBookmarks2.add(tempBookmark2);
					}
				}
				break;

			case R.id.imageButtonBookmark6:
				mp = MediaPlayer.create(getApplicationContext(),
						R.raw.static_bm);
				mp.start();

				if (!bookmark3) {
					bookmark3 = true;
					tempBookmark3 = new ArrayList<Location>();
					Drawable d = bookmark6Button.getBackground();
					PorterDuffColorFilter filter = new PorterDuffColorFilter(
							getResources().getColor(R.color.rsBlue),
							PorterDuff.Mode.SRC_ATOP);
					d.setColorFilter(filter);
				} else {
					bookmark3 = false;
					Drawable d = bookmark6Button.getBackground();
					bookmark6Button.invalidateDrawable(d);
					d.clearColorFilter();
					bookmark6Button
							.setBackgroundResource(R.drawable.custom_button);
					if (tempBookmark3.size() > 0) {
						lBookmarks3.add(tempBookmark3);
					}
				}
				break;

			}
		}
	}

	@SuppressLint("NewApi")
	public void onClickRecord(View view) {
		// preRecordBuffer is created in surfaceCreated, so this needs the camera surface to exist.
		Log.i("PreRecord", Integer.toString(preRecordBuffer.size()));
		// enableRecording sets gpsEnabled. While it is false, the record button only shows an
		// alert.
		if (!gpsEnabled) {

			Alerts.showAlertDialog(this, R.string.gps_unavailable);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mCamera.enableShutterSound(true);
			}
			if (isRecording) {
				// Each call toggles that button's linear bookmark, so each open one gets closed and
				// stored before recording stops.
				if (bookmark == true) {
					onClickBookmark(findViewById(R.id.imageButtonBookmark2));
				}
				if (bookmark2) {
					onClickBookmark(findViewById(R.id.imageButtonBookmark5));
				}
				if (bookmark3) {
					onClickBookmark(findViewById(R.id.imageButtonBookmark6));
				}

				TextView msg = (TextView) findViewById(R.id.txtMsg);
				msg.setVisibility(View.VISIBLE);
				// stopRecording must run before setRecording(false). It writes the bookmark lists
				// into the KML, and setRecording(false) then sets those lists to null.
				stopRecording();
				setRecording(false);
				msg.setVisibility(View.INVISIBLE);
				if (bluetoothConnected) {
					BluetoothLeService.controlLED(BluetoothLeService.outputLed1Off);
				}
			} else {
				// check if the SD card is mounted
				if (!Config.isSDCardMounted()) {
					Alerts.showAlertDialog(this, R.string.sd_card_not_mounted);
				} else if (Config.getSDCardFreeSpaceB() == 0) {
					Alerts.showAlertDialog(this, R.string.video_info_disk_full);
				} else {
					Location loc = mLocationManager
							.getLastKnownLocation(mLocationManager
									.getBestProvider(new Criteria(), true));

					// checking if the last location was stamped within
					// the last 2 minutes
					if (loc != null
							&& loc.getTime() >= System.currentTimeMillis() - 120000) {
						// we have a GPS lock
						if (!preRecording) {
							if (startRecording()) {
								drawingView.setHaveTouch(false, null);
								drawingView.invalidate();
								setRecording(true);
								if (bluetoothConnected) {
									BluetoothLeService.controlLED(BluetoothLeService.outputLed1On);
								}
							}
						} else {
							loopRecordingHandler.removeCallbacks(loopRecording);
							setRecording(true);
							preRecording = false;
							if (bluetoothConnected) {
								try {
									BluetoothLeService.controlLED(BluetoothLeService.outputLed1On);
								} catch (Exception e) {

								}
							}

						}
					} else {
						// this location isn't reliable
						// inform the user
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Context);
						// The later setPositiveButton call replaces this OK button. "Ignore"
						// starts recording exactly as the fresh-fix branch does, and "Wait" only
						// closes the dialog.
						builder.setMessage(R.string.old_gps_lock)
								.setPositiveButton(android.R.string.ok, null);
						DialogInterface.OnClickListener ignoreListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (!preRecording) {
									if (startRecording()) {
										drawingView
												.setHaveTouch(false, null);
										drawingView.invalidate();
										setRecording(true);
										if (bluetoothConnected) {
											BluetoothLeService
													.controlLED(BluetoothLeService.outputLed1On);
										}
									}
								} else {
									loopRecordingHandler
											.removeCallbacks(loopRecording);
									setRecording(true);
									preRecording = false;
									if (bluetoothConnected) {
										try {
											BluetoothLeService
													.controlLED(BluetoothLeService.outputLed1On);
										} catch (Exception e) {

										}
									}

								}
							}
						};
						DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						};
						builder.setPositiveButton("Ignore", ignoreListener);
						builder.setNegativeButton("Wait", cancelListener);

						final AlertDialog dialog = builder.create();
						dialog.show();

					}
				}
			}
		}
	}

	/**
	 * This switches the controls between recording and idle. Recording turns the underlay red,
	 * hides the gallery, flash and camera-label controls, shows each enabled bookmark button,
	 * creates empty bookmark lists and keeps the screen on. Idle reverses this, sets the lists to
	 * null and enables the record button only while the GPS provider is on.
	 */
	private void setRecording(boolean isRec) {
		isRecording = isRec;

		ImageButton filesButton = (ImageButton) findViewById(R.id.imageButtonFileSystem);
		ImageButton recordButton = ((ImageButton) findViewById(R.id.imageButtonRecord));
		ImageButton flashButton = (ImageButton) findViewById(R.id.imageButtonFlash);
		ImageButton bookmark1Button = (ImageButton) findViewById(R.id.imageButtonBookmark1);
		ImageButton bookmark2Button = (ImageButton) findViewById(R.id.imageButtonBookmark2);
		ImageButton bookmark3Button = (ImageButton) findViewById(R.id.imageButtonBookmark3);
		ImageButton bookmark4Button = (ImageButton) findViewById(R.id.imageButtonBookmark4);
		ImageButton bookmark5Button = (ImageButton) findViewById(R.id.imageButtonBookmark5);
		ImageButton bookmark6Button = (ImageButton) findViewById(R.id.imageButtonBookmark6);
		RelativeLayout underlayView = (RelativeLayout) findViewById(R.id.underlay);
		TextView lblCamera = (TextView) findViewById(R.id.lblCamera);
		TextView lblDash = (TextView) findViewById(R.id.lblDashCam);
		if (isRec) {
			underlayView.setBackgroundColor(getResources().getColor(
					R.color.underlayRed));

			filesButton.setVisibility(View.INVISIBLE);
			filesButton.setEnabled(false);
			// The dash-cam label is hidden and shown again only when loop recording is turned on
			// in the settings.
			if(preferences.getBoolean(
					getResources().getString(R.string.pref_key_loop_recording), false)) {
				lblDash.setVisibility(View.INVISIBLE);
			}
			lblCamera.setVisibility(View.INVISIBLE);
			flashButton.setVisibility(View.INVISIBLE);
			flashButton.setEnabled(false);
			recordButton.setImageDrawable(getResources().getDrawable(
					R.drawable.av_stop));
			if (Config.bookmarks()) {
				if (Config.isBookmarkEnabled(1)) {
					bookmark1Button
							.setImageDrawable(Config.getBookmarkIcon(1));
					bookmark1Button.setVisibility(View.VISIBLE);
					bookmark1Button.setEnabled(true);

				}
				if (Config.isBookmarkEnabled(2)) {
					bookmark2Button
							.setImageDrawable(Config.getBookmarkIcon(2));
					bookmark2Button.setVisibility(View.VISIBLE);
					bookmark2Button.setEnabled(true);

				}
				if (Config.isBookmarkEnabled(3)) {
					bookmark3Button
							.setImageDrawable(Config.getBookmarkIcon(3));
					bookmark3Button.setVisibility(View.VISIBLE);
					bookmark3Button.setEnabled(true);

				}
				if (Config.isBookmarkEnabled(4)) {
					bookmark4Button
							.setImageDrawable(Config.getBookmarkIcon(4));
					bookmark4Button.setVisibility(View.VISIBLE);
					bookmark4Button.setEnabled(true);

				}
				if (Config.isBookmarkEnabled(5)) {
					bookmark5Button
							.setImageDrawable(Config.getBookmarkIcon(5));
					bookmark5Button.setVisibility(View.VISIBLE);
					bookmark5Button.setEnabled(true);
				}
				if (Config.isBookmarkEnabled(6)) {
					bookmark6Button
							.setImageDrawable(Config.getBookmarkIcon(6));
					bookmark6Button.setVisibility(View.VISIBLE);
					bookmark6Button.setEnabled(true);
				}
				sBookmarks = new ArrayList<Location>();
				sBookmarks2 = new ArrayList<Location>();
				sBookmarks3 = new ArrayList<Location>();
				lBookmarks = new ArrayList<ArrayList<Location>>();
				lBookmarks2 = new ArrayList<ArrayList<Location>>();
				lBookmarks3 = new ArrayList<ArrayList<Location>>();
				tempBookmark = new ArrayList<Location>();
				tempBookmark2 = new ArrayList<Location>();
				tempBookmark3 = new ArrayList<Location>();
			}

			mTimeDisplay.setVisibility(View.VISIBLE);
			Config.keepScreenOn(this, true);

		} else {

			underlayView.setBackgroundColor(getResources().getColor(
					R.color.qsBackground));
			filesButton.setVisibility(View.VISIBLE);
			filesButton.setEnabled(true);
			if(preferences.getBoolean(
					getResources().getString(R.string.pref_key_loop_recording), false)) {
				lblDash.setVisibility(View.VISIBLE);
			}
			lblCamera.setVisibility(View.VISIBLE);
			flashButton.setVisibility(View.VISIBLE);
			flashButton.setEnabled(true);
			recordButton.setImageDrawable(getResources().getDrawable(
					R.drawable.av_record));
			if (Config.bookmarks()) {
				if (Config.isBookmarkEnabled(1)) {
					bookmark1Button.setVisibility(View.INVISIBLE);
					bookmark1Button.setEnabled(false);
				}

				if (Config.isBookmarkEnabled(2)) {
					bookmark2Button.setVisibility(View.INVISIBLE);
					bookmark2Button.setEnabled(false);
				}

				if (Config.isBookmarkEnabled(3)) {
					bookmark3Button.setVisibility(View.INVISIBLE);
					bookmark3Button.setEnabled(false);
				}
				if (Config.isBookmarkEnabled(4)) {
					bookmark4Button.setVisibility(View.INVISIBLE);
					bookmark4Button.setEnabled(false);
				}
				if (Config.isBookmarkEnabled(5)) {
					bookmark5Button.setVisibility(View.INVISIBLE);
					bookmark5Button.setEnabled(false);
				}
				if (Config.isBookmarkEnabled(6)) {
					bookmark6Button.setVisibility(View.INVISIBLE);
					bookmark6Button.setEnabled(false);
				}
				// The lists are set to null here, so anything reading them, such as
				// stopRecording's KML step, must run before setRecording(false).
				sBookmarks = null;
				sBookmarks2 = null;
				sBookmarks3 = null;
				lBookmarks = null;
				lBookmarks2 = null;
				lBookmarks3 = null;
				tempBookmark = null;
				tempBookmark2 = null;
				tempBookmark3 = null;
			}

			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				recordButton.setEnabled(true);
				recordButton.setImageDrawable(getResources().getDrawable(
						R.drawable.av_record));
			} else {
				// grayed out
				recordButton.setEnabled(false);
				recordButton.setImageDrawable(getResources().getDrawable(
						R.drawable.av_record_disabled));
			}
			mTimeDisplay.setVisibility(View.INVISIBLE);
			Config.keepScreenOn(this, false);
		}
	}

	/**
	 * This renames the temp video to iGV_<timestamp>.mp4 in the movie folder and makes it
	 * lastSaved. It then tags its KML with a hex value derived from the Wi-Fi MAC address and the
	 * file's byte length, registers the video in MediaStore, and renames the KML to the video path
	 * plus ".kml". If the folder cannot be made, nothing is renamed.
	 */
	private void saveOutputMediaFile() {

		File mediaStorageDir = Config.getMovieFolder();

		// Create the storage directory if it does not exist
		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {

			String timeStamp = Formats.DATE_MEDIAFILE_NAME
					.format(new Date());
			File mediaFile = new File(mediaStorageDir.getPath() + File.separator + String.format("iGV_%s.mp4", timeStamp));
			File tempFile = new File(mediaStorageDir.getPath(),
					TEMP_FILE_PATH);
			tempFile.renameTo(mediaFile);
			lastSaved = mediaFile.getAbsolutePath();
			setThumbnail();
			try {
				String address = getMacAddress();

				// The MAC address is the text to encrypt, and the file length in decimal, such as
				// "1048576", becomes the key. Any failure here is only logged.
				encrypted = Encrypt(address,
						Long.toString(mediaFile.length()));

			} catch (Exception e) {
				e.printStackTrace();
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, mediaFile.getPath());
			values.put(MediaStore.Video.Media.DATE_MODIFIED, mediaFile.lastModified());
			values.put(MediaStore.Video.Media.TITLE, mediaFile.getName());
			values.put(MediaStore.Video.Media.DISPLAY_NAME, mediaFile.getName());
			values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis());
			// The MIME type is guessed from the ".mp4" name.
			values.put(MediaStore.Video.Media.MIME_TYPE,
					URLConnection.guessContentTypeFromName(mediaFile
							.getName()));

			ContentResolver cr = getContentResolver();
			cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			File kmlFile = new File(mKMLFile.getFilePath());
			// The tag is written while the KML still has its temporary name, and only then is the
			// file moved beside the video.
			KMLFile.setTag(kmlFile.getAbsolutePath(), encrypted);
			kmlFile.renameTo(new File(mediaFile.getPath() + ".kml"));
		}
	}

	@SuppressLint("NewApi")
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();

		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		if (mCamera != null) {
			camParams = mCamera.getParameters();
			this.preRecordBuffer = new ArrayList<byte[]>();
			// setUpCamera needs both mCamera and camParams set, which is why it runs only here and
			// in onResume after the parameters are fetched.
			setUpCamera();

			// store the video sizes the camera supports
			if (Config.isApiHoneycombOrLater()) {
				Config.setSupportedVideoSizes(mCamera);
			}
			vHeight = mPreview.getHeight();
			vWidth = mPreview.getWidth();

		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					"Camera not available!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, -250, 0);
			toast.show();
			finish();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Make sure to stop the preview before resetting it.

		if (previewRunning) {
			mCamera.stopPreview();
		}

		// Start preview with new settings
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			previewRunning = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The camera is released with the surface. surfaceCreated opens it again, and the Google map's
	 * markers and overlays are cleared.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
		}

		previewRunning = false;
		mMap.clear();
	}

	@SuppressLint("NewApi")
	public boolean startRecording() {

		boolean started = false;

		if (isFlashSupported()) {
			if (camParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
				if (camParams.getSupportedFlashModes().contains(
						Camera.Parameters.FLASH_MODE_TORCH)) {
					camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				}
			}
		}

		try {
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder
					.setOnInfoListener(new MediaRecorder.OnInfoListener() {
						public void onInfo(MediaRecorder mr, int what,
								int extra) {
							// Every info event ends the recording and resets the controls. Only
							// reaching the maximum duration or the maximum size shows a toast, and
							// the size case is reported as a full disk.
							if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
								stopRecording();
								setRecording(false);
								if (bluetoothConnected) {
									BluetoothLeService
											.controlLED(BluetoothLeService.outputLed1Off);
								}
								Toast.makeText(
										MainActivity.this,
										R.string.video_info_max_duration_reached,
										Toast.LENGTH_LONG).show();
							} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
								stopRecording();
								setRecording(false);
								if (bluetoothConnected) {
									BluetoothLeService
											.controlLED(BluetoothLeService.outputLed1Off);
								}
								Toast.makeText(MainActivity.this,
										R.string.video_info_disk_full,
										Toast.LENGTH_LONG).show();
							} else {
								stopRecording();
								setRecording(false);
								if (bluetoothConnected) {
									BluetoothLeService
											.controlLED(BluetoothLeService.outputLed1Off);
								}
							}
						}
					});

			mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					stopRecording();
					setRecording(false);
					if (bluetoothConnected) {
						BluetoothLeService.controlLED(BluetoothLeService.outputLed1Off);
					}

					// The error toast shows the message text followed by the two codes. For
					// example, what 1 and extra 0 give "<message> 1 0".
					String message = String.format(Locale.US,
							"%s %d %d", getResources().getString(
							R.string.video_error_unexpected),
							what, extra);
					Toast toast = Toast.makeText(MainActivity.this, message,
					Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, -250, 0);
					toast.show();
				}
			});

			if (!preRecording) {
				if (isFlashSupported()) {
					if (camParams.getFlashMode().equals(
							Camera.Parameters.FLASH_MODE_ON)) {
						if (camParams.getSupportedFlashModes().contains(
								Camera.Parameters.FLASH_MODE_TORCH)) {
							camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						}
					}
				}
			}

			// The parameters are pushed while the app still holds the camera. The camera is then
			// unlocked, because MediaRecorder.setCamera needs an unlocked camera it can take over.
			mCamera.setParameters(camParams);
			mCamera.lock();
			mCamera.stopPreview();
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);


			// Config recording options
			if (Config.getRecordAudio()) {
				mMediaRecorder
						.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			}
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			int maxDuration = Config.getMaximumVideoDuration();
			mMediaRecorder.setMaxDuration(maxDuration);
			// Capping the size at the current free space makes the recorder stop with the
			// file-size info event before the card fills.
			mMediaRecorder.setMaxFileSize(Config.getSDCardFreeSpaceB());

			// If the movie folder cannot be created, started stays false and the cleanup below
			// releases the recorder.
			if (!Config.getMovieFolder().exists()
					&& !Config.getMovieFolder().mkdir()) {
				Log.i("temp file", "can't write here");
			} else {
				File tempFile = new File(Config.getMovieFolder(),
						TEMP_FILE_PATH);
				mMediaRecorder.setOutputFile(tempFile.getAbsolutePath());

				if (Config.getRecordAudio()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
						mMediaRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					} else {
						mMediaRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
					}
				}
				mMediaRecorder.setVideoEncoder(

				MediaRecorder.VideoEncoder.H264);
				mMediaRecorder.setVideoEncodingBitRate(Config
						.getVideoBitRate());
				mMediaRecorder.setVideoSize(Config.getVideoWidth(),
						Config.getVideoHeight());

				// The preview surface is passed so that the preview keeps showing while recording.
				mMediaRecorder.setPreviewDisplay(mHolder.getSurface());
				mMediaRecorder.prepare();
				mMediaRecorder.start();

				// The chronometer counts from the moment recording starts.
				mTimeDisplay.setBase(SystemClock.elapsedRealtime());

				mTimeDisplay.start();

				// The track is written next to the temp video as "_lanlelio_tmp.mp4.kml" until
				// stopRecording renames it.
				mKMLFile = new KMLFile(tempFile.getAbsolutePath() + ".kml");
				mInitialized = false;

				started = true;
			}

		} catch (IllegalStateException e) {

			if (e.getStackTrace() != null) {
				e.printStackTrace();
			}

			if (e.getCause() != null && e.getCause().getStackTrace() != null) {
				e.getCause().printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// A recorder that did not start is released, and the camera is locked back with its
		// preview running again.
		if (!started && mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
			mCamera.lock();
			mCamera.startPreview();
		}
		return started;
	}

	/**
	 * This does nothing when no recorder exists. Otherwise it releases the recorder and hands the
	 * camera back to the preview. It then writes the bookmarks and title into the KML, and either
	 * saves the clip or, for a dash-cam segment, moves it into the buffer.
	 */
	public void stopRecording() {
		if (mMediaRecorder != null) {
			mTimeDisplay.stop();

			// stop() throws when nothing was recorded yet. The exception is swallowed so the
			// recorder is still reset and released, and the broken video is not saved.
			boolean recorded = true;
			try {

				mMediaRecorder.stop();

			} catch (Exception e) {
				recorded = false;
			}

			// The recorder is reset and released whether or not stop succeeded, and the camera is
			// locked again before the preview restarts.
			mMediaRecorder.reset();
			mMediaRecorder.release();

			mMediaRecorder = null;
			mCamera.lock();

			mCamera.startPreview();

			if (!preRecording) {
				if (isFlashSupported()) {
					if (camParams.getFlashMode().equals(
							Camera.Parameters.FLASH_MODE_TORCH)) {
						camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(camParams);
						camParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					}
				}
			}

			// Only the first linear flag is cleared here. bookmark2 and bookmark3 are closed by
			// onClickRecord before it calls stopRecording.
			bookmark = false;
			if (!preRecording) {
				// The bookmark type numbers match the buttons: 1, 3 and 4 for the point lists, and
				// 2, 5 and 6 for the linear ones. The lists come from setRecording(true), so they
				// are written only for user recordings.
				if (Config.bookmarks()) {
					for (int i = 0; i < sBookmarks.size(); i++) {
						mKMLFile.addStaticBookmark(sBookmarks.get(i), 1);
					}
					for (int i = 0; i < sBookmarks2.size(); i++) {
						mKMLFile.addStaticBookmark(sBookmarks2.get(i), 3);
					}
					for (int i = 0; i < sBookmarks3.size(); i++) {
						mKMLFile.addStaticBookmark(sBookmarks3.get(i), 4);
					}
					for (int i = 0; i < lBookmarks.size(); i++) {
						mKMLFile.addLinearBookmark(lBookmarks.get(i), 2);
					}
					for (int i = 0; i < lBookmarks2.size(); i++) {
						mKMLFile.addLinearBookmark(lBookmarks2.get(i), 5);
					}
					for (int i = 0; i < lBookmarks3.size(); i++) {
						mKMLFile.addLinearBookmark(lBookmarks3.get(i), 6);
					}
				}
			}
			if (mKMLFile != null) {
				mKMLFile.closeFile();
				if (selectedFeature != null) {
					if (selectedFeature instanceof RSLine) {
						KMLFile.setTitleAndDesc(mKMLFile.getFilePath(),
								((RSLine) selectedFeature).getTitle(), "");
					} else if (selectedFeature instanceof RSPoint) {
						KMLFile.setTitleAndDesc(mKMLFile.getFilePath(),
								((RSPoint) selectedFeature).getTitle(), "");
					}
				}
			}

			if (!preRecording) {
				// A clip whose stop failed is not saved, and the temp file stays in place.
				if (recorded) {
					saveOutputMediaFile();
				}
			} else {
				// A dash-cam segment is moved to Buffer/iGV_<n>.mp4 with its KML beside it. If the
				// folder cannot be made, the method returns at this point.
				File BufferStorageDir = new File(
						Config.getMovieFolder().getPath() + File.separator
								+ "Buffer");
				if (!BufferStorageDir.exists()) {
					if (!BufferStorageDir.mkdirs()) {
						return;
					}
				}
				File tempFile = new File(Config.getMovieFolder().getPath(),
						TEMP_FILE_PATH);
				File bufferFile = new File(Config.getMovieFolder().getPath()
						+ File.separator + "Buffer" + File.separator
						+ String.format("iGV_%s.mp4", videoSegment));
				tempFile.renameTo(bufferFile);

				File tempKMLFile = new File(mKMLFile.getFilePath());
				File kmlFile = new File(bufferFile.getAbsolutePath() + ".kml");
				tempKMLFile.renameTo(kmlFile);

				fileBuffer.add(bufferFile);
				kmlBuffer.add(kmlFile);
				// Once videoSegment goes past desiredSegments, the oldest pair is deleted. With 4
				// segments, files 0 to 4 are kept. Adding file 5 brings six entries, and since 5 >
				// 4 the oldest is dropped, so the buffer holds desiredSegments + 1 finished
				// segments from then on.
				if (videoSegment > desiredSegments) {
					try {
						fileBuffer.get(0).getAbsoluteFile().delete();
						fileBuffer.remove(0);
						kmlBuffer.get(0).getAbsoluteFile().delete();
						kmlBuffer.remove(0);

					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				videoSegment++;

			}
			// Clearing the KML reference marks that no recording is open, and the status view is
			// reset for the next one.
			mKMLFile = null;
			mStatusView.reset();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		if (isRecording == true) {
			stopRecording();
			setRecording(false);
		}

		mSensorManager.unregisterListener(locListener);
		if(preRecording) {
			
		}
		if (preRecording) {
			loopRecordingHandler.removeCallbacks(loopRecording);
			if (mCamera != null
					&& ((MainActivity) Context).mMediaRecorder != null) {
				((MainActivity) Context).stopRecording();
				File tempFile = new File(Config.getMovieFolder().getPath(),
						TEMP_FILE_PATH);
				tempFile.delete(); 
			}
			preRecording = false;
		}
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setThumbnail();
		setMapSize();
		if (mCamera != null) {

			try {
				if (camParams != null) {
					mCamera.setParameters(camParams);
				} else {
					camParams = mCamera.getParameters();
					setUpCamera();
				}
			} catch (Exception e) {
				Log.i("camera", "something is wrong with the camera");
			}
		}
		mSensorManager.registerListener(locListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		
		TextView lblDash = (TextView) findViewById(R.id.lblDashCam);
		if(preferences.getBoolean(
				getResources().getString(R.string.pref_key_loop_recording), false)) {
			lblDash.setVisibility(View.VISIBLE);
			// The dash-cam window is stored in seconds, with 60 as the default, and split into
			// equal segments. With 60 s and 4 segments, loopTime is 60000 / 4 = 15000 ms. A
			// segment count of 0 would throw ArithmeticException.
			preRecordTime = preferences.getInt(getResources().getString(R.string.pref_key_dash_record_time), 60)*1000;
			desiredSegments = preferences.getInt(getResources().getString(R.string.pref_key_dash_segment_time), 4);
			
			loopTime = preRecordTime / desiredSegments;
		} else {
			lblDash.setVisibility(View.INVISIBLE);
		}
		// The buffers are created once and survive pause and resume, so segments recorded before a
		// pause are kept until onDestroy.
		if (dashCam) {
			if (!preRecording) {
				if (fileBuffer == null) {
					fileBuffer = new ArrayList<File>();
					kmlBuffer = new ArrayList<File>();
					videoSegment = 0;
				}
			}
		}
		// Reapplying the current mode restores its controls, and in dash-cam mode it starts the
		// loop again. animateMode(2) puts the labels back at the stored offset.
		changeView(mode);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			animateMode(2);
		}
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (offlineMap()) {

		}
		mapConfig.saveConfig();
		 

	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d("Bluetooth pref",
				Boolean.toString(preferences.getBoolean(getResources()
						.getString(R.string.pref_bluetooth), false)));
		if (preferences
				.getBoolean(
						getResources().getString(R.string.pref_key_bluetooth),
						false)) {
			try {
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					if (getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE)) {
						if (!BluetoothLeService.Connection) {
							if (BluetoothLeService.mDevice == null) {
								BluetoothLeService.startScan();
							} else {
								BluetoothLeService.connect();
							}
						}

					} else {
						Toast.makeText(Context,
								"Your device doesn't support Bluetooth 4",
								Toast.LENGTH_LONG).show();
					}
				} else if (!checkedBt) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivity(enableBtIntent);
					checkedBt = true;
				}

			} catch (Exception e) {

			}
		}
		// A fresh handler is made for the loop on each start when dash cam is on.
		if (dashCam) {
			loopRecordingHandler = new Handler();
		}
		// Clearing the list removes every layer, including the tiles and GPS circle. They are
		// rebuilt in onCreate's order so that layer 0 is the tile layer again.
		if (reloadOverlays) {

			oMap.getLayerManager().getLayers().clear();
			initOfflineMap();
			initMapView();

			for (JSONFile jsonFile : projLayers) {
				jsonFile.drawOverlays(oMap);

			}

			reloadOverlays = false;
		}

		active = true;
		if (offlineMap()) {
			String shps = preferences.getString(Context.getResources()
					.getString(R.string.pref_key_shapefile), null);

			// A layer is shown when mapConfig marks it visible. Otherwise it is hidden, but only
			// if it is currently showing.
			for (JSONFile layer : projLayers) {
				if (mapConfig.getVisible(layer.getTitle())) {
					layer.setVisible(true);
				} else if (layer.isVisible()) {
					layer.setVisible(false);
				}
			}
		}

	}

	/**
	 * The basemap name comes from preferences, "OSM" by default. Its stored location is appended
	 * straight to the external storage path with no separator, so the location must start with its
	 * own separator. This uses the static Context and mapConfig, so both must be set first.
	 */
	static File getMapFile() {
		String name = PreferenceManager.getDefaultSharedPreferences(Context)
				.getString(
						Context.getResources().getString(
								R.string.pref_key_basemap),
						"OSM");
		File file = new File(Environment.getExternalStorageDirectory()
				+ mapConfig.getBasemap(name).getFileLocation());
		return file;
	}

	/**
	 * This drives the record button's state and icon, and sets gpsEnabled, which onClickRecord
	 * checks before starting.
	 */
	public void enableRecording(boolean recEnabled) {
		ImageButton recordButton = ((ImageButton) findViewById(R.id.imageButtonRecord));

		recordButton.setEnabled(recEnabled);

		if (recEnabled) {
			recordButton.setImageDrawable(getResources().getDrawable(
					R.drawable.av_record));
		} else {
			recordButton.setImageDrawable(getResources().getDrawable(
					R.drawable.av_record_disabled));
		}
		gpsEnabled = recEnabled;
	}

	public void onClickSettings(View view) {
	}

	@SuppressLint("NewApi")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences,
			String key) {
		// Only these keys are handled. Statistics visibility defaults to shown, a map type change
		// reloads the map choice, units or HUD colour refresh the status view, and a new shapefile
		// clears the selected feature and its distance text.
		if (key.equals(getResources().getString(
				R.string.pref_key_show_statistics))) {
			mStatusView.setVisibility(preferences.getBoolean(key, true) ? View.VISIBLE
					: View.INVISIBLE);
		} else if (key.equals(getResources().getString(R.string.pref_key_map_type))) {
			this.loadPreferences();
		} else if (key.equals(getResources().getString(R.string.pref_key_speed_units)) || key.equals(getResources().getString(R.string.pref_key_hud_colour))) {
			mStatusView.updateUnits();
		} else if (!key.equals(getResources().getString(R.string.pref_key_map_opacity))
				&& key.equals(getResources().getString(R.string.pref_key_shapefile))) {
			selectedFeature = null;
			((TextView) findViewById(R.id.txtDistance)).setText("");
		}
	}

	@SuppressLint("NewApi")
	private void setUpCamera() {
		// Gets saved settings. Needs to occur after the surface is
		// created.
		if (preferences.contains(getResources().getString(R.string.pref_key_flash))) {
			camParams.setFlashMode(preferences.getString(getResources().getString(R.string.pref_key_flash), "off"));
		}
		if (preferences.contains(getResources().getString(R.string.pref_key_focus))) {
			camParams.setFocusMode(preferences.getString(getResources().getString(R.string.pref_key_focus), "auto"));
			if (preferences.getString(getResources().getString(R.string.pref_key_focus), "auto").equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mCamera.setAutoFocusMoveCallback(myAFCb);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mCamera.enableShutterSound(false);
				}
			}
		}
		if (preferences.contains(getResources().getString(R.string.pref_key_exposure_mode))) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (preferences.getBoolean(getResources().getString(R.string.pref_key_exposure_mode), false)) {
					camParams.setAutoExposureLock(true);
				} else {
					camParams.setAutoExposureLock(false);
				}
			}
		}
		if (preferences.contains(getResources().getString(R.string.pref_key_exposure_level))) {
			camParams.setExposureCompensation(preferences.getInt(getResources().getString(R.string.pref_key_exposure_level), 0));
		}

		mCamera.setParameters(camParams);
	}

	/**
	 * The scan broadcast makes the media scanner index the file so that other apps can see it.
	 */
	public void scanMedia(String path) {
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		sendBroadcast(scanFileIntent);
	}

	@SuppressLint("NewApi")
	public void changeView(int view) {
		ImageButton recordButton = (ImageButton) findViewById(R.id.imageButtonRecord);
		ImageButton shootButton = (ImageButton) findViewById(R.id.imageButtonShoot);
		ImageButton saveButton = (ImageButton) findViewById(R.id.btnSave);
		StatusView status = (StatusView) findViewById(R.id.statusView1);
		TextView lblCamera = (TextView) findViewById(R.id.lblCamera);
		TextView lblDash = (TextView) findViewById(R.id.lblDashCam);
		TextView lblVideo = (TextView) findViewById(R.id.lblLanleLio);
		if (mCamera != null && isFlashSupported()) {
			if (camParams.getFlashMode().equals(
					Camera.Parameters.FLASH_MODE_TORCH)) {
				try {
					camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(camParams);
					camParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		switch (view)  {
		case 0:
			recordButton.setVisibility(View.INVISIBLE);
			saveButton.setVisibility(View.GONE);
			status.setVisibility(View.INVISIBLE);
			shootButton.setVisibility(View.VISIBLE);
			lblCamera.setTextColor(getResources().getColor(R.color.rsBlue));
			lblDash.setTextColor(Color.WHITE);
			lblVideo.setTextColor(Color.WHITE);
			if (preRecording) {
				// Because preRecording is still true, stopRecording moves the stopped segment into
				// the buffer. preRecording itself is not cleared here.
				loopRecordingHandler.removeCallbacks(loopRecording);
				if (mCamera != null
						&& ((MainActivity) Context).mMediaRecorder != null) {
					((MainActivity) Context).stopRecording();
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				// Moving to a higher mode slides the labels 150 px left, and a lower mode slides
				// them 150 px right. Each switch gives one 150 px step.
				if (view > mode) {
					animateMode(1);
				} else if (mode > view) {
					animateMode(0);
				}
			}
			mode = 0;
			break;
			
		case 1:
			recordButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
			shootButton.setVisibility(View.GONE);
			status.setVisibility(Config.getStatusVisibility());
			lblCamera.setTextColor(Color.WHITE);
			lblDash.setTextColor(Color.WHITE);
			lblVideo.setTextColor(getResources().getColor(R.color.rsBlue));
			if (preRecording) {
				loopRecordingHandler.removeCallbacks(loopRecording);
				if (mCamera != null
						&& ((MainActivity) Context).mMediaRecorder != null) {
					((MainActivity) Context).stopRecording();
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				if (view > mode) {
					animateMode(1);
				} else if (mode > view) {
					animateMode(0);
				}
			}
			mode = 1;
			break;
			
		case 2:
			if(preferences.getBoolean(
					getResources().getString(R.string.pref_key_loop_recording), false)) {

				recordButton.setVisibility(View.INVISIBLE);
				shootButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.VISIBLE);
				status.setVisibility(View.INVISIBLE);
				lblCamera.setTextColor(Color.WHITE);
				lblDash.setTextColor(getResources().getColor(R.color.rsBlue));
                lblVideo.setTextColor(Color.WHITE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					if (view > mode) {
						animateMode(1);
					} else if (mode > view) {
						animateMode(0);
					}
				}
				mode = 2;
				// The handler and buffers are created on demand, because this mode can be entered
				// before onStart or onResume has made them.
				if (loopRecordingHandler == null) {
					loopRecordingHandler = new Handler();
				}
				if (fileBuffer == null) {
					fileBuffer = new ArrayList<File>();
					kmlBuffer = new ArrayList<File>();
					videoSegment = 0;
				}
				// This runs the first loop step at once, on this thread, and the runnable
				// reschedules itself from then on.
				loopRecording.run();
			}
			break;
		}
	}

	@SuppressLint("NewApi")
	private void animateMode(int direction) {
		TextView lblCamera = (TextView) findViewById(R.id.lblCamera);
		TextView lblDash = (TextView) findViewById(R.id.lblDashCam);
		TextView lblVideo = (TextView) findViewById(R.id.lblLanleLio);
		switch (direction) {
		case 0:
			Log.d("position", Float.toString(lblCamera.getX()));
			lblCamera.animate().translationX(translation + 150);
			lblDash.animate().translationX(translation + 150);
			lblVideo.animate().translationX(translation + 150);
			translation += 150;
			break;
		case 1:
			Log.d("position", Float.toString(lblCamera.getX()));
			lblCamera.animate().translationX(translation - 150);
			lblDash.animate().translationX(translation - 150);
			lblVideo.animate().translationX(translation - 150);
			translation -= 150;
			break;
		case 2:
			lblCamera.animate().translationX(translation);
			lblDash.animate().translationX(translation);
			lblVideo.animate().translationX(translation);
			break;
		}

	}

	/**
	 * This uses AES in CBC mode with PKCS5 padding, a fixed IV string and a 16-byte key built from
	 * key. A longer key is cut to 16 bytes, and a shorter one is padded with 'X' characters, so
	 * "123456" becomes "123456XXXXXXXXXX". The ciphertext is returned as uppercase hex.
	 */
	private static String Encrypt(String text, String key)
			throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		byte[] keyBytes = new byte[16];
		String IV = "noripsni!26%15Z#";
		byte[] b = key.getBytes("UTF-8");

		int len = b.length;

		if (len > keyBytes.length)
			len = keyBytes.length;

		// The padding counts characters, so it gives exactly 16 bytes only when every character is
		// one UTF-8 byte, as with the decimal digits passed here.
		if (len < keyBytes.length) {
			String newkey = key;
			while (newkey.length() < 16) {
				newkey = newkey + "X";
			}

			b = newkey.getBytes("UTF-8");
			len = b.length;
		}

		System.arraycopy(b, 0, keyBytes, 0, len);

		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes("UTF-8"));

		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

		// PKCS5 pads to whole 16-byte blocks. A 17-character MAC address such as
		// "AA:BB:CC:DD:EE:FF" gives 32 bytes of ciphertext, which is 64 hex characters.
		byte[] results = cipher.doFinal(text.getBytes("UTF-8"));
		String result = bytesToHex(results);

		return result;
	}

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. For example, 0x3F gives "3F",
	 * and -1 is masked to 0xFF and gives "FF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	@SuppressLint("DefaultLocale")
	private String getMacAddress() {
		String macAddress = null;
		Context context = MainActivity.Context;
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		// This throws if the connection info holds no MAC address. saveOutputMediaFile catches
		// that and keeps the previous value of encrypted.
		macAddress = info.getMacAddress().toUpperCase();
		return macAddress;
	}

	/**
	 * A ".jpg" gets a 96 x 96 thumbnail cut from the decoded image, and any other file gets the
	 * video micro thumbnail. With no saved path, or a file that no longer exists, the gallery icon
	 * is shown.
	 */
	public static void setThumbnail() {
		if (lastSaved != null) {
			File file = new File(lastSaved);
			if (file.exists()) {
				if (lastSaved.endsWith(".jpg")) {
					Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(
							BitmapFactory.decodeFile(lastSaved), 96, 96);
					btnFileSystem.setImageBitmap(ThumbImage);
				} else {
					Bitmap VideoBitmap = ThumbnailUtils
							.createVideoThumbnail(lastSaved, MediaStore.Video.Thumbnails.MICRO_KIND);
					btnFileSystem.setImageBitmap(VideoBitmap);
				}
			} else {
				btnFileSystem.setImageDrawable(Context.getResources()
						.getDrawable(R.drawable.collections_collection));
			}
		} else {
			btnFileSystem.setImageDrawable(Context.getResources().getDrawable(
					R.drawable.collections_collection));
		}
	}

	@Override
	public void onBackPressed() {
		if (!isRecording) {
			moveTaskToBack(true);
		}
	}

	/**
	 * This transparent overlay draws nothing until touchArea is set. A touch draws a blue box, and
	 * focus success draws the same box in green.
	 */
	private class DrawingView extends View {
		boolean haveFocus;
		boolean haveTouch;
		Rect touchArea;
		android.graphics.Paint drawingPaint;

		public DrawingView(Context context) {
			super(context);
			drawingPaint = new android.graphics.Paint();
			drawingPaint.setColor(Color.GREEN);
			drawingPaint.setStyle(android.graphics.Paint.Style.STROKE);
			drawingPaint.setStrokeWidth(2);
			haveTouch = false;
		}

		public void setHaveTouch(boolean val, Rect rect) {
			haveTouch = val;
			touchArea = rect;
		}

		public void setHaveFocus(boolean val) {
			haveFocus = val;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (touchArea != null) {
				canvas.drawColor(Color.TRANSPARENT);
				if (haveTouch) {
					drawingPaint.setColor(Color.BLUE);

					// Boxes narrower than 100 px are grown around their centre, changing the
					// stored rectangle itself. A width of 40 gives value 60, 30 px on each side,
					// and so 100 px. An odd gap rounds down, so a width of 41 ends at 99. The
					// height grows by the same amount.
					if (touchArea.right - touchArea.left < 100) {
						int value = 100 - (touchArea.right - touchArea.left);
						touchArea.left = touchArea.left - (value / 2);
						touchArea.top = touchArea.top - (value / 2);
						touchArea.right = touchArea.right + (value / 2);
						touchArea.bottom = touchArea.bottom + (value / 2);
					}
					canvas.drawRect(touchArea.left, touchArea.top,
							touchArea.right, touchArea.bottom, drawingPaint);
				}
				if (haveFocus) {
					drawingPaint.setColor(Color.GREEN);
					canvas.drawRect(touchArea.left, touchArea.top,
							touchArea.right, touchArea.bottom, drawingPaint);
				}
			}
		}
	}

	/**
	 * This opens an entry of the main expansion file for the version Config gives, with patch
	 * version 0. It returns null when an IOException is thrown.
	 */
	private InputStream getFromZip(String path) {
		InputStream zip = null;
		try {
			ZipResourceFile expansionFile = APKExpansionSupport
					.getAPKExpansionZipFile(MainActivity.Context,
							Config.getExpansionPackMainVersion(), 0);

			zip = expansionFile.getInputStream(path);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return zip;
	}

	/**
	 * The stream is copied in 1 KB chunks until read returns -1, then both streams are closed. Any
	 * failure is only logged.
	 */
	private void copyInputStreamToFile(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only direct children are deleted. A subfolder that still holds files stays, because
	 * File.delete removes only empty directories. A path that is not a directory gives null and is
	 * skipped.
	 */
	private void clearFolder(String Path) {
		File[] files = new File(Path).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	@SuppressLint("NewApi")
	public void onClickResetBaseMap(View view) {
		if (offlineMap()) {
			try {
				String best = mLocationManager.getBestProvider(new Criteria(), true); 
				Location loc = mLocationManager.getLastKnownLocation(best);
				oMap.setCenter(new LatLong(loc.getLatitude(), loc.getLongitude()));
				oMap.setZoomLevel((byte) 10);
			} catch (Exception e) {

			}
		}
	}

	public void onClickRIA(View view) {
		Location loc = mLocationManager.getLastKnownLocation(mLocationManager
				.getBestProvider(new Criteria(), true));
		if (loc != null) {
			// The first visible line or point within 5000 of the last fix is selected, and the
			// search stops there.
			for (Object feature : oMap.getLayerManager().getLayers()) {
				// Layers are checked in the order they were added, so when features overlap the
				// one added earliest wins.
				if (feature instanceof RSLine) {
					if (((RSLine) feature).isVisible()) {
						double distance = ((RSLine) feature).getDistance(loc);
						if (distance <= 5000) {
							((RSLine) feature).setAsSelected();
							break;
						}
					}
				} else if (feature instanceof RSPoint) {
					if (((RSPoint) feature).isVisible()) {
						double distance = ((RSPoint) feature)
								.getDistance(loc);
						if (distance <= 5000) {
							((RSPoint) feature).setAsSelected();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * onStart creates this when dash cam is on, and changeView(2) creates it on demand.
	 */
	public Handler loopRecordingHandler;
	private SensorManager mSensorManager;

	/**
	 * 10000 ms is used until onResume derives loopTime from the saved window. The defaults here,
	 * 40000 ms over 4 segments, would give the same 10000 ms.
	 */
	private int loopTime = 10000;
	public int preRecordTime = 40000;
	public int desiredSegments = 4;

	boolean saving;

	// Records the dash cam in short segments while the activity is active
	Runnable loopRecording = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			if (((MainActivity) Context).preRecording) {

				if (((MainActivity) Context).mCamera != null
						&& ((MainActivity) Context).mMediaRecorder != null) {
					try {

						((MainActivity) Context).stopRecording();
						((MainActivity) Context).preRecording = false;
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
			if (active) {
				if (((MainActivity) Context).mCamera != null) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						try {
							mCamera.enableShutterSound(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					((MainActivity) Context).preRecording = true;
					((MainActivity) Context).startRecording();
				}
				loopRecordingHandler
						.postDelayed(loopRecording, loopTime);
			}
		}
	};

	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

		// takingPhoto is cleared first, so any outcome allows another shot. The JPEG is saved as
		// <timestamp>.jpg in the movie folder, with a KML placemark for the last fix when there is
		// one. Both files are scanned, the thumbnail is updated, and the preview is restarted,
		// because the camera stops it after takePicture.
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			File pictureFileDir = Config.getMovieFolder();
			takingPhoto = false;

			if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {

				Log.d("PHOTO", "Can't create directory to save image.");
				return;

			}

			// The photo and its KML share a base name, as <timestamp>.jpg and <timestamp>.jpg.kml.
			String timeStamp = Formats.DATE_MEDIAFILE_NAME.format(new Date());
			String filename = pictureFileDir.getPath() + File.separator
					+ timeStamp + ".jpg";
			File pictureFile = new File(filename);
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				try {
					fos.write(data);
				} finally {
					fos.close();
				}
				final KMLFile kml = new KMLFile(filename + ".kml");

				Criteria criteria = new Criteria();
				String best = mLocationManager
						.getBestProvider(criteria, true);
				Location loc = mLocationManager.getLastKnownLocation(best);

				if (loc != null) {
					kml.addPlaceMark(loc, 0, 0, 0);
				}
				kml.closeFile();
				scanMedia(filename);
				scanMedia(filename + ".kml");
				lastSaved = pictureFile.getAbsolutePath();
				setThumbnail();
				mCamera.startPreview();
				shootButton.setImageResource(android.R.color.transparent);
				
				if (loc == null) {
					Toast.makeText(MainActivity.Context,
							"Image saved but GPS data couldn't be recorded",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception error) {
				// On any failure, the error is logged and shown, and the preview is restarted so
				// the camera stays usable.
				Log.d("PHOTO",
						"File" + filename + "not saved: " + error.getMessage());
				Toast.makeText(MainActivity.Context,
						"Image couldn't be saved.", Toast.LENGTH_LONG).show();
				mCamera.startPreview();
			}
		}
	};

	Camera.PreviewCallback preRecordCb = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] imageData, Camera c) {
		}
	};

}
