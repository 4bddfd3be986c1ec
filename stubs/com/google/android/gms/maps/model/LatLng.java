package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK point (the real renderer can't be had on this host).
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
