/*
 * Stand-in for Firebase Cloud Messaging / Firebase Instance ID (pre-AndroidX firebase-messaging,
 * firebase-iid and play-services-tasks), used because those pre-AndroidX artifacts are not served
 * by any package registry. Only the members the app calls; no messages arrive from a server, a
 * host or test hands them in.
 */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message: its data key/value pairs.
 */
public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
