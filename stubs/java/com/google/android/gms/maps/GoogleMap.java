// Stand-in for Google Maps Android API v2's GoogleMap, a renderer backed by a Play host service.
// It draws nothing: it keeps the markers and polylines added (clear() empties them), the map
// type and the camera (target, zoom). A camera-change listener is called once after it is set,
// posted to the main looper as a map does after its layout. animateCamera moves the camera at once,
// then posts the callback's onFinish. The visible region follows the camera (see CameraUpdate).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    // Map types 1 to 4: normal, satellite, terrain, hybrid.
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private OnCameraChangeListener mCameraChangeListener;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Not called once the listener has been replaced or removed.
                    if (mCameraChangeListener == listener) {
                        listener.onCameraChange(mCamera);
                    }
                }
            });
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        mCamera = update.apply(mCamera);
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public Projection getProjection() {
        double half = 180 / Math.pow(2, mCamera.zoom);
        LatLng target = mCamera.target;
        LatLng sw = new LatLng(Math.max(-90, target.latitude - half), target.longitude - half);
        LatLng ne = new LatLng(Math.min(90, target.latitude + half), target.longitude + half);
        return new Projection(new VisibleRegion(new LatLngBounds(sw, ne)));
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<Polyline> getPolylines() {
        return mPolylines;
    }
}
