/*
 * Stand-in for Firebase Cloud Messaging / Firebase Instance ID (pre-AndroidX firebase-messaging,
 * firebase-iid and play-services-tasks), used because those pre-AndroidX artifacts are not served
 * by any package registry. Only the members the app calls; no messages arrive from a server, a
 * host or test hands them in.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push service; subclasses override the callbacks they need.
 */
public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
