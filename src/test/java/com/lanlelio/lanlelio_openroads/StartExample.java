package com.lanlelio.lanlelio_openroads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.ui.MainActivity;
import com.lanlelio.lanlelio_openroads.util.RSLine;
import com.lanlelio.lanlelio_openroads.util.RSPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher as a device would (see Host), then prints what the
 * main screen shows. Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Host host = new Host().prepare();
		System.out.println("Web-service stand-in at " + host.server.getHost());
		MainActivity main = host.start();
		System.out.println("Screen: " + main.getClass().getSimpleName());
		System.out.println("Visible controls:");
		print(main.getWindow().getDecorView(), main);
		System.out.println("Online map: type " + MainActivity.mMap.getMapType() + ", camera "
				+ MainActivity.mMap.getCameraPosition().target.latitude + ","
				+ MainActivity.mMap.getCameraPosition().target.longitude);
		System.out.println("Offline map layers:");
		for (Layer layer : MainActivity.oMap.getLayerManager().getLayers()) {
			// Line and point overlays print by their title, and any other layer prints by its
			// class name.
			String title = layer instanceof RSLine ? "line " + ((RSLine) layer).getTitle()
					: layer instanceof RSPoint ? "point " + ((RSPoint) layer).getTitle()
					: layer.getClass().getSimpleName();
			System.out.println("  " + title + (layer.isVisible() ? "" : " (hidden)"));
		}
		host.stop();
	}

	private static void print(View view, MainActivity main) {
		// Returning here skips the whole subtree, since a view that is not shown hides its
		// children too.
		if (!view.isShown()) {
			return;
		}
		// Ids above zero whose top byte is 0x7f are the app's own resource ids, so framework views
		// and views with no id print nothing, though their children are still walked.
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
					: view.getContentDescription() != null ? " [" + view.getContentDescription() + "]" : "";
			System.out.println("  " + main.getResources().getResourceEntryName(view.getId()) + " ("
					+ view.getClass().getSimpleName() + ")" + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), main);
			}
		}
	}
}
