package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app object: the real library (and its google-services config) can't be
 * had on this host. initializeApp only hands back the one instance; nothing else is set up.
 */
public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
