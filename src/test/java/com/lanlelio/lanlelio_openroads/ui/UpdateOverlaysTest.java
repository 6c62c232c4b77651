/*
 * Robolectric tests of the Update overlays row in settings, run against the Host harness. setUp
 * starts the main screen, stores the user and password in the default preferences and only then
 * opens settings, so every tap already has credentials. Each test is checked three ways: the
 * GeoJSON files under RS_JSON, the static map state on MainActivity, and the dialogs Robolectric
 * records. The last test calls MainActivity.mapConfig.getJSON directly against a one-shot local
 * socket that sends a response cut short.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.util.RSLine;
import com.lanlelio.lanlelio_openroads.util.RSPoint;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateOverlaysTest {

	private final Host host = new Host();
	private MainActivity main;
	private ActivityController<SettingsActivity> settings;

	@Before
	public void setUp() throws Exception {
		main = host.prepare().start();
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.pref_key_lanlelio_userid), Host.USER)
				.putString(main.getString(R.string.pref_key_lanlelio_password), Host.PASSWORD).commit();
		settings = host.openSettings();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Taps a row of the settings list. */
	static void tap(PreferenceActivity settings, int keyId) {
		Preference row = settings.findPreference(settings.getString(keyId));
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == row) list.performItemClick(null, i, i);
		}
	}

	/** Taps Update overlays and waits until its progress dialog has closed; returns that dialog. */
	private Dialog update() throws Exception {
		tap(settings.get(), R.string.pref_key_update_overlays);
		// Read straight after the tap, this is the dialog the update opened. Its handle is kept so
		// the test can wait on it and compare it later.
		Dialog progress = ShadowDialog.getLatestDialog();
		// The update does its work off the test thread, so the looper is run until the dialog
		// closes rather than for a fixed time.
		Host.idleUntil(() -> !progress.isShowing());
		return progress;
	}

	private static JSONArray features(String name) throws Exception {
		// Reads the saved layer file and returns its features array. A missing file makes
		// Files.readAllBytes throw, which fails the test.
		File file = new File(Environment.getExternalStorageDirectory(), "RS_JSON/" + name);
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONArray("features");
	}

	/**
	 * Only RSLine and RSPoint layers are counted. Any other layer on the map, such as the base
	 * map, is left out.
	 */
	private static int featuresOnMap() {
		int n = 0;
		for (Layer layer : MainActivity.oMap.getLayerManager().getLayers()) {
			if (layer instanceof RSLine || layer instanceof RSPoint) n++;
		}
		return n;
	}

	@Test
	public void updateSavesFilteredLayersAndMainScreenRedrawsThem() throws Exception {
		assertEquals(7, featuresOnMap());

		Dialog progress = update();

		// The progress dialog is still the latest dialog, which shows that no alert was opened
		// after it.
		assertEquals("no alert after the progress dialog", progress, ShadowDialog.getLatestDialog());
		// Projects filtered on Region = the first filter value (North); Tasks on Assigned to alice.
		JSONArray projects = features("projects.json"), tasks = features("tasks.json");
		assertEquals(2, projects.length());
		for (int i = 0; i < projects.length(); i++) {
			assertEquals("North", projects.getJSONObject(i).getJSONObject("properties").getString("Region"));
		}
		assertEquals(2, tasks.length());
		for (int i = 0; i < tasks.length(); i++) {
			JSONObject task = tasks.getJSONObject(i).getJSONObject("properties");
			assertEquals("Assigned", task.getString("Status"));
			assertEquals(Host.USER, task.getString("LanleLio_Contributor_Assigned"));
		}
		// One entry per saved layer file, matching the two files read above.
		assertEquals(2, MainActivity.projLayers.size());

		// Going back to the main screen makes it redraw from the new files. That gives 2 project
		// features plus 2 task features, so 4 in place of the 7 counted before.
		host.back(settings);
		assertEquals(4, featuresOnMap());
		assertFalse(MainActivity.reloadOverlays);
	}

	@Test
	public void failedLayerAndMissingNetworkShowTheirAlerts() throws Exception {
		File tasks = new File(Environment.getExternalStorageDirectory(), "RS_JSON/tasks.json");
		File projects = new File(Environment.getExternalStorageDirectory(), "RS_JSON/projects.json");
		// The lengths are taken before the update so the test can show afterwards that neither
		// file was rewritten.
		long tasksLength = tasks.length(), projectsLength = projects.length();
		// With the server stopped, the first layer request fails.
		host.server.stop();

		update();

		assertEquals(settings.get().getString(R.string.overlay_update_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Layers go in name order and the update stops at the first failure: Tasks was never tried.
		assertEquals(tasksLength, tasks.length());
		// the failed layer keeps its file
		assertEquals(projectsLength, projects.length());

		ConnectivityManager cm = (ConnectivityManager) settings.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// No looper run follows this tap. The network-unavailable alert is already the latest
		// dialog when the tap returns, so no request was started.
		tap(settings.get(), R.string.pref_key_update_overlays);
		assertEquals(settings.get().getString(R.string.network_unavailable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A layer cut off by a dropped connection is no layer. */
	@Test
	public void droppedConnectionGivesNoLayer() throws Exception {
		// Port 0 takes any free port, and the backlog of 1 is enough for the single connection.
		// Binding to loopback keeps the socket local to the test.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					// Reads the request once before answering, so the reply is not written before
					// the client has sent anything.
					client.getInputStream().read(new byte[8192]);
					// The header promises 1000 bytes, but the body stops after a few bytes of
					// JSON. The socket then closes, so the client sees a short body.
					client.getOutputStream().write(
							"HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n{\"features\":[\n{".getBytes("UTF-8"));
				} catch (IOException e) {
				}
			}).start();
			// A truncated body yields null rather than a partial array.
			assertNull(MainActivity.mapConfig.getJSON("http://127.0.0.1:" + server.getLocalPort() + "/ows"));
		}
	}
}
