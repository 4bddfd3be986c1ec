package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK marker description (the real renderer can't be had on this host).
 */
public final class MarkerOptions {

    BitmapDescriptor icon;
    LatLng position;
    String title;
    float zIndex;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getZIndex() {
        return zIndex;
    }
}
