package com.google.android.gms.maps.model;

/**
 * Stand-in for a Maps SDK marker on the map (the real renderer can't be had on this host). The
 * host (tests) reads it with getPosition and getTitle; the app calls getZIndex.
 */
public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public float getZIndex() {
        return options.zIndex;
    }
}
