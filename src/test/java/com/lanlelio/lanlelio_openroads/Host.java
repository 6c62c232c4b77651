package com.lanlelio.lanlelio_openroads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.lanlelio.lanlelio_openroads.ui.MainActivity;
import com.lanlelio.lanlelio_openroads.ui.QuickSettings;
import com.lanlelio.lanlelio_openroads.ui.SettingsActivity;
import com.lanlelio.lanlelio_openroads.ui.SplashScreenActivity;
import com.lanlelio.stubs.LanleLioServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part, as a device and the expansion file would do it: permissions, the sample SD-card
 * data on the emulated external storage, the web-service stand-in with its users, the host setting
 * pointed at it, then the launcher and the MainActivity it starts, with the camera surface up.
 */
public class Host {

	public static final String USER = "alice", PASSWORD = "secret";
	public static final String YT_USER = "alice.yt", YT_PASSWORD = "tube";

	static {
		// The device trusts the web service's certificate: here the stand-in's self-signed one.
		System.setProperty("javax.net.ssl.trustStore", LanleLioServer.KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", LanleLioServer.KEYSTORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	public LanleLioServer server;
	public ActivityController<MainActivity> controller;
	public MainActivity main;

	/** Permissions, SD card and server; no activity yet. */
	public Host prepare() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(permission.CAMERA, permission.RECORD_AUDIO,
				permission.ACCESS_FINE_LOCATION, permission.WRITE_EXTERNAL_STORAGE,
				permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new LanleLioServer(new File("stubs/sdcard/RS_JSON"));
		server.addUser(0, USER, PASSWORD);
		server.addYouTubeUser(YT_USER, YT_PASSWORD);
		String host = server.start();
		copySampleData(server.getOverlayHost());
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_commercial_url), host).commit();
		resetStatics();
		return this;
	}

	/** The launcher, then the activity it starts, with the camera surface callbacks fired. */
	public MainActivity start() {
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		main = controller.get();
		SurfaceView preview = (SurfaceView) main.findViewById(R.id.surfaceView1);
		SurfaceHolder holder = preview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 1280, 720);
		}
		idle();
		return main;
	}

	public void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The flash button, then Quick settings' More...: Settings over the main screen, which stops. */
	public ActivityController<SettingsActivity> openSettings() {
		main.onClickFlash(main.findViewById(R.id.imageButtonFlash));
		controller.pause();
		ActivityController<QuickSettings> quick = Robolectric.buildActivity(QuickSettings.class,
				shadowOf(main).getNextStartedActivity()).setup();
		ListView list = (ListView) quick.get().findViewById(R.id.lstQuickSettings);
		int more = list.getAdapter().getCount() - 1;
		list.performItemClick(null, more, more);
		Intent intent = shadowOf(quick.get()).getNextStartedActivity();
		quick.pause().stop().destroy();
		controller.stop();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		idle();
		return settings;
	}

	/** Back from the screen on top of the main screen, which restarts. */
	public void back(ActivityController<?> screen) {
		screen.pause().stop().destroy();
		controller.restart().resume();
		idle();
	}

	/** A GPS fix stamped now, delivered by the main screen's location manager to its listeners. */
	public static Location fix(double lat, double lon, float speed, double altitude) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setSpeed(speed);
		loc.setAltitude(altitude);
		loc.setTime(System.currentTimeMillis());
		// The app asks for updates at most once a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) MainActivity.Context.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(loc);
		idle();
		return loc;
	}

	/** One accelerometer sample, delivered by the device's sensor manager to its listeners. */
	public static void accelerate(float x, float y, float z) {
		SensorManager sensors = (SensorManager) MainActivity.Context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
	}

	/** Idles the main looper until background work (threads, AsyncTasks) has posted its result. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle();
		}
	}

	/** stubs/sdcard onto the external storage, its overlay URLs pointed at the server. */
	private static void copySampleData(String host) throws IOException {
		Path from = Paths.get("stubs/sdcard");
		Path to = Environment.getExternalStorageDirectory().toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else if (file.toString().endsWith(".cfg")) {
					String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
					Files.write(target, text.replace("http://localhost/", "http://" + host + "/")
							.getBytes(StandardCharsets.UTF_8));
				} else {
					Files.copy(file, target);
				}
			}
		}
	}

	/** The app keeps its state in statics, which outlive one test in the same class loader. */
	private static void resetStatics() {
		MainActivity.isRecording = false;
		MainActivity.bookmark = MainActivity.bookmark2 = MainActivity.bookmark3 = false;
		MainActivity.mode = 1;
		MainActivity.selectedFeature = null;
		MainActivity.GPSpoint = null;
		MainActivity.lockLocation = true;
		MainActivity.reloadOverlays = true;
		MainActivity.mKMLFile = null;
		MainActivity.lastSaved = null;
	}
}
