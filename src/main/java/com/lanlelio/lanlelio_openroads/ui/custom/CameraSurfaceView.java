/*
 * Turns touches on a camera preview into actions on the main activity. A horizontal swipe of more
 * than 200 px switches the view mode, a shorter tap asks for focus on the touched area, and a
 * two-finger pinch changes the zoom in steps. State set when a finger goes down (mode, x, y,
 * touchRect, oldDist) is read by later events of the same gesture. Before Ice Cream Sandwich every
 * event is consumed and ignored.
 */
package com.lanlelio.lanlelio_openroads.ui.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.lanlelio.lanlelio_openroads.R;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraSurfaceView extends SurfaceView {
	private Rect touchRect;

	// Touch modes
	private static final int NONE = 0;
	private static final int FOCUS = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;
	
	// Remember some things for zooming
	private float oldDist = 1.0f;
	
	
	/**
	 * Position of the last single-finger press, kept so the release can measure the sideways
	 * travel.
	 */
	float y = 0f;
	float x = 0f;
	
	public CameraSurfaceView(Context context) {
		super(context);
	}
	
	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public boolean onTouchEvent(MotionEvent event) {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			List<String> devices = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.camera_lock_device_list)));
			// While recording, only device models in the resource list get touches; for the others
			// returning false leaves the event unconsumed.
			if(MainActivity.isRecording && !devices.contains(android.os.Build.MODEL)){
				return false;
			} else {
				switch (event.getAction()  & MotionEvent.ACTION_MASK)
				{
				case MotionEvent.ACTION_DOWN:
					x = event.getX();
					y = event.getY();
					float touchMajor = event.getTouchMajor();
					float touchMinor = event.getTouchMinor();
					// Focus area centred on the touch, touchMajor wide and touchMinor tall: a
					// press at (300, 200) with 40 and 20 gives (280, 190) to (320, 210).
					touchRect = new Rect((int)(x - touchMajor / 2), (int)(y - touchMinor / 2), (int)(x + touchMajor / 2), (int)(y + touchMinor / 2));
					mode = FOCUS;
					break;
				case MotionEvent.ACTION_UP:
					if (mode == FOCUS) {
							// A finger moving left more than 200 px (from 500 to 250, say) picks
							// the next mode, and one moving right picks the previous. While
							// recording a swipe does nothing, not even a focus.
							if (x - event.getX() > 200) {
								if (!MainActivity.isRecording)
									((MainActivity)MainActivity.Context).changeView(MainActivity.mode + 1);
		
							} else if (event.getX() - x > 200) {
								if (!MainActivity.isRecording)
									((MainActivity)MainActivity.Context).changeView(MainActivity.mode - 1);
							} else if (MainActivity.isTouchToFocusSupported()){
								((MainActivity) getContext()).touchFocus(touchRect);	
							}
						
							
					}
					Log.d("MOVE",String.format("new = %f,  old = %f", this.y, event.getY()));
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					Log.d("Touch Zoom", "oldDist=" + oldDist);
					// A spread of 10 px or less, including the 0 that spacing returns on failure,
					// starts no zoom.
					if (oldDist > 10f) {
						mode = ZOOM;
						Log.d("Touch Zoom", "mode=ZOOM" );
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == ZOOM) {
						if (!MainActivity.isRecording) {
							float newDist = spacing(event);
							Log.d("Touch Zoom", "newDist=" + newDist);
							if (newDist > 10f) {
								float difference = Math.round(newDist - oldDist);
								Log.d("Touch Zoom", "differance=" + difference);
								Log.d("Touch Zoom", "differance2=" + oldDist/newDist);
								// A step is each 100 px of spread, rounded: 160 px gives 2 and
								// -40 px gives 0. The spread a step used is taken off oldDist, so
								// later moves add only the new spread.
								int step = Math.round(difference/100f);
								MainActivity.setZoomLevel(step);
								oldDist += step * 100f;
							}
						}
						
					}
					break;
				}
			}
		}
        return true;
    }
	
	/**
	 * Distance between the first two pointers; if reading either one throws, 0 is returned
	 * instead.
	 */
	private float spacing(MotionEvent event) {
		float distance;
		try {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			distance = FloatMath.sqrt(x * x + y * y);
		} catch (Exception e) {
			Log.v("Touch Zoom","Calculation failed");
			distance = 0.0f;
		}
		return distance;
	}
}
