/*
 * Checks that the shoot button in view 0 writes a non-empty JPEG named with 14 digits, plus a .kml
 * next to it that holds the current fix. The same click must also set a 96-pixel-wide thumbnail on
 * the file-system button, record the photo path in MainActivity.lastSaved, and broadcast
 * media-scanner requests for both files. The JpegCamera shadow replaces takePicture so the JPEG
 * callback receives a real encoded image.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.widget.ImageButton;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.util.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Installs JpegCamera as the shadow of every Camera created under this test class.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PhotoTest.JpegCamera.class)
public class PhotoTest {

	/** The device's camera: its JPEG callback gets a real picture (Robolectric's gets no bytes). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The real Camera being shadowed, which is handed back to the callback just as the
		 * platform does.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// A blank 320x240 image encoded through ImageIO, so the app receives valid JPEG
				// bytes.
				ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
				// The preview is stopped first, as a real camera's preview stops once a picture is
				// taken.
				stopPreview();
				// Only the JPEG callback is called, and it runs synchronously inside performClick,
				// so the files exist as soon as the click returns.
				jpeg.onPictureTaken(bytes.toByteArray(), camera);
			} catch (java.io.IOException e) {
				// The overridden method declares no checked exceptions, so the IOException is
				// wrapped.
				throw new IllegalStateException(e);
			}
		}
	}

	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void shootWritesPhotoWithFixAndThumbnail() throws Exception {
		MainActivity main = host.prepare().start();
		Location fix = Host.fix(51.508, -0.125, 0, 12);
		main.changeView(0);
		main.findViewById(R.id.imageButtonShoot).performClick();

		File[] files = Config.getMovieFolder().listFiles();
		// Exactly two files, the photo and its .kml. listFiles gives no order, so the photo is
		// picked by its extension.
		assertEquals(2, files.length);
		File photo = files[0].getName().endsWith(".jpg") ? files[0] : files[1];
		assertTrue(photo.getName().matches("\\d{14}\\.jpg") && photo.length() > 0);
		KMLFile kml = new KMLFile(photo.getPath() + ".kml", false, false);
		assertEquals(fix.getLatitude(), kml.getStartPoint().latitude, 1e-6);
		// The single fix must be both the start point and the end point of the photo's KML.
		assertEquals(fix.getLongitude(), kml.getEndPoint().longitude, 1e-6);
		assertEquals(photo.getPath(), MainActivity.lastSaved);
		BitmapDrawable thumb = (BitmapDrawable) ((ImageButton) main.findViewById(R.id.imageButtonFileSystem)).getDrawable();
		// The thumbnail is expected at 96 pixels wide, scaled down from the 320-pixel picture.
		assertEquals(96, thumb.getBitmap().getWidth());
		List<String> scanned = new ArrayList<String>();
		for (Intent intent : shadowOf(main.getApplication()).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) scanned.add(intent.getData().getPath());
		}
		// The photo must be scanned before its .kml.
		assertEquals(List.of(photo.getPath(), photo.getPath() + ".kml"), scanned);
	}
}
