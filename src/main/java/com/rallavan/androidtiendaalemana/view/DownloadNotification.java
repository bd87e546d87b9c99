/*
 * Shows one book's download in the status bar and keeps its stored progress current, while also
 * passing every event on to an optional client proxy. A state change runs through
 * onDownloadStateChanged, which picks an icon, a text and whether the notification stays ongoing.
 * Progress events run through onDownloadProgress, which either updates a text-only builder or
 * builds a fresh progress-bar builder and writes the progress values to LibraryProvider. The
 * builder used last is kept in mCurrentNotificationBuilder, so a later state change edits
 * whichever builder the previous event left there. setMessenger attaches a client and replays the
 * last known progress and state to it.
 */
package com.rallavan.androidtiendaalemana.view;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.LibraryProvider;
import com.rallavan.androidtiendaalemana.service.DownloadProgressInfo;
import com.rallavan.androidtiendaalemana.service.DownloaderClientMarshaller;
import com.rallavan.androidtiendaalemana.service.IDownloaderClient;
import com.rallavan.model.StoreBook;
import com.rallavan.util.download.service.Helpers;
import com.rallavan.util.download.service.impl.DownloadInfo;

public class DownloadNotification implements IDownloaderClient {
    static final String LOGTAG = "DownloadNotification";
    /**
     * The class's canonical name is used as the channel id, so all downloads share one channel.
     */
    private final static String DOWNLOAD_NOTIFICATION_CHANNEL_ID = DownloadNotification.class.getCanonicalName();

    private final Context mContext;
    private final NotificationManager mNotificationManager;
    /**
     * Base builder, reused for progress events whose total is unknown and shown as text only.
     */
    private final NotificationCompat.Builder mNotificationBuilder;

    private IDownloaderClient mClientProxy;
    private DownloadProgressInfo mProgressInfo;
    /**
     * Last state notified; -1, set in the constructor, means no state has been seen yet.
     */
    private int mState;
    private final StoreBook book;
    private final PendingIntent defaultIntent;
    /**
     * Builder behind the book's last notification; it is either mNotificationBuilder or the
     * builder returned by updateNotification.
     */
    private NotificationCompat.Builder mCurrentNotificationBuilder;
    private String mCurrentText;
    private String mCurrentTitle;
    private DownloadInfo mInfo;


