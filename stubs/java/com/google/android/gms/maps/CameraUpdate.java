// Stand-in for Google Maps Android API v2's CameraUpdate: a camera move, worked out from the
// current camera. The stand-in map is seen through a notional square of VIEW_SIZE pixels, where
// zoom z shows 360 / 2^z degrees (the world is 256 * 2^z pixels wide).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final int VIEW_SIZE = 256;
    static final float MAX_ZOOM = 21f;

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    CameraPosition apply(CameraPosition current) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, Float.isNaN(mZoom) ? current.zoom : mZoom);
        }
        LatLng sw = mBounds.southwest;
        LatLng ne = mBounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        // The largest zoom at which the bounds fit inside the view less its padding.
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        double inner = Math.max(1, VIEW_SIZE - 2 * mPadding);
        double zoom = span > 0 ? Math.log(360 * inner / (VIEW_SIZE * span)) / Math.log(2) : MAX_ZOOM;
        return new CameraPosition(centre, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
    }
}
