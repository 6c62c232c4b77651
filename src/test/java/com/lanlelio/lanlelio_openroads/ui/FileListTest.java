/*
 * Robolectric tests of the recordings list opened from the main screen: which files it shows and
 * in what order, the details, colours and summary it shows for them, and what its long-press Open
 * and Delete do. Files are made by Recordings and photo() with set sizes and modification times
 * and registered with MediaRows. open() then clicks the file-system button, builds
 * FileListActivity from the resulting intent and runs its loader inline. assertRow() renders a row
 * through the list's adapter and checks it, and longPress() calls the long-click listener directly
 * and returns the dialog it shows.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.util.Config;
import com.lanlelio.lanlelio_openroads.util.Formats;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {

	/**
	 * One day in milliseconds, as a long so that Recordings.T0 + n * DAY stays long.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void listsRecordingsNewestFirstAndDeletes() throws Exception {
		MainActivity main = host.prepare().start();
		MediaRows media = MediaRows.register();
		// 1 << 20 bytes is 1.00 MB, and the 1 << 19 below is 0.50 MB; these are the figures in the
		// row details and the summary.
		File uploaded = Recordings.file("iGV_1.mp4", 1 << 20, Recordings.T0);
		Recordings.record(uploaded, Recordings.route()).closeFile();
		// This recording gets a KML id, and its row is expected in green.
		KMLFile.setID(uploaded + ".kml", "42");
		File photo = photo("2.jpg", Recordings.T0 + DAY);
		File incomplete = Recordings.file("iGV_3.mp4", 1 << 19, Recordings.T0 + 2 * DAY);
		Recordings.record(incomplete, Recordings.route()).closeFile();
		// This one has a title but no id, and its row is expected in red.
		KMLFile.setTitleAndDesc(incomplete + ".kml", "Survey", null);
		// A loop segment inside Buffer: it is registered with the media rows but never listed.
		File segment = Recordings.file("Buffer/iGV_4.mp4", 100, Recordings.T0 + 3 * DAY);
		Recordings.record(segment, Recordings.route()).closeFile();
		// No KML is written for this video, and it is not listed either.
		File noKml = Recordings.file("iGV_5.mp4", 100, Recordings.T0 + 3 * DAY);
		// A KML with no video beside it; opening the list deletes it, as asserted below.
		File orphan = Recordings.file("iGV_0.mp4.kml", 10, Recordings.T0);
		for (File video : new File[] {uploaded, incomplete, segment, noKml}) {
			media.add(Video.Media.EXTERNAL_CONTENT_URI, video);
		}
		media.add(Images.Media.EXTERNAL_CONTENT_URI, photo);

		FileListActivity list = open(main);
		ListView rows = list.getListView();

		// Three rows, newest first: incomplete (T0 + 2 days), photo (T0 + 1 day), uploaded (T0).
		// The two files dated T0 + 3 days are left out, not sorted lower.
		assertEquals(3, rows.getCount());
		assertRow(rows, 0, incomplete, " dur 00:02  0.50 MB",
				"Max Speed:36.00km/h  Max Alt:120.00m  Dist:0.22km", R.color.listitem_video_red);
		assertRow(rows, 1, photo, "  0.00 MB", "Altitude: 50.00m", R.color.listitem_video_grey);
		assertRow(rows, 2, uploaded, " dur 00:02  1.00 MB",
				"Max Speed:36.00km/h  Max Alt:120.00m  Dist:0.22km", R.color.listitem_video_green);
		// 1.00 MB + 0.50 MB + a photo that rounds to 0.00 MB gives 1.50.
		assertEquals("3 files - size 1.50 (MB)", summary(list));
		assertFalse(orphan.exists());

		// Long press, Delete: the video's KML and media row go, the summary follows.
		AlertDialog dialog = longPress(rows, 0);
		// Open is at index 0 and Delete is at index 1.
		assertArrayEquals(new CharSequence[] {"Open", "Delete"}, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		assertFalse(new File(incomplete + ".kml").exists());
		assertEquals(0, list.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, null,
				"_data=?", new String[] {incomplete.getPath()}, null).getCount());
		// Deleting the 0.50 MB row leaves 2 files and 1.00 MB.
		assertEquals("2 files - size 1.00 (MB)", summary(list));
		// A photo's file goes too.
		shadowOf(longPress(rows, 0)).clickOnItem(1);
		// The photo is row 0 now that the deleted row is gone.
		assertFalse(photo.exists());
		assertFalse(new File(photo + ".kml").exists());
		// The list shrinks to the uploaded video alone.
		assertEquals(1, rows.getCount());
		assertEquals("1 files - size 1.00 (MB)", summary(list));

		// Long press, Open: plays the video.
		shadowOf(longPress(rows, 0)).clickOnItem(0);
		// Open starts PlaybackActivity with the file's Uri under VIDEO_URI.
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(Uri.fromFile(uploaded), play.getParcelableExtra(FileListActivity.VIDEO_URI));
	}

	@Test
	public void hourLongRecordingShowsHoursAndImperialUnits() throws Exception {
		MainActivity main = host.prepare().start();
		// Imperial units change speed, altitude and distance to mph, ft and mi.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.pref_key_speed_units), "Imperial").commit();
		File video = Recordings.file("iGV_1.mp4", 100, Recordings.T0);
		// 1 h 1 min 40 s, about a mile north at 100 mph, 100 ft up
		Recordings.record(video, Recordings.fix(0, 0, 0, 0, 0),
				Recordings.fix(3700000, 0.01455, 0, 44.704f, 30.48)).closeFile();
		MediaRows.register().add(Video.Media.EXTERNAL_CONTENT_URI, video);

		// A duration of an hour or more adds an hours field, as in 01:01:40; with no id and no
		// title, the row is grey like the photo row.
		assertRow(open(main).getListView(), 0, video, " dur 01:01:40  0.00 MB",
				"Max Speed:100.00mph  Max Alt:100.00ft  Dist:1.00mi", R.color.listitem_video_grey);
	}

	/** The file-system button, then the list loaded (its loader run on the calling thread). */
	static FileListActivity open(MainActivity main) {
		// AsyncTasks run on the calling thread, so the list has loaded by the time setup()
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		main.onClickFileSystem(null);
		FileListActivity list = Robolectric.buildActivity(FileListActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		Host.idle();
		return list;
	}

	/** A photo as the camera saves it, with its one-fix KML. */
	static File photo(String name, long modified) throws Exception {
		File photo = new File(Config.getMovieFolder(), name);
		photo.getParentFile().mkdirs();
		// An 8×6 JPEG, small enough that its size shows as 0.00 MB.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// The time is set after the file is written, because writing it would update the
		// modification time.
		photo.setLastModified(modified);
		Recordings.record(photo, Recordings.fix(0, 14.5, 121.1, 0, 50)).closeFile();
		return photo;
	}

	private static void assertRow(ListView rows, int position, File file, String details, String stats,
			int colour) {
		// A null convertView makes the adapter build a new row, so its output is checked and not a
		// reused view.
		View row = rows.getAdapter().getView(position, null, rows);
		TextView detailsView = (TextView) row.findViewById(R.id.txtVideoFileDetails);
		assertEquals(file.getName(), ((TextView) row.findViewById(R.id.txtVideoName)).getText().toString());
		// The expected time is formatted with the same Formats.FILE_TIME pattern, followed by the
		// given suffix.
		assertEquals(Formats.FILE_TIME.format(new Date(file.lastModified())) + details,
				detailsView.getText().toString());
		assertEquals(stats, ((TextView) row.findViewById(R.id.txtVideoFileStats)).getText().toString());
		// The colour resource is resolved through the list's resources and compared with the
		// details text colour.
		assertEquals(rows.getResources().getColor(colour), detailsView.getCurrentTextColor());
	}

	private static AlertDialog longPress(ListView rows, int position) {
		View row = rows.getAdapter().getView(position, null, rows);
		// The listener must return true, meaning it handled the long press.
		assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, row, position, position));
		// Returns the dialog that this press showed, since it is the latest one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String summary(FileListActivity list) {
		return ((TextView) list.findViewById(R.id.textViewSummary)).getText().toString();
	}
}
