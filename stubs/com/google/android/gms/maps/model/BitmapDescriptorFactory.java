package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK icon factory (the real renderer can't be had on this host).
 */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
