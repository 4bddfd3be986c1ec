package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Firebase Cloud Messaging host, which can't be reached from here. It keeps the
 * device's current token and the topics subscribed to; both tasks it returns are already done.
 * Host side (tests, the start): assign the static field token to issue a token ("" = none issued
 * yet, getToken then succeeds with ""), and read the static set topics.
 */
public class FirebaseMessaging {

    public static String token = "";
    public static final Set<String> topics = new LinkedHashSet<>();

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
