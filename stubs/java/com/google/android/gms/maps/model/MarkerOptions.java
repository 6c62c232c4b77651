// Stand-in for Google Maps Android API v2's MarkerOptions: position and icon of a marker to be
// added to the map.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        // The anchor only places the icon on a drawn map; the stand-in draws nothing.
        return this;
    }
}
