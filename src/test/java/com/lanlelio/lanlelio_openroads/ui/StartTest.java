/*
 * Starts the app through Host and checks what the launch builds: the project and task layers in
 * order, the offline map's layer stack, the main map, and the main screen's camera surface, status
 * view and enabled record button. It then deletes the layers config from external storage to show
 * that a new MapConfigFile then reports no layer names.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.util.MapConfigFile;
import com.lanlelio.lanlelio_openroads.util.RSLine;
import com.lanlelio.lanlelio_openroads.util.RSPoint;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void launcherLoadsLayersAndShowsMainScreenWithOverlays() throws Exception {
		MainActivity main = host.prepare().start();

		assertEquals("Projects", MainActivity.projLayers.get(0).getTitle());
		assertEquals("Tasks", MainActivity.projLayers.get(1).getTitle());
		// the basemap's tile layer, the GPS point (placed at the first fix), then the 3 project
		// and 4 task features
		Layers layers = MainActivity.oMap.getLayerManager().getLayers();
		// Following the order above: index 0 is the tiles, 1 the GPS point, 2 to 4 the project
		// features and 5 to 8 the task features, so 2 is the first project line and 8 the last
		// task point.
		assertTrue(layers.get(0) instanceof TileRendererLayer);
		assertEquals("P-001 Riverside Road", ((RSLine) layers.get(2)).getTitle());
		assertEquals("T-104 Check signage", ((RSPoint) layers.get(8)).getTitle());
		assertNotNull(MainActivity.mMap);
		assertTrue(main.findViewById(R.id.surfaceView1).isShown());
		assertTrue(main.findViewById(R.id.statusView1).isShown());
		assertTrue(main.findViewById(R.id.imageButtonRecord).isEnabled());

		// first start, before the SD-card data is there: an empty config
		assertTrue(new File(Environment.getExternalStorageDirectory(), "RS_JSON/layers.cfg").delete());
		assertEquals(0, new MapConfigFile().getLayerNames().length);
	}
}
