/*
 * A Robolectric test of opening a photo from the file list in the viewer. The photo is registered
 * with the media store and tapped in the list. The intent that tap starts is then used to build
 * ViewerActivity by hand. The test checks the KML path offered for sharing, the decoded picture,
 * and that both map markers and the camera target sit on the photo's recorded fix.
 * ShadowFileImageDecoder is installed for the picture decoding.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class ViewerTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Stores the test account in the default preferences. The test calls it after the viewer has
	 * opened and before Share is used.
	 */
	static void credentials(MainActivity main) {
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.pref_key_lanlelio_userid), Host.USER)
				.putString(main.getString(R.string.pref_key_lanlelio_password), Host.PASSWORD).commit();
	}

	@Test
	public void tappedPhotoShowsWithItsStartAndEndOnTheMap() throws Exception {
		MainActivity main = host.prepare().start();
		File photo = FileListTest.photo("1.jpg", Recordings.T0);
		MediaRows.register().add(Images.Media.EXTERNAL_CONTENT_URI, photo);
		FileListActivity list = FileListTest.open(main);
		ListView rows = list.getListView();
		// The row view is built first, so the click goes to a real row at position 0.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Intent tapped = shadowOf(list).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), tapped.getComponent().getClassName());

		// The captured intent is replayed, so the viewer receives the same extras the list sent.
		ActivityController<ViewerActivity> opening = Robolectric.buildActivity(ViewerActivity.class, tapped)
				.create().start().resume();
		ViewerActivity viewer = opening.get();
		credentials(main);
		// Share is used before the activity is visible and before the looper runs, so the map's
		// camera callback has not fired yet. The KML path is the photo's path plus ".kml".
		viewer.onClickShare(null); // before the map's camera callback
		assertEquals(photo + ".kml", shadowOf(viewer).getNextStartedActivity()
				.getStringExtra(ViewerActivity.KML_FILE_PATH));
		opening.visible();
		Host.idle();

		ImageView picture = (ImageView) viewer.findViewById(R.id.imageViewer);
		// A bitmap of width 8 shows the picture was decoded and set on the view.
		assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		GoogleMap map = ((SupportMapFragment) viewer.getSupportFragmentManager()
				.findFragmentById(R.id.mapviewPlayback)).getMap();
		List<LatLng> ends = new ArrayList<LatLng>();
		ends.add(map.getMarkers().get(0).getPosition());
		ends.add(map.getMarkers().get(1).getPosition());
		ends.add(map.getCameraPosition().target);
		Location fix = Recordings.fix(0, 14.5, 121.1, 0, 50); // where the photo was taken
		// A single photo gives one point, so both markers and the camera target should all equal
		// that one fix.
		PlaybackTest.assertPoints(ends, fix, fix, fix);
	}
}
