/*
 * Tests whether a coordinate lies inside the bounds that the map currently shows on screen.
 */
package com.lanlelio.lanlelio_openroads.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public abstract class Utilities {

    public static boolean isPointInView(LatLng point, GoogleMap map) {
        return map.getProjection().getVisibleRegion().latLngBounds.contains(point);
    }
}
