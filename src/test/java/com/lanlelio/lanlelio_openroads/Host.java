package com.lanlelio.lanlelio_openroads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanlelio.lanlelio_openroads.ui.MainActivity;
import com.lanlelio.lanlelio_openroads.ui.SplashScreenActivity;
import com.lanlelio.stubs.LanleLioServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, as a device and the expansion file would do it: permissions, the sample SD-card
 * data on the emulated external storage, the web-service stand-in with its users, the host setting
 * pointed at it, then the launcher and the MainActivity it starts, with the camera surface up.
 */
public class Host {

	public static final String USER = "alice", PASSWORD = "secret";
	public static final String YT_USER = "alice.yt", YT_PASSWORD = "tube";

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
		copySampleData(host);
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
		MainActivity.lockLocation = true;
		MainActivity.reloadOverlays = true;
		MainActivity.mKMLFile = null;
		MainActivity.lastSaved = null;
	}
}
