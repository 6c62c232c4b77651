/*
 * These tests cover PlaybackActivity opened from the file list for a recorded clip. On the Google
 * map it must draw the route line, the linear bookmark line and the markers, then move the
 * position marker and the graph's position series as the video seeks. With the offline map type it
 * must draw the same shapes on mapsforge layers and close the map file when destroyed. With a
 * one-fix recording the graph must stay hidden. The static helpers recording, tap and play build
 * the clip and its KML, register it with MediaRows, click the list row and build the activity from
 * the intent the list started.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.LineGraphView;
import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.util.RSLine;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private final Host host = new Host();
	/**
	 * The tests index route[0] to route[2], so the route must hold at least three fixes.
	 */
	private final Location[] route = Recordings.route();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void playsWithRouteAndBookmarksTheMarkerAndGraphFollowingTheVideo() throws Exception {
		MainActivity main = host.prepare().start();
		File recorded = recording(route);
		// Created, started and resumed but not yet visible, so the map is not laid out and the
		// video must not have started.
		ActivityController<PlaybackActivity> opening = tap(main, recorded).create().start().resume();
		PlaybackActivity playback = opening.get();
		VideoView video = (VideoView) playback.findViewById(R.id.videoView1);
		assertNotEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		ViewerTest.credentials(main);
		playback.onClickShare(null); // before the map's camera callback
		// The share intent carries the KML path, which is the video path plus ".kml".
		assertEquals(recorded + ".kml", shadowOf(playback).getNextStartedActivity()
				.getStringExtra(PlaybackActivity.KML_FILE_PATH));

		// Making the activity visible attaches its window, so the map can lay out and its camera
		// callback can run.
		opening.visible();
		Host.idle(); // the map lays out and frames the route, then the video starts
		GoogleMap map = ((SupportMapFragment) playback.getSupportFragmentManager()
				.findFragmentById(R.id.mapviewPlayback)).getMap();
		// LatLngBounds takes the south-west corner then the north-east corner, so route[0] must
		// lie south-west of route[2].
		LatLngBounds framed = new LatLngBounds(latLng(route[0]), latLng(route[2]));
		assertTrue(framed.contains(map.getCameraPosition().target));
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		List<Polyline> lines = map.getPolylines();
		// Two polylines are expected: the route built from the KML placemarks, which omits
		// route[0], and the linear bookmark from route[0] to route[1].
		assertEquals(2, lines.size());
		assertPoints(lines.get(0).getPoints(), route[1], route[2]); // the route's placemarks
		assertPoints(lines.get(1).getPoints(), route[0], route[1]); // the linear bookmark
		// An opaque ARGB colour for the bookmark line.
		assertEquals(0xff09fcff, lines.get(1).getColor());
		List<Marker> markers = map.getMarkers();
		assertEquals(4, markers.size());
		// Markers are expected in the order start, end, moving position, bookmark, so index 2 is
		// the marker that follows the video.
		Marker current = markers.get(2);
		assertPoints(Arrays.asList(markers.get(0).getPosition(), markers.get(1).getPosition(),
				markers.get(3).getPosition()), route[0], route[2], route[1]); // start, end, bookmark

		// A null view is passed, so the handler must not read its argument.
		playback.onGraphClick(null);
		ViewGroup graph = (ViewGroup) playback.findViewById(R.id.graphPlayback);
		assertTrue(graph.isShown());
		assertTrue(graph.getChildAt(0) instanceof LineGraphView);
		// Seeking to 1 s and then 2 s must put the marker on route[1] and then route[2]. Both
		// points of positionSeries share x equal to the second, which draws a vertical line at the
		// playback time.
		for (int second = 1; second <= 2; second++) {
			video.seekTo(second * 1000);
			// One second of looper time lets the playback updater run after the seek.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertPoints(Arrays.asList(current.getPosition()), route[second]);
			List<GraphViewDataInterface> line = ReflectionHelpers.getField(
					ReflectionHelpers.getField(playback, "positionSeries"), "values");
			assertEquals(second, line.get(0).getX(), 0);
			assertEquals(second, line.get(1).getX(), 0);
		}
		// After a pause and resume the graph must still have one child, not a second copy.
		opening.pause().resume();
		Host.idle(); // the map is drawn again
		assertEquals(1, graph.getChildCount());
	}

	@Test
	public void offlineMapTypeDrawsRouteAndMarkersOnTheOfflineMap() throws Exception {
		MainActivity main = host.prepare().start();
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.pref_key_map_type), "0").commit();
		// setup runs the whole lifecycle from create through visible.
		ActivityController<PlaybackActivity> opened = tap(main, recording(route)).setup();
		PlaybackActivity playback = opened.get();
		// The extra pause and resume must not add the route a second time, which the count below
		// checks.
		opened.pause().resume();
		Host.idle();

		MapView offline = (MapView) playback.findViewById(R.id.offlineMapViewPlayback);
		assertEquals(View.VISIBLE, offline.getVisibility());
		List<LatLong> routeLine = null;
		List<LatLong> markers = new ArrayList<LatLong>();
		Bitmap pin = null;
		int lines = 0;
		for (Layer layer : offline.getLayerManager().getLayers()) {
			if (layer instanceof RSLine) lines++;
		}
		assertEquals(1, lines); // the route once, however often the screen resumed
		for (Layer layer : offline.getLayerManager().getLayers()) {
			if (layer instanceof RSLine) {
				routeLine = ((RSLine) layer).getLatLongs();
			} else if (layer instanceof org.mapsforge.map.layer.overlay.Marker) {
				org.mapsforge.map.layer.overlay.Marker marker = (org.mapsforge.map.layer.overlay.Marker) layer;
				markers.add(marker.getLatLong());
				pin = AndroidGraphicFactory.getBitmap(marker.getBitmap());
				// The loop stops at the third marker, so pin holds the bookmark's bitmap and not
				// that of the position marker that comes after it.
				if (markers.size() == 3) break; // the bookmark's
			}
		}
		assertEquals(Arrays.asList(latLong(route[1]), latLong(route[2])), routeLine);
		// end, start, the point bookmark in its slot's turquoise pin, then the position marker at the start
		assertEquals(Arrays.asList(latLong(route[2]), latLong(route[0]), latLong(route[1])), markers);
		// Only the centre pixels are compared, to tell which pin colour is used without comparing
		// whole bitmaps.
		Bitmap turquoise = BitmapFactory.decodeResource(playback.getResources(), R.drawable.turquise_pin);
		assertEquals(turquoise.getPixel(turquoise.getWidth() / 2, turquoise.getHeight() / 2),
				pin.getPixel(pin.getWidth() / 2, pin.getHeight() / 2));

		((VideoView) playback.findViewById(R.id.videoView1)).seekTo(1000);
		// Looper time lets the offline position marker follow the seek to route[1].
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(latLong(route[1]), ((org.mapsforge.map.layer.overlay.Marker) ReflectionHelpers
				.getField(playback, "posLayer")).getLatLong());

		// The map data store is read through reflection before destroy, so its file can be checked
		// afterwards.
		Object mapFile = ReflectionHelpers.getField(ReflectionHelpers.getField(playback, "tileRendererLayer"), "mapDataStore");
		opened.pause().stop().destroy();
		// Destroying the activity must close the channel of the map file.
		assertFalse(((RandomAccessFile) ReflectionHelpers.getField(mapFile, "inputFile")).getChannel().isOpen());
	}

	@Test
	public void graphButtonHidesWhenTheRecordingHasNoAltitude() throws Exception {
		MainActivity main = host.prepare().start();
		// A recording with one fix gets no bookmarks, because of the length check in recording.
		PlaybackActivity playback = play(main, recording(route[0]));
		Host.idle();

		assertEquals(View.GONE, playback.findViewById(R.id.btnGraph).getVisibility());
		assertEquals(0, ((ViewGroup) playback.findViewById(R.id.graphPlayback)).getChildCount());
	}

	/** The clip as a recording whose KML holds the fixes, a point bookmark at the second and a linear one. */
	static File recording(Location... fixes) throws Exception {
		File video = Recordings.clip("iGV_1.mp4");
		KMLFile kml = Recordings.record(video, fixes);
		// Bookmarks need two fixes: a point bookmark at fixes[1] and a linear one from fixes[0] to
		// fixes[1].
		if (fixes.length > 1) {
			kml.addStaticBookmark(fixes[1], 1);
			kml.addLinearBookmark(new ArrayList<Location>(Arrays.asList(fixes[0], fixes[1])), 2);
		}
		// The KML is closed so it is complete on disk before playback reads it.
		kml.closeFile();
		return video;
	}

	/** The video in the media store, tapped in the file list: the screen it opens. */
	static ActivityController<PlaybackActivity> tap(MainActivity main, File video) {
		// Each call registers a new provider holding only this video, so row 0 of the list is this
		// clip.
		MediaRows.register().add(Video.Media.EXTERNAL_CONTENT_URI, video);
		FileListActivity list = FileListTest.open(main);
		ListView rows = list.getListView();
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// The list only records the intent it started, so the playback activity is built from that
		// intent here.
		return Robolectric.buildActivity(PlaybackActivity.class, shadowOf(list).getNextStartedActivity());
	}

	static PlaybackActivity play(MainActivity main, File video) {
		return tap(main, video).setup().get();
	}

	static LatLng latLng(Location fix) {
		return new LatLng(fix.getLatitude(), fix.getLongitude());
	}

	/**
	 * Converts a fix to a mapsforge LatLong; latLng above converts to the Google Maps type.
	 */
	private static LatLong latLong(Location fix) {
		return new LatLong(fix.getLatitude(), fix.getLongitude());
	}

	/**
	 * Compares the points in order within 1e-6 degrees, after checking that the counts match.
	 */
	static void assertPoints(List<LatLng> points, Location... fixes) {
		assertEquals(fixes.length, points.size());
		for (int i = 0; i < fixes.length; i++) {
			assertEquals(fixes[i].getLatitude(), points.get(i).latitude, 1e-6);
			assertEquals(fixes[i].getLongitude(), points.get(i).longitude, 1e-6);
		}
	}
}