    /**
     * Repeats the last state to the attached client, if there is one; the notification itself is
     * left unchanged.
     */
    public void resendState() {
        if (null != mClientProxy) {
            mClientProxy.onDownloadStateChanged(mState, book, mInfo);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private void createDownloadNotificationChannel() {

        CharSequence name = mContext.getString(R.string.downloads);
        NotificationChannel channel = new NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onDownloadStateChanged(int newState, StoreBook book, DownloadInfo info) {
        // The client is told about every event, even repeats; the notification is rebuilt only
        // when the state actually changes.
        if (null != mClientProxy) {
            mClientProxy.onDownloadStateChanged(newState, book, info);
        }
        if (newState != mState) {
            // The state and info are stored before the idle check, so an idle state is remembered
            // and replayed by setMessenger even though it posts no notification.
            mState = newState;
            mInfo = info;
            // idle
            if (1 == newState) {
                return;
            }
            int iconResource = android.R.drawable.stat_sys_download;
            int stringResource;
            boolean ongoingEvent = false;
            // Downloading, connecting and fetching stay ongoing; the listed failure states,
            // including 15 and 17, get a warning icon; completed and 7 get the done icon; queued
            // stays ongoing; 0 shows the unknown text; any other state gets a warning icon and
            // stays ongoing.
            switch (newState) {
                case STATE_DOWNLOADING:
                case STATE_CONNECTING:
                case STATE_FETCHING_URL:
                    stringResource = getDownloaderStringResourceIDFromState(newState);
                    ongoingEvent = true;
                    break;

                case 15:
                case STATE_FAILED_FETCHING_URL:
                case 17:
                case STATE_FAILED_CANCELED:
                case STATE_FAILED:
                case STATE_FAILED_PREPARING_BOOK:
                    iconResource = android.R.drawable.stat_sys_warning;
                    stringResource = getDownloaderStringResourceIDFromState(newState);
                    break;

                case STATE_COMPLETED:
                case 7:
                    iconResource = android.R.drawable.stat_sys_download_done;
                    stringResource = getDownloaderStringResourceIDFromState(newState);
                    break;
                case STATE_QUEUED:
                    stringResource = R.string.state_on_queue;
                    ongoingEvent = true;
                    break;
                case 0:
                    iconResource = android.R.drawable.stat_sys_warning;
                    stringResource = R.string.state_unknown;
                    break;
                default:
                    iconResource = android.R.drawable.stat_sys_warning;
                    stringResource = getDownloaderStringResourceIDFromState(newState);
                    ongoingEvent = true;
                    break;
            }
            mCurrentText = mContext.getString(stringResource);
            mCurrentTitle = book.getTitle();
            mCurrentNotificationBuilder.setTicker(book.getTitle() + ": " + mCurrentText);
            mCurrentNotificationBuilder.setSmallIcon(iconResource);

            PendingIntent pendingIntent = defaultIntent;
            // completed: open the book's chapter list
            if (STATE_COMPLETED == newState) {
                Intent intentListChapter = new Intent(mContext, ChapterListFragment.ChapterListActivity.class);
                intentListChapter.putExtra("item", (Parcelable) book);
                intentListChapter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The book's internal id, narrowed to int, is used as the request code, so each
                // book keeps its own PendingIntent, and FLAG_UPDATE_CURRENT swaps in the current
                // book extra.
                pendingIntent = PendingIntent.getActivity(
                        mContext, (int) (long) book.getInternalId(), intentListChapter,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The builder may come from updateNotification, which set alert-once; turning that
                // off here lets completion sound and flash again.
                mCurrentNotificationBuilder.setOnlyAlertOnce(false).setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND);
            }
            mCurrentNotificationBuilder
                    .setContentTitle(mCurrentTitle)
                    .setContentText(mCurrentText)
                    .setContentIntent(pendingIntent);

            if (ongoingEvent) {
                mCurrentNotificationBuilder.setOngoing(true);
            } else {
                // A finished or failed download drops the progress bar and remaining time.
                mCurrentNotificationBuilder.setOngoing(false).setAutoCancel(true)
                        .setProgress(0, 0, false).setContentInfo(null);
            }

            // The same book id is used as the notification id, so every update replaces this
            // book's single notification.
            mNotificationManager.notify((int) (long) book.getInternalId(), mCurrentNotificationBuilder.build());
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress, StoreBook book) {
        mProgressInfo = progress;
        if (null != mClientProxy) {
            mClientProxy.onDownloadProgress(progress, book);
        }
        // A total of zero or less means the size is unknown, so no progress bar is built.
        if (progress.mOverallTotal <= 0) {
            // we just show the text
            mNotificationBuilder.setTicker(mCurrentTitle);
            mNotificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

            mNotificationBuilder
                    .setContentTitle(book.getTitle())
                    .setContentText(mCurrentText)
                    .setContentIntent(defaultIntent);

            // From now on, state changes edit this text-only builder instead of the progress
            // builder.
            mCurrentNotificationBuilder = mNotificationBuilder;

        } else {
            mCurrentNotificationBuilder = updateNotification(mContext, book.getTitle(), progress.mOverallProgress, progress.mOverallTotal, progress.mTimeRemaining);
        }
        mNotificationManager.notify((int) (long) book.getInternalId(), mCurrentNotificationBuilder.build());
        // Progress is also written to the book's progress row in LibraryProvider, keyed by the
        // same internal id.
        mContext.getContentResolver().update(LibraryProvider.getUri(
                LibraryProvider.BOOKS_PROGRESS_ID, book.getInternalId()),
                progress.getContentValues(), null, null);
    }

    /**
     * Builds a fresh ongoing builder with a progress bar, a progress string and remaining-time
     * info; it relies on mCurrentText from the last state change for the ticker.
     */
    public NotificationCompat.Builder updateNotification(Context c, String title, long progress, long fileSize, long timeRemaining) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, DOWNLOAD_NOTIFICATION_CHANNEL_ID);

        builder.setContentTitle(title);
        // Both values are shifted right by 8, which divides them by 256 so they fit setProgress's
        // int range; for example, 500,000 of 1,000,000 bytes becomes 1953 of 3906. A progress of
        // -1 or no size shows an indeterminate bar.
        if (fileSize > 0 && -1 != progress) {
            // 64-bit math
            int tmpProgress = (int) (progress >> 8);
            int tmpFileSize = (int) (fileSize >> 8);
            builder.setProgress(tmpFileSize, tmpProgress, false);
        } else {
            builder.setProgress(0, 0, true);
        }
        builder.setContentText(Helpers.getDownloadProgressString(progress, fileSize));
        String remainingTime = Helpers.getTimeRemaining(timeRemaining);
        String remainingText = c.getString(R.string.time_remaining_notification, remainingTime);
        builder.setContentInfo(remainingText);

        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setOngoing(true);
        builder.setTicker(title + ": " + mCurrentText);
        builder.setContentIntent(defaultIntent);
        // Alert-once keeps the frequent progress updates from sounding or flashing each time.
        builder.setOnlyAlertOnce(true);
        return builder;

    }


    /**
     * Creates a new proxy and notifies it of its current state.
     *
     * @param msg the client Messenger to notify
     */
    public void setMessenger(Messenger msg) {
        if (null == msg) {
            mClientProxy = null;
            return;
        }
        // A new client receives the last progress first and then the last state, so it does not
        // have to wait for the next event.
        mClientProxy = DownloaderClientMarshaller.CreateProxy(msg);
        if (null != mProgressInfo) {
            mClientProxy.onDownloadProgress(mProgressInfo, book);
        }
        // The -1 check skips the replay when no state has arrived since construction.
        if (mState != -1) {
            mClientProxy.onDownloadStateChanged(mState, book, mInfo);
        }
    }

    public DownloadNotification(Context ctx, StoreBook fromBook) {
        book = fromBook;
        mState = -1;
        mContext = ctx;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDownloadNotificationChannel();
        }
        mNotificationBuilder = new NotificationCompat.Builder(ctx, DOWNLOAD_NOTIFICATION_CHANNEL_ID);
        mCurrentNotificationBuilder = mNotificationBuilder;
        Intent defaultIntent = new Intent(mContext, MyBooksListFragment.MyBooksListActivity.class);
        defaultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every instance shares one PendingIntent to
        // the book list.
        this.defaultIntent = PendingIntent.getActivity(mContext, 0, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Maps a download state to the text shown for it.
     *
     * @param downloadState the state that we are in
     * @return the resource ID
     */
    public static int getDownloaderStringResourceIDFromState(int downloadState) {
        // Values with no case here fall through to the unknown-state text.
        switch (downloadState) {
            case 1:
                return R.string.state_idle;
            case STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case STATE_CONNECTING:
                return R.string.state_connecting;
            case STATE_DOWNLOADING:
                return R.string.state_downloading;
            case STATE_COMPLETED:
                return R.string.state_completed;
            case 6:
                return R.string.state_paused_network_unavailable;
            case 7:
                return R.string.state_paused_by_request;
            case 8:
                return R.string.state_paused_wifi_disabled;
            case 9:
                return R.string.state_paused_wifi_unavailable;
            case 10:
                return R.string.state_paused_wifi_disabled;
            case 11:
                return R.string.state_paused_wifi_unavailable;
            case 12:
                return R.string.state_paused_roaming;
            case 13:
                return R.string.state_paused_network_setup_failure;
            case 14:
                return R.string.state_paused_sdcard_unavailable;
            case 15:
                return R.string.state_failed_unlicensed;
            case STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case 17:
                return R.string.state_failed_sdcard_full;
            case STATE_FAILED_CANCELED:
                return R.string.state_failed_cancelled;
            case STATE_FAILED:
                return R.string.state_failed;
            case STATE_QUEUED:
                return R.string.state_on_queue;
            case STATE_FAILED_PREPARING_BOOK:
                return R.string.state_failed_preparing_book;
            default:
                return R.string.state_unknown;
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {

    }

    @Override
    public void onNoActiveService() {
    }


}
