/*
 * Robolectric tests of loop recording: segments rotate in a Buffer folder under the movie folder,
 * old segments are dropped, and saving merges the kept segments' video and KML into one dashCam
 * file. loopRecording() seeds the window length and segment count before host.start(), and
 * changeView(2) starts the loop. segment() supplies each segment's recorder output and two GPS
 * readings before the main looper is advanced by simulated time. The merge-id test calls
 * MergeVideos.mergeKML directly on two recorded files.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.util.Config;
import com.lanlelio.lanlelio_openroads.util.MergeVideos;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class DashCamTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Loop recording on: a window of recordSeconds in the given number of segments. */
	private static void loopRecording(int recordSeconds, int segments) {
		Context app = RuntimeEnvironment.getApplication();
		// The segment length is the window divided by the count: 60 s over 2 gives 30 s and 60 s
		// over 4 gives 15 s, the timings the tests below depend on.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_key_loop_recording), true)
				.putInt(app.getString(R.string.pref_key_dash_record_time), recordSeconds)
				.putInt(app.getString(R.string.pref_key_dash_segment_time), segments).commit();
	}

	/** One segment's recorder file and two fixes. */
	private static void segment(double lat) throws Exception {
		// Every segment's clip is written to this same temporary file name.
		RecordTest.recorderWrites(new File(Config.getMovieFolder(), "_lanlelio_tmp.mp4"));
		Host.accelerate(0, 0, 9);
		Host.fix(lat, -0.12, 10, 20);
		Host.accelerate(0, 1, 9);
		// The second reading is 0.001 degrees north of the first; this is how the merged KML's end
		// latitude becomes 51.541.
		Host.fix(lat + 0.001, -0.12, 10, 20);
	}

	@Test
	public void dashCamKeepsNewestSegmentsAndSavesThemMerged() throws Exception {
		host.prepare();
		loopRecording(60, 2);
		MainActivity main = host.start();
		main.changeView(2);
		for (int i = 0; i < 4; i++) {
			segment(51.50 + i * 0.01);
			// 28 s per pass, so 112 s of simulated time over the four passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
		}
		File buffer = new File(Config.getMovieFolder(), "Buffer");
		String[] kept = buffer.list();
		Arrays.sort(kept);
		// Segment 0 has been dropped; segments 1 to 3 remain, each with its KML.
		assertArrayEquals(new String[] {"iGV_1.mp4", "iGV_1.mp4.kml", "iGV_2.mp4", "iGV_2.mp4.kml",
				"iGV_3.mp4", "iGV_3.mp4.kml"}, kept);

		segment(51.54);
		main.findViewById(R.id.btnSave).performClick();
		// Waits for the save to finish before lastSaved is read.
		Host.idleUntil(() -> !main.saving);

		File merged = new File(MainActivity.lastSaved);
		assertTrue(merged.getName().matches("dashCam_\\d+\\.mp4"));
		Movie movie = MovieCreator.build(merged.getPath());
		Movie clip = MovieCreator.build(RecordTest.CLIP.getPath());
		// Three clips' worth of samples, so the merged file holds exactly three segments.
		assertEquals(3 * clip.getTracks().get(0).getSamples().size(), movie.getTracks().get(0).getSamples().size());
		KMLFile kml = new KMLFile(merged.getPath() + ".kml", false, true);
		// The start, 51.52, is the third pass's first reading (51.50 + 2 × 0.01), and the end,
		// 51.541, is the final segment's second reading (51.54 + 0.001), so the merge covers the
		// passes from the third one onward.
		assertEquals(51.52, kml.getStartPoint().latitude, 1e-6);
		assertEquals(3, kml.getRoute().size());
		assertEquals(51.541, kml.getEndPoint().latitude, 1e-6);
	}

	/** Merged KML: the second segment's placemark ids follow on from the first's. */
	@Test
	public void mergedKmlGivesEachPlacemarkItsOwnId() throws Exception {
		host.prepare().start();
		// Two recordings of the same route, each closed so that its KML is complete before the
		// merge.
		File a = Recordings.file("a.mp4", 1, 0), b = Recordings.file("b.mp4", 1, 0);
		Recordings.record(a, Recordings.route()).closeFile();
		Recordings.record(b, Recordings.route()).closeFile();
		String merged = new File(Config.getMovieFolder(), "m.mp4").getPath();
		MergeVideos.mergeKML(Arrays.asList(new File(a + ".kml"), new File(b + ".kml")), merged);
		List<String> ids = new ArrayList<String>();
		// Ids are read in document order.
		for (Element placemark : new KMLFile(merged + ".kml", false, false).getPlacemarks()) {
			ids.add(placemark.getAttribute("id"));
		}
		// The ids run from 1 to 4 with no repeat across the two inputs.
		assertEquals(Arrays.asList("1", "2", "3", "4"), ids);
	}

	/** Segments last the window over their count; leaving the view ends the loop. */
	@Test
	public void segmentLengthFollowsSettingsAndLeavingTheViewStopsTheLoop() throws Exception {
		host.prepare();
		loopRecording(60, 4);
		MainActivity main = host.start();
		main.changeView(2);
		File buffer = new File(Config.getMovieFolder(), "Buffer");
		// One millisecond before the 15 s segment boundary, the Buffer folder does not exist yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14999));
		assertFalse(buffer.exists());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		// At exactly 15 s, the first segment's KML is in Buffer.
		assertArrayEquals(new String[] {"iGV_0.mp4.kml"}, buffer.list());

		main.changeView(1);
		// Leaving the view adds one more file, and a further minute adds none, so no new segment
		// has started.
		assertEquals(2, buffer.list().length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(2, buffer.list().length);
	}
}
