/*
 * Trims a recording on the playback screen and checks both the cut MP4 and its KML. The test
 * writes the sample clip with five fixes half a second apart, opens it with PlaybackTest.play and
 * hands the screen's VideoView a prepared player of 2000 ms, so the trim bar knows the length. It
 * moves the range bar's thumbs, names the clip, waits for the trimming dialog to close, then reads
 * the output with mp4parser and KMLFile. The cut video runs from sync sample to sync sample, while
 * the KML keeps only fixes inside the chosen seconds.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.edmodo.rangebar.RangeBar;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class TrimTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void cutsVideoAndKmlBetweenTheThumbs() throws Exception {
		MainActivity main = host.prepare().start();
		// A fix every half second over the 2-s clip; the last one, past the cut, is the fastest and highest.
		Location[] fixes = {Recordings.fix(0, 14.6000, 121, 3, 100), Recordings.fix(500, 14.6005, 121, 4, 101),
				Recordings.fix(1000, 14.6010, 121, 6, 104), Recordings.fix(1500, 14.6015, 121, 5, 103),
				Recordings.fix(2000, 14.6020, 121, 20, 130)};
		File video = Recordings.clip("iGV_1.mp4");
		Recordings.record(video, fixes).closeFile();
		PlaybackActivity playback = PlaybackTest.play(main, video);
		Host.idle();
		// The screen gets its duration from the prepared player; 2000 ms makes the bar span
		// 0:00:00 to 0:00:02.
		prepared((VideoView) playback.findViewById(R.id.videoView1), video, 2000);

		playback.onTrimClick(null);
		RangeBar bar = (RangeBar) playback.findViewById(R.id.rangeBarTrim);
		assertTrue(bar.isShown());
		assertEquals("0:00:02", text(playback, R.id.txtEnd));
		// With one tick a second, moving the left thumb to index 1 shows a start of 0:00:01.
		bar.setThumbIndices(1, bar.getRightIndex()); // the right thumb is at the end
		assertEquals("0:00:01", text(playback, R.id.txtStart));
		assertEquals("0:00:02", text(playback, R.id.txtEnd));
		bar.setThumbIndices(0, 1); // one tick a second
		assertEquals("0:00:00", text(playback, R.id.txtStart));
		assertEquals("0:00:01", text(playback, R.id.txtEnd));

		playback.onBtnTrimClick(null);
		AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(naming).getView();
		// Typed one character at a time so the field's input handling runs on each: the space
		// becomes "_" and "-" is dropped, giving "my_clip1".
		for (char typed : "my clip-1".toCharArray()) {
			name.append(String.valueOf(typed));
		}
		assertEquals("my_clip1", name.getText().toString());
		naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Dialog trimming = ShadowDialog.getLatestDialog();
		// Polls every 10 ms, idling the main looper, until the trimming dialog closes, and fails
		// after 20 s.
		for (long end = System.currentTimeMillis() + 20000; trimming.isShowing(); Thread.sleep(10)) {
			assertTrue("trim timed out", System.currentTimeMillis() < end);
			Host.idle();
		}

		// Cut at the sync samples (every 0.5 s) around 0 and 1 s: from 0 to 1.5 s of the 10 frames/s clip.
		File cut = new File(video.getParent(), "my_clip1.mp4");
		Track track = MovieCreator.build(cut.getPath()).getTracks().get(0);
		// 0 to 1.5 s at 10 frames a second is 15 samples.
		assertEquals(15, track.getSamples().size());
		// The KML keeps the placemarks of seconds 0 and 1: the first opens it, the end is new.
		KMLFile kml = new KMLFile(cut + ".kml", false, true);
		List<String> ids = new ArrayList<String>();
		for (Element placemark : kml.getPlacemarks()) {
			ids.add(placemark.getAttribute("id"));
		}
		assertEquals(List.of("1", "1"), ids);
		// The start point is fixes[1], the route fixes[2] and fixes[3], and the end point
		// fixes[3].
		PlaybackTest.assertPoints(List.of(kml.getStartPoint()), fixes[1]);
		PlaybackTest.assertPoints(kml.getRoute(), fixes[2], fixes[3]);
		PlaybackTest.assertPoints(List.of(kml.getEndPoint()), fixes[3]);
		KMLFile.Statistics end = KMLFile.getStats(cut + ".kml");
		// Elapsed time is 1 s and distance is the two legs from fixes[1] to fixes[3]; the top
		// speed of 6 and elevation of 104 come from fixes[2], so the 20 m/s, 130 m fix past the
		// cut is left out.
		assertEquals(1.0, end.elapsedTime, 0);
		assertEquals(fixes[1].distanceTo(fixes[2]) + fixes[2].distanceTo(fixes[3]), end.elapsedDistance, 1e-3);
		assertEquals(6, end.maxSpeed, 0);
		assertEquals(104, end.maxElevation, 0);
	}

	/** The device's player has the video ready: its duration goes to the screen's prepared listener. */
	private static void prepared(VideoView view, File video, int duration) throws Exception {
		// Registers the duration for this path so the shadow player can prepare the video with it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
				new ShadowMediaPlayer.MediaInfo(duration, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(video.getPath());
		player.prepare();
		// The listener the screen gave the VideoView is called directly with that prepared player.
		shadowOf(view).getOnPreparedListener().onPrepared(player);
	}

	private static String text(PlaybackActivity playback, int id) {
		return ((TextView) playback.findViewById(id)).getText().toString();
	}
}
