/*
 * Uploads a recorded clip through the playback screen's Share and the share screen's Upload,
 * against the stub server that Host holds, then checks the server's journal and the KML's upload
 * status. setUp starts the app, copies the sample MP4 into the movie folder and writes a closed
 * three-fix KML beside it, whose path kml keeps. share() builds the playback screen with the
 * video's URI as the file list would and returns the intent Share started; upload() hands that
 * intent to the share screen, fills title and description and taps Upload. Tests wait for the
 * Upload button to be enabled again before they check the result.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.io.KMLFile.Statistics.UploadStatus;
import com.lanlelio.stubs.LanleLioServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {

	private final Host host = new Host();
	private MainActivity main;
	private File video;
	private String kml;

	@Before
	public void setUp() throws Exception {
		// prepare() returns the Host, whose start() returns the main activity used here for
		// preferences and strings.
		main = host.prepare().start();
		video = Recordings.clip("iGV_1.mp4");
		// Closed so the KML is complete on disk before the share screen reads it.
		Recordings.record(video, Recordings.route()).closeFile();
		// The same path record() wrote: the media's path with ".kml" appended.
		kml = video + ".kml";
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void credentials(String password) {
		// Committed at once, so the share screen reads these values when it starts.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.pref_key_lanlelio_userid), Host.USER)
				.putString(main.getString(R.string.pref_key_lanlelio_password), password).commit();
	}

	/** Plays the recording, as the file list starts it, and taps Share; returns what Share started. */
	private Intent share() {
		PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class,
				new Intent(main, PlaybackActivity.class).putExtra(FileListActivity.VIDEO_URI, Uri.fromFile(video)))
				.setup().get();
		// Idled so the playback screen has finished starting before Share is tapped.
		Host.idle();
		playback.onClickShare(null);
		// null when Share started nothing, as with no stored credentials.
		return shadowOf(playback).getNextStartedActivity();
	}

	/** The share screen with the given title, Upload tapped. */
	private ActivityController<ShareFileActivity> upload(String title) {
		// setup() takes the screen through create, start and resume before its fields are filled.
		ActivityController<ShareFileActivity> screen = Robolectric.buildActivity(ShareFileActivity.class, share()).setup();
		((EditText) screen.get().findViewById(R.id.editTextTitle)).setText(title);
		((EditText) screen.get().findViewById(R.id.editTextDescription)).setText("Potholes");
		// The tap only starts the upload; callers wait on the button for its end.
		screen.get().findViewById(R.id.imageButtonUpload).performClick();
		return screen;
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void uploadsVideoAddsItToJournalAndMarksKmlUploaded() throws Exception {
		credentials(Host.PASSWORD);
		ActivityController<ShareFileActivity> screen = upload("Riverside survey");
		// The button is enabled again when the upload ends, so the wait stops there.
		Host.idleUntil(() -> screen.get().findViewById(R.id.imageButtonUpload).isEnabled());

		assertEquals(main.getString(R.string.result_upload_successful), alert());
		LanleLioServer.JournalEntry entry = host.server.getJournal().get(0);
		// The server holds exactly the local file's bytes under the journal entry's video id.
		assertArrayEquals(Files.readAllBytes(video.toPath()), host.server.getUpload(entry.videoID));
		assertEquals(Host.USER, entry.username);
		assertEquals("iGV_1.mp4.kml", entry.KMLfilename);
		assertTrue(entry.KML.contains("<name>Video end</name>"));
		// The journal summary joins title and description with " - ".
		assertEquals("Riverside survey - Potholes", entry.summary);
		assertEquals(UploadStatus.UPLOADED, KMLFile.getStats(kml).uploadStatus);

		// After the screen is torn down, the title and description are read back from the KML and
		// the status is still UPLOADED.
		screen.pause().stop().destroy();
		StringBuilder title = new StringBuilder(), description = new StringBuilder();
		KMLFile.getTitleAndDesc(kml, title, description);
		assertEquals("Riverside survey", title.toString());
		assertEquals("Potholes", description.toString());
		assertEquals(UploadStatus.UPLOADED, KMLFile.getStats(kml).uploadStatus);
	}

	@Test
	public void noCredentialsFailureAndCancelAnswerAsTheCodeSays() throws Exception {
		// With no credentials, Share starts nothing and shows an error alert instead.
		assertNull(share());
		assertEquals(main.getString(R.string.error_no_credentials), alert());

		// The server refuses a wrong password with -1.
		credentials("wrong");
		ActivityController<ShareFileActivity> failed = upload("Survey");
		Host.idleUntil(() -> failed.get().findViewById(R.id.imageButtonUpload).isEnabled());
		// The failure alert is the failed-upload text followed by the server's code.
		assertEquals(main.getString(R.string.result_upload_failed) + ": Upload error: -1", alert());

		// Cancel pressed while the file is being sent: the upload stops before its data.
		credentials(Host.PASSWORD);
		// The override stores the AsyncTask's runnable instead of running it, so the test starts
		// the upload on its own thread at a chosen moment.
		Runnable[] task = new Runnable[1];
		ShadowPausedAsyncTask.overrideExecutor(r -> task[0] = r);
		ActivityController<ShareFileActivity> cancelled = upload("Survey");
		// The latest dialog is the upload's progress dialog, and its bar is the lock the test
		// holds.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		ProgressBar bar = (ProgressBar) progress.findViewById(android.R.id.progress);
		Thread sending = new Thread(task[0]);
		// While this block holds the bar's lock the upload thread blocks on it; the wait checks
		// both BLOCKED and setMax in its stack, so a block elsewhere does not end it early.
		synchronized (bar) {
			// The task stops at its first progress update (setMax) until Cancel has been pressed.
			sending.start();
			Host.idleUntil(() -> sending.getState() == Thread.State.BLOCKED
					&& Arrays.toString(sending.getStackTrace()).contains("ProgressDialog.setMax"));
			// Cancel is pressed while the upload is held; leaving the block lets the thread go on
			// and see it.
			progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Host.idle();
		}
		Host.idleUntil(() -> cancelled.get().findViewById(R.id.imageButtonUpload).isEnabled());
		assertEquals(main.getString(R.string.result_upload_cancelled), alert());
		// Nothing reached the journal and the KML's status stays NEVER.
		assertTrue(host.server.getJournal().isEmpty());
		assertEquals(UploadStatus.NEVER, KMLFile.getStats(kml).uploadStatus);

		// Not commercial (no service URL): nothing is sent, and the button and screen are given back.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.pref_key_commercial_url), "").commit();
		// With an empty service URL the tap sends nothing: the button is enabled, the
		// keep-screen-on flag is clear and the journal is still empty.
		ShareFileActivity notCommercial = upload("Survey").get();
		assertTrue(notCommercial.findViewById(R.id.imageButtonUpload).isEnabled());
		assertEquals(0, notCommercial.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertTrue(host.server.getJournal().isEmpty());
	}
}
