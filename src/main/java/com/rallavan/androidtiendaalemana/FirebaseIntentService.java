/*
 * Turns Firebase Cloud Messaging data messages into system notifications that open
 * MainActionBarActivity, with the tab picked from the message's flags. onCreate stores the
 * NotificationManager that sendNotification later posts through and, on Android O and later,
 * registers a channel whose id is TAG; the builder posts to that same id. onMessageReceived and
 * onNewToken both check the user's overall notification setting first. A message is dropped when
 * that setting is off, and a refreshed token is reported through StoreUrl only when it is on.
 */
package com.rallavan.androidtiendaalemana;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.androidtiendaalemana.view.MainActionBarActivity;
import com.rallavan.model.Configuration;
import com.rallavan.util.Constants;

import java.util.Map;

public class FirebaseIntentService extends FirebaseMessagingService {
    /**
     * The fully qualified class name serves as both the log tag and the notification channel id.
     */
    private static final String TAG = com.rallavan.androidtiendaalemana.FirebaseIntentService.class.getName();

    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, which is why
        // createFirebaseNotificationChannel is marked TargetApi O.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            createFirebaseNotificationChannel();
        }

    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        if (Constants.DO_LOGGING) {
            // Logged only when Constants.DO_LOGGING is set; otherwise send errors pass silently.
            Log.w(TAG, "Failed to register on server with msgId " + msgId, exception);
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // When notifications are turned off the message is dropped without any trace.
        if (Configuration.isNotificationEnabled(this.getApplicationContext(), true)) {
            sendNotification(this.getApplicationContext(), message);
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private void createFirebaseNotificationChannel() {
        String name = getString(R.string.promos);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // The channel id must equal the one given to the builder in sendNotification, or posts on
        // Android O and later have no channel to go to.
        NotificationChannel channel = new NotificationChannel(TAG, name, importance);
        mNotificationManager.createNotificationChannel(channel);

    }
    private void sendNotification(Context context, RemoteMessage message) {
        Intent intent = new Intent();
        intent.setClass(context, MainActionBarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Unflagged messages keep 99999, and each category has its own id, so a later message of
        // the same kind replaces the earlier notification.
        int id = 99999;
        String contentTitle = null;
        Map<String, String> data = message.getData();
        // parseBoolean gives false for a missing key or any text other than "true" (case ignored),
        // so absent flags count as off.
        boolean isnew = Boolean.parseBoolean(data.get("isnew"));
        boolean ispromo = Boolean.parseBoolean(data.get("ispromo"));
        boolean istop = Boolean.parseBoolean(data.get("istop"));
        boolean sound = Boolean.parseBoolean(data.get("sound"));


        // Promo is checked first, then new, then top. For example, with ispromo and isnew both
        // true but promo alerts disabled, the new branch is used if it is enabled.
        if (ispromo && Configuration.isNotificationPromo(context)) {
            contentTitle = getString(R.string.notification_promo, getString(R.string.app_name));
            intent.putExtra("tab","promo");
            id = 99998;
        } else if (isnew && Configuration.isNotificationNew(context)) {
            contentTitle = getString(R.string.notification_new, getString(R.string.app_name));
            intent.putExtra("tab","new");
            id = 99997;
        } else if (istop && Configuration.isNotificationTop(context)) {
            contentTitle = getString(R.string.notification_top, getString(R.string.app_name));
            intent.putExtra("tab","top");
            id = 99996;
        } else if (ispromo || isnew || istop) {
            return; // Notifications are disabled for the given tab
        } else {
            contentTitle = getString(R.string.notification_default, getString(R.string.app_name));
        }
        // The notification's id is the request code, so each category keeps its own PendingIntent
        // and "tab" extra while FLAG_UPDATE_CURRENT refreshes a category's repeated message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                // The channel id ties this notification to the channel made in onCreate.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),TAG)
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(contentIntent)
                .setContentTitle(contentTitle)
                .setContentText(data.get("text"))
                .setTicker(contentTitle)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS | (sound ? Notification.DEFAULT_SOUND : 0))
                .setOnlyAlertOnce(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(false);

        // Reusing a category's id updates an existing notification of that kind rather than
        // stacking a new one.
        mNotificationManager.notify(id, builder.build());

    }

    @Override
    public void onNewToken(String s) {
        if (Configuration.isNotificationEnabled(this.getApplicationContext(), true)) {
            // The new token is sent only while notifications are enabled.
            StoreUrl.storeUrlRegisterGcm(s, true,this.getApplicationContext());
        }

    }



}
