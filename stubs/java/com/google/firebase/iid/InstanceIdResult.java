/*
 * Stand-in for Firebase Cloud Messaging / Firebase Instance ID (pre-AndroidX firebase-messaging,
 * firebase-iid and play-services-tasks), used because those pre-AndroidX artifacts are not served
 * by any package registry. Only the members the app calls; no messages arrive from a server, a
 * host or test hands them in.
 */
package com.google.firebase.iid;

/**
 * Result of FirebaseInstanceId.getInstanceId(): the push token.
 */
public final class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
