/*
 * Robolectric test of the touch gestures on the camera preview: a tap sets the camera's focus area
 * and draws the focus square, a horizontal swipe switches between photo and video mode, and a
 * two-finger pinch changes the zoom within the camera's range. touch() builds a MotionEvent with
 * one pointer per x,y pair and dispatches it straight to the preview. pinch() uses touch() to put
 * a second finger down and then move it. The camera and the drawing view are read from
 * MainActivity's fields by reflection.
 */
package com.lanlelio.lanlelio_openroads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.lanlelio.lanlelio_openroads.Host;
import com.lanlelio.lanlelio_openroads.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

	private final Host host = new Host();
	private View preview;

	@After
	public void tearDown() {
		host.stop();
	}

	/** A touch with one pointer per x,y pair. */
	private void touch(int action, float... xy) {
		// Coordinates come in x,y pairs, so an odd trailing value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the index, so the second finger in pinch() keeps id 1 across
			// events.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			// Each contact is 40 px wide; this sets the focus area's width in the test below.
			coords[i].touchMajor = coords[i].touchMinor = 40;
		}
		// Times are fixed at 0 and the precision at 1; only the action, pointers and coordinates
		// vary.
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void pinch(float from, float... to) {
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		// ACTION_POINTER_DOWN with index 1 shifted in means the second pointer goes down, placed
		// `from` pixels to the right of the first.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 100 + from, 300);
		for (float spread : to) {
			// Each move gives the full gap from the first finger, not a step added to the last
			// gap.
			touch(MotionEvent.ACTION_MOVE, 100, 300, 100 + spread, 300);
		}
	}

	@Test
	public void tapFocusesSwipesChangeModeAndPinchZoomsWithinRange() throws Exception {
		MainActivity main = host.prepare().start();
		preview = main.findViewById(R.id.surfaceView1);
		Camera camera = ReflectionHelpers.getField(main, "mCamera");
		// The device's camera zooms from 0 to 30.
		Camera.Parameters params = camera.getParameters();
		params.set("zoom-supported", "true");
		params.set("max-zoom", "30");

		// The focus area is the tap's place on the preview, scaled to -1000..1000; the square is
		// drawn where the tap was.
		touch(MotionEvent.ACTION_DOWN, preview.getWidth() / 4f, preview.getHeight() / 4f);
		// A down and an up at the same place make a tap, which requests autofocus.
		touch(MotionEvent.ACTION_UP, preview.getWidth() / 4f, preview.getHeight() / 4f);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		Rect area = params.getFocusAreas().get(0).rect;
		// Scaling maps a tap at x = width / 4 to 0.25 × 2000 − 1000 = −500, and the same for y;
		// the tolerance of 5 allows for rounding.
		assertEquals(-500, area.centerX(), 5);
		assertEquals(-500, area.centerY(), 5);
		// The 40 px touch size is scaled the same way, to 40 × 2000 / width units.
		assertEquals(40 * 2000 / preview.getWidth(), area.width(), 5);
		View drawing = ReflectionHelpers.getStaticField(MainActivity.class, "drawingView");
		int[] at = new int[2], origin = new int[2];
		preview.getLocationInWindow(at);
		drawing.getLocationInWindow(origin);
		Rect square = ReflectionHelpers.getField(drawing, "touchArea");
		// The square's centre is in the drawing view's coordinates: the preview's window offset
		// minus the drawing view's offset, plus the quarter-width tap offset.
		assertEquals(at[0] - origin[0] + preview.getWidth() / 4, square.centerX(), 1);
		assertEquals(at[1] - origin[1] + preview.getHeight() / 4, square.centerY(), 1);

		// A swipe right goes to the photo mode, a swipe left back to video.
		touch(MotionEvent.ACTION_DOWN, 700, 300);
		// A 250 px drag to the right counts as a swipe.
		touch(MotionEvent.ACTION_UP, 950, 300);
		assertEquals(0, MainActivity.mode);
		assertTrue(main.findViewById(R.id.imageButtonShoot).isShown());
		touch(MotionEvent.ACTION_DOWN, 700, 300);
		touch(MotionEvent.ACTION_UP, 450, 300);
		assertEquals(1, MainActivity.mode);

		// Spreading the fingers 160 px zooms in 2 steps, over any number of moves; past either
		// end the zoom stops there.
		pinch(100, 140, 180, 220, 260);
		// The gap grows from 100 to 260 px, a change of 160 px, which gives zoom 2.
		assertEquals(2, params.getZoom());
		pinch(100, 3600);
		// A 3500 px spread would pass the maximum of 30, so the zoom stops there.
		assertEquals(30, params.getZoom());
		pinch(3000, 20);
		// Shrinking the gap from 3000 to 20 px stops the zoom at 0 rather than going below it.
		assertEquals(0, params.getZoom());
	}
}
