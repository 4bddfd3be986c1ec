package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK marker icon (the real renderer can't be had on this host): it keeps
 * the drawable resource id it was made from.
 */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
