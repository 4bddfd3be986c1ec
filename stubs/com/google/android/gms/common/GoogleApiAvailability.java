package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check (play-services-base isn't on this host): it
 * always reports the services as available (0, ConnectionResult.SUCCESS).
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
