// Stand-in for Google Maps Android API v2's Marker: a marker kept by the stand-in map, with the
// position and icon it was added with; setPosition moves it. Nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;
    private final BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.position;
        mIcon = options.icon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latlng) {
        mPosition = latlng;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
