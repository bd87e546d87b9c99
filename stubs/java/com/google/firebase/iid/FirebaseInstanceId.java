/*
 * Stand-in for Firebase Cloud Messaging / Firebase Instance ID (pre-AndroidX firebase-messaging,
 * firebase-iid and play-services-tasks), used because those pre-AndroidX artifacts are not served
 * by any package registry. Only the members the app calls; no messages arrive from a server, a
 * host or test hands them in.
 */
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Gives this installation's push token. With no Firebase server the token is made locally: a
 * random UUID, made once per process.
 */
public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * A task that is already complete; success listeners are called on the main thread.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final InstanceIdResult result = new InstanceIdResult(TOKEN);
        return new Task<InstanceIdResult>() {
            @Override
            public Task<InstanceIdResult> addOnSuccessListener(final OnSuccessListener<? super InstanceIdResult> listener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
                return this;
            }
        };
    }
}
