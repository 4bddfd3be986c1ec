package com.google.android.gms.maps;

/**
 * Stand-in for the Maps SDK callback (the real renderer can't be had on this host).
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
