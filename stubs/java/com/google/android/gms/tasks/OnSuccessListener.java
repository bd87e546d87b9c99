/*
 * Stand-in for Firebase Cloud Messaging / Firebase Instance ID (pre-AndroidX firebase-messaging,
 * firebase-iid and play-services-tasks), used because those pre-AndroidX artifacts are not served
 * by any package registry. Only the members the app calls; no messages arrive from a server, a
 * host or test hands them in.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
