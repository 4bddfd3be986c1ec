package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for a received FCM message (the real one is built by Play services from an Intent):
 * it holds only the message's data map, which the host passes in.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
