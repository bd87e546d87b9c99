package com.rallavan.androidtiendaalemana.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.MusicManager;
import com.rallavan.androidtiendaalemana.provider.PrepareMusicRetrieverTask;
import com.rallavan.androidtiendaalemana.receiver.MusicIntentReceiver;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.androidtiendaalemana.view.AudioPlayerFragment;
import com.rallavan.model.Configuration;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.view.RemoteImageView;
import com.rallavan.util.view.RemoteImageViewListener;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Service that handles audiobook playback. It waits for Intents that signal the service to
 * perform specific operations: Play, Pause, Rewind, Skip, etc.
 */
public class MusicService extends Service
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener,
        PrepareMusicRetrieverTask.MusicRetrieverPreparedListener {

    // The volume we set the media player to when we lose audio focus, but are allowed to reduce
    // the volume instead of stopping playback.
    public static final float DUCK_VOLUME = 0.2f;

    private static final String TAG = MusicService.class.getName();

    public static final String ACTION_URL = "com.rallavan.androidtiendaalemana.media.action.URL";

    public static final String ACTION_PLAY = "com.rallavan.androidtiendaalemana.media.action" +
            ".PLAY";

    public static final String ACTION_PAUSE = "com.rallavan.androidtiendaalemana.media.action" +
            ".PAUSE";

    public static final String ACTION_STOP = "com.rallavan.androidtiendaalemana.media.action" +
            ".STOP";

    public static final String ACTION_SEEK = "com.rallavan.androidtiendaalemana.media.action" +
            ".SEEK";

    public static final String ACTION_NEXT = "com.rallavan.androidtiendaalemana.media.action" +
            ".NEXT";

    public static final String ACTION_PREVIOUS = "com.rallavan.androidtiendaalemana.media" +
            ".action.PREVIOUS";

    public static final String ACTION_REWIND = "com.rallavan.androidtiendaalemana.media.action" +
            ".REWIND";

    public static final String ACTION_TOGGLE_PLAYBACK = "com.rallavan.androidtiendaalemana" +
            ".media.action.TOGGLE_PLAYBACK";

    private NotificationManagerCompat mNotificationManager;

    // our media player
    private MediaPlayer mPlayer = null;

    // our Audio AudioManager
    private AudioManager mAudioManager;

    // the media session
    private MediaSessionCompat mSession;

    private Handler mHandler;

    // Wifi lock that we hold when streaming files from the internet, in order to prevent the
    // device from shutting off the Wifi radio
    private WifiManager.WifiLock mWifiLock;

    // our manager Async task
    private PrepareMusicRetrieverTask retriverTask;

    // indicates the state our service:
    private int mState = PlaybackStateCompat.STATE_STOPPED;

    // if in Retrieving mode, this flag indicates whether we should start playing immediately
    // when we are ready or not.
    boolean doStartPlaying = false;

    // if in Retrieving mode, this flag indicates which track what to play
    private Uri mWhatToPlayAfterRetrieve = null;

    // title of the current song
    String mSongTitle = "";

    // are we playing an ad-hoc stream?
    private boolean mIsStreaming = false;

    // current chosen song position
    private int curPos = -1;

    // The playback position indicator
    private boolean trackProgress = false;
    private RemoteImageView bookLogoImage;
    private Bitmap bookLogoBitmap;

    private int playingPos = -1;

    private PositionChangeListener mPositionListener;

    // Idle thread for progress
    private final Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // The task reschedules itself only while tracking is on and the state is PAUSED or
            // PLAYING. Any other state ends the loop until updateProgressBar is called again.
            if (trackProgress && (mState == PlaybackStateCompat.STATE_PAUSED || mState ==
                    PlaybackStateCompat.STATE_PLAYING)) {
                if (mPositionListener != null) {
                    mPositionListener.onProgress(mPlayer.getDuration(),
                            mPlayer.getCurrentPosition(), book, curPos);
                }

                // run again in 100 milliseconds
                mHandler.postDelayed(this, 100);
            }
        }
    };

    private int channelId;

    // The book being played
    private StoreBook book;

    private int seek = 0;

    /*
     * Makes sure the media player exists and has been reset. This will create the media player if
     * needed, or reset the existing media player if one already exists.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while playing. If we don't do
            // that,
            // the CPU might go to sleep while the song is playing, causing playback to stop.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing, and when it's done
            // playing:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);

            mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // nothing to do for audio
                }
            });
        } else {
            mPlayer.reset();
        }
    }

    /**
     * Create a notification channel for system notifications.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private void createAudioNotificationChannel() {
        String audioChannelName = getString(R.string.audio);
        // Capitalises the first character of the resource string. An empty string would throw
        // here.
        String upperCasedName = audioChannelName.substring(0, 1).toUpperCase() + audioChannelName
                .substring(1);
        NotificationChannel channel = new NotificationChannel(
                TAG, upperCasedName, NotificationManager.IMPORTANCE_HIGH);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public void onCreate() {
        if (Constants.DO_LOGGING) {
            Log.i(TAG, "debug: Creating service");
        }
        // Channels exist only from API 26 (O). The channel id is TAG, which the notification
        // builder also uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createAudioNotificationChannel();
        }
        mHandler = new Handler();

        // Create the Wifi lock (this does not acquire the lock, this just creates it)
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        mNotificationManager = NotificationManagerCompat.from(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mRetriever = new MusicManager(getContentResolver());

        // media buttons are delivered to the receiver and handled by the session callback
        ComponentName mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
        mSession = new MediaSessionCompat(this, TAG, mediaButtonReceiver, PendingIntent.getBroadcast(this,
                0, new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver), PendingIntent.FLAG_IMMUTABLE));
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                if (Constants.DO_LOGGING) {
                    Log.d("TAG", "GOT EVENT");
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                super.onPlay();
                SharedPreferences prefs = Configuration.getStorePreferences(getApplicationContext(), book);
                // Mirrors onStartCommand: the saved time applies only to the chapter it was saved
                // for.
                if (playingPos == -1 ? prefs.getInt("position", -1) != curPos : playingPos != curPos) {
                    seek = 0;
                } else {
                    seek = prefs.getInt("time", 0);
                }
                try {
                    processPlayRequest(curPos, seek);
                } catch (IOException ex) {
                    Toast.makeText(getApplicationContext(), R.string.alert_playing_audio,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                processPauseRequest();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                try {
                    processNextRequest();
                } catch (IOException ex) {
                    Toast.makeText(getApplicationContext(), R.string.alert_playing_audio,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                try {
                    processPreviousRequest();
                } catch (IOException ex) {
                    Toast.makeText(getApplicationContext(), R.string.alert_playing_audio,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                // Fast forward and rewind move 3000 ms relative to the current position.
                processSeekRequest(Constants.SEEK_DELTA_MS);
            }

            @Override
            public void onRewind() {
                super.onRewind();
                processSeekRequest(-Constants.SEEK_DELTA_MS);
            }

            @Override
            public void onStop() {
                super.onStop();
                // Session stop is handled as pause, so the player and focus are kept.
                processPauseRequest();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                processSeekPositionRequest(pos);
            }
        }, mHandler);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
    }

    /**
     * Called when the media retriever is ready.
     */
    @Override
    public void onMusicRetrieverPrepared() {
        // Done retrieving!
        mState = PlaybackStateCompat.STATE_STOPPED;
        updatePlaybackState();

        // If the caller requested that the song be played now, start it now.
        if (doStartPlaying) {
            tryToGetAudioFocus();
            try {
                // A URL queued by processAddRequest during buffering takes precedence over the
                // current chapter.
                if (mWhatToPlayAfterRetrieve == null) {
                    // play the current chapter
                    playActualSong(seek);
                } else {
                    // play a specific, given song
                    playChapterPreview(mWhatToPlayAfterRetrieve.toString());
                }
            } catch (IOException ex) {
                // Unable to play song
                Toast.makeText(getApplicationContext(), R.string.alert_playing_audio,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void loadBookLogo(StoreBook book) {
        if (bookLogoImage != null) {
            bookLogoImage.removeImageViewListener();
        }
        if (bookLogoBitmap != null) {
            // The old bitmap is recycled before replacement, which is why updateMetadata and
            // getNotification always work with copies.
            bookLogoBitmap.recycle();
            bookLogoBitmap = null;
        }
        bookLogoImage = new RemoteImageView(this);
        List<NameValuePair> params = new ArrayList<>();
        int bitmapSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bitmapSize = getLargeNotificationSize();
        } else {
            // Below Honeycomb the platform large-icon dimensions are unavailable, so a 14dp size
            // is requested instead.
            bitmapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        }
        params.add(new BasicNameValuePair("size", Integer.toString(bitmapSize)));
        final String url = StoreUrl.storeUrlFromRelativeUrlStringWithParams(book.getIconURL(), params, this);
        bookLogoImage.loadImageFromUrl(url, false, false,
                new RemoteImageViewListener() {
                    @Override
                    public void onImageLoadingError() {
                        if (Constants.DO_LOGGING) {
                            Log.w(TAG, "Could not load book logo image");
                        }
                    }

                    @Override
                    public void onImageLoaded(Bitmap bitmap, boolean isCachedImage) {
                        bookLogoBitmap = bitmap;
                        if (mState == PlaybackStateCompat.STATE_PLAYING) {
                            // The notification is refreshed only while playing, because outside
                            // PLAYING no foreground notification is shown.
                            updateNotification(mSongTitle);
                        }
                        updateMetadata(mRetriever.getItem(curPos));
                    }
                });
    }

    /**
     * Called when there's an error playing media. When this happens, the media player goes to
     * the Error state. We warn the user about the error and reset the media player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getApplicationContext(), R.string.alert_playing_audio, Toast.LENGTH_SHORT)
                .show();
        if (Constants.DO_LOGGING) {
            Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));
        }

        mState = PlaybackStateCompat.STATE_ERROR;
        updatePlaybackState();
        if (mPositionListener != null) {
            // The listener is told ERROR before the player is released below.
            mPositionListener.stateChanged(mState, book, curPos);
        }

        // stop the service
        relaxResources(true);
        giveUpAudioFocus();
        // ERROR has been reported; the service counts as stopped so a play request starts again.
        mState = PlaybackStateCompat.STATE_STOPPED;
        return true; // true indicates we handled the error
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so processStopRequest stops only for the latest start request.
        this.startId = startId;
        doStartPlaying = false;

        // The current chapter, offset and playing flag are persisted on every command, before the
        // intent is examined.
        savePlayerState();

        // A null intent only reaches here on a restart. The redelivery request returns before any
        // state changes.
        if (intent == null) {
            return START_REDELIVER_INTENT;
        }

        String action = intent.getAction();
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Action is " + action);
        }
        // An intent without an action is ignored and not redelivered.
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_URL)) {
            processAddRequest(intent);
        } else {
            int newPos = -1;
            boolean isBookActive = false;
            StoreBook newBook = null;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                newBook = extras.getParcelable("book");
                if (intent.getExtras().containsKey("position")) {
                    newPos = intent.getExtras().getInt("position");
                }
                isBookActive = intent.getExtras().getBoolean("isactive");
            }
            if (newBook != null) {
                // Switching to a different book resets position, offset and state, releases
                // resources apart from the player, and starts loading the new chapter list and
                // logo.
                if (!newBook.equals(book)) {
                    // An "isactive" request for a different book is dropped, so it cannot take
                    // over playback.
                    if (isBookActive) {
                        // Requests marked as active do not switch to another book.
                        return START_NOT_STICKY;
                    }
                    // A negative or missing position starts the new book at chapter 0.
                    curPos = newPos >= 0 ? newPos : 0;
                    playingPos = -1;
                    seek = 0;
                    mState = PlaybackStateCompat.STATE_STOPPED;
                    updatePlaybackState();
                    relaxResources(false); // release everything except ma player
                    prepareBook(newBook);
                    loadBookLogo(newBook);
                }
                book = newBook;
            } else if (book != null) {
                loadBookLogo(book);
            }
            // Commands without a position act on the current chapter.
            if (newPos < 0) {
                newPos = curPos;
            }
            if (newPos >= 0 && book != null) {
                if (Constants.DO_LOGGING) {
                    Log.d(TAG, "Action is book " + book + " at position " + curPos);
                }
                try {
                    SharedPreferences prefs = Configuration.getStorePreferences(this, book);
                    // The saved offset is reused only for the chapter it was saved for (the saved
                    // position after a restart). Selecting another chapter starts at 0.
                    if (playingPos == -1 ? prefs.getInt("position", -1) == newPos : playingPos == newPos) {
                        seek = prefs.getInt("time", 0);
                    } else {
                        seek = 0;
                    }
                    switch (action) {
                        case ACTION_TOGGLE_PLAYBACK:
                            processTogglePlaybackRequest(newPos, seek);
                            break;
                        case ACTION_PLAY:
                            processPlayRequest(newPos, seek);
                            break;
                        case ACTION_PAUSE:
                            processPauseRequest();
                            break;
                        case ACTION_NEXT:
                            processNextRequest();
                            break;
                        case ACTION_PREVIOUS:
                            processPreviousRequest();
                            break;
                        case ACTION_STOP:
                            processStopRequest();
                            break;
                        case ACTION_SEEK:
                            int seekOffset = extras != null ? extras.getInt("seek") : 0;
                            // A seek of 0, or a missing "seek" extra, is ignored.
                            if (seekOffset != 0) {
                                processSeekRequest(seekOffset);
                            }
                            break;
                        case ACTION_REWIND:
                            processRewindRequest();
                            break;
                    }
                } catch (IOException ex) {
                    if (Constants.DO_LOGGING) {
                        Log.e(TAG, "Error during init of music service", ex);
                    }
                    Toast.makeText(getApplicationContext(), R.string.alert_playing_audio, Toast
                            .LENGTH_LONG).show();
                }
            }
        }

        return START_NOT_STICKY;
    }

    private void clearPlayerState() {
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "clearPlayerState");
        }
        SharedPreferences prefs = Configuration.getStorePreferences(this, book);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("position");
        editor.remove("time");
        editor.remove("playing");
        editor.apply();
    }

    private void savePlayerState() {
        if (book == null) {
            return;
        }
        SharedPreferences prefs = Configuration.getStorePreferences(this, book);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("position", curPos);
        if (mPlayer != null) {
            editor.putInt("time", mPlayer.getCurrentPosition());
            editor.putBoolean("playing", mPlayer.isPlaying());
        }
        editor.apply();
    }

    /**
     * Prepare Book to be played. Cancel any current in progress book preparation tasks.
     *
     * @param book Book for playing. Must not be null.
     */
    private void prepareBook(StoreBook book) {
        if (retriverTask != null) {
            retriverTask.cancel(true);
        }
        // execute the task
        retriverTask = new PrepareMusicRetrieverTask(mRetriever, this);
        retriverTask.execute(getApplicationContext(), book);
    }

    void processTogglePlaybackRequest(int position, int seekPos) throws IOException {
        if (mState == PlaybackStateCompat.STATE_PAUSED || mState == PlaybackStateCompat.STATE_STOPPED) {
            processPlayRequest(position, seekPos);
        } else {
            processPauseRequest();
        }
    }

    void processPlayRequest(int position, int seekPos) throws IOException {
        if (position != curPos) {
            changeCurPosition(position, true);
        }
        if (playingPos != curPos) {
            // playingPos records which chapter the stored "time" offset belongs to. Switching
            // chapters drops a paused player so the new chapter is prepared from scratch.
            playingPos = curPos;
            // a paused chapter cannot be resumed once another one is selected
            if (mState == PlaybackStateCompat.STATE_PAUSED) {
                mState = PlaybackStateCompat.STATE_STOPPED;
            }
        }
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Playing are at state is " + mState);
        }
        // While buffering, the request is remembered instead of acted on. onMusicRetrieverPrepared
        // or onPrepared starts playback later.
        if (mState == PlaybackStateCompat.STATE_BUFFERING) {
            // If we're retrieving, set a flag to tell us to start playing when we're ready
            mWhatToPlayAfterRetrieve = null; // play the current chapter
            doStartPlaying = true;
            return;
        }

        tryToGetAudioFocus();

        if (mState == PlaybackStateCompat.STATE_STOPPED) {
            // If we're stopped, start playing the current chapter
            playActualSong(seekPos);
        } else if (mState == PlaybackStateCompat.STATE_PAUSED) {
            // If we're paused, just continue playback and restore the 'foreground service' state.
            // The player goes on from where it paused, not from a saved offset.
            seek = 0;
            trackProgress = true;
            mState = PlaybackStateCompat.STATE_PLAYING;
            if (mPositionListener != null) {
                mPositionListener.stateChanged(mState, book, curPos);
            }
            setUpAsForeground(mSongTitle);
            configAndStartMediaPlayer(true);
            MusicManager.Item item = mRetriever.getItem(curPos);
            // Session metadata, activation and state are refreshed only when curPos maps to a
            // chapter.
            if (item != null) {
                updateMetadata(item);
                if (!mSession.isActive()) {
                    mSession.setActive(true);
                }
                updatePlaybackState();
            }
        }
    }

    void processPauseRequest() {
        trackProgress = false;
        // Only the autoplay intent is cancelled. Preparation continues and onPrepared will end in
        // PAUSED.
        if (mState == PlaybackStateCompat.STATE_BUFFERING) {
            // If we're retrieving, tag that when we're ready to go, we shouldn't play
            doStartPlaying = false;
            return;
        }

        if (mState == PlaybackStateCompat.STATE_PLAYING) {
            // Pause media player and cancel the 'foreground service' state.
            mState = PlaybackStateCompat.STATE_PAUSED;
            if (mPositionListener != null) {
                mPositionListener.stateChanged(mState, book, curPos);
            }
            // mPlayer is non-null here because the PLAYING state is only reached after a prepared
            // player.
            mPlayer.pause();
            // Passing false keeps the prepared player so a later play can resume from the same
            // spot. Audio focus is also kept.
            relaxResources(false); // while paused, we always retain the MediaPlayer
            // do not give up audio focus
        }
        updatePlaybackState();
    }

    void processRewindRequest() {
        if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED) {
            mPlayer.seekTo(0);
        }
    }

    void processSeekPositionRequest(long pos) {
        if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED) {
            int currentPosition = mPlayer.getCurrentPosition();
            // Converts an absolute target into a relative offset, so the clamping in
            // processSeekRequest applies. A request for 65000 at 60000 ms becomes +5000.
            processSeekRequest((int) (pos - currentPosition));
        }
    }

    void processSeekRequest(int msec) {
        if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED) {
            // The result is clamped to the range 0 to duration. Seeking -3000 from 1000 lands on
            // 0.
            int newPosition = mPlayer.getCurrentPosition() + msec;
            if (newPosition < 0) {
                newPosition = 0;
            }
            if (newPosition > mPlayer.getDuration()) {
                newPosition = mPlayer.getDuration();
            }
            mPlayer.seekTo(newPosition);
        }
    }

    void processNextRequest() throws IOException {
        playNextSong(mState == PlaybackStateCompat.STATE_PLAYING);
    }

    void processPreviousRequest() throws IOException {
        playPreviousSong(mState == PlaybackStateCompat.STATE_PLAYING);
    }

    void processStopRequest() {
        processStopRequest(false);
    }

    void processStopRequest(boolean force) {
        trackProgress = false;
        // force stops from any state, which is how unbinding and the binder's stop() tear down an
        // idle or buffering service.
        if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED || force) {
            mState = PlaybackStateCompat.STATE_STOPPED;
            if (mPositionListener != null) {
                mPositionListener.stateChanged(mState, book, curPos);
            }
            updatePlaybackState();

            // let go of all resources...
            relaxResources(true);
            giveUpAudioFocus();

            // service is no longer necessary. Will be started again if needed.
            // do not call if service is binded. (See onUnbind)
            if (!isBinded) {
                // Only this startId is stopped. A newer start request keeps the service alive.
                // While a client is bound, the service stays until onUnbind.
                stopSelfResult(startId);
            }
        }
    }

    /**
     * Releases resources used by the service for playback. This includes the "foreground service"
     * status and
     * notification, the wake locks and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    void relaxResources(boolean releaseMediaPlayer) {
        // stop being a foreground service
        stopForeground(true);

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mPlayer != null) {
            // reset before release; afterwards mPlayer is null, so every later use must go through
            // createMediaPlayerIfNeeded.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    void giveUpAudioFocus() {
        // Set to -1 only when focus was really abandoned. -1 matches no focus constant, so
        // configAndStartMediaPlayer treats it as full focus.
        if (mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = -1;
        }
    }

    // current audio focus state
    private int mAudioFocus;

    void configAndStartMediaPlayer(boolean doStartPlaying) {
        // This reads the field seek, not a parameter, so the offset stored by the last playSong
        // call is applied, once: later calls (focus changes, resume) keep the current position.
        // A value of 0 or below skips seeking and playback starts at the beginning.
        if (seek > 0) {
            mPlayer.seekTo(seek);
            seek = 0;
        }
        // mAudioFocus holds the last value from onAudioFocusChange or tryToGetAudioFocus. Any
        // value other than the three loss codes, including -1 after giving focus up, is treated as
        // full focus.
        if (mAudioFocus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // We have audio focus but we should lower our volume.
            mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            if (!mPlayer.isPlaying() && doStartPlaying) {
                mPlayer.start();
            }
        } else if (mAudioFocus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || mAudioFocus ==
                AudioManager.AUDIOFOCUS_LOSS) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        } else { // we have full focus
            mPlayer.setVolume(1.0f, 1.0f);
            if (!mPlayer.isPlaying() && doStartPlaying) {
                mPlayer.start();
            }
        }
    }

    void processAddRequest(Intent intent) {
        // user wants to play a song directly by URL or path. The URL or path comes in the "data"
        // part of the Intent.
        if (mState == PlaybackStateCompat.STATE_BUFFERING) {
            // we'll play the requested URL right after we finish retrieving
            mWhatToPlayAfterRetrieve = intent.getData();
            // Otherwise it plays at once, once a book is loaded: the notification shows that book.
        } else if (book != null && (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED || mState ==
                PlaybackStateCompat.STATE_STOPPED)) {
            if (Constants.DO_LOGGING) {
                Log.i(TAG, "Playing from URL/path: " + intent.getData().toString());
            }
            tryToGetAudioFocus();
            try {
                playChapterPreview(intent.getData().toString());
            } catch (IOException ex) {
                Toast.makeText(getApplicationContext(), R.string.alert_playing_audio, Toast
                        .LENGTH_LONG).show();
            }
        }
    }

    void tryToGetAudioFocus() {
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AudioManager.AUDIOFOCUS_GAIN;
        }
    }

    void playChapterPreview(String previewUrl) throws IOException {
        // Previews always autoplay when prepared, whatever state they interrupt.
        doStartPlaying = true;
        mState = PlaybackStateCompat.STATE_STOPPED;
        relaxResources(false); // release everything except MediaPlayer
        createMediaPlayerIfNeeded();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setDataSource(previewUrl);
        // Only http and https sources count as streaming and take the Wifi lock. Local paths and
        // content URIs do not.
        mIsStreaming = previewUrl.startsWith("http:") || previewUrl.startsWith("https:");
        // A null item keeps the previous mSongTitle and skips the metadata update.
        playSong(null, mIsStreaming, 0);
    }

    void playActualSong(int seek) throws IOException {
        doStartPlaying = true;
        playSong(mRetriever.getItem(curPos), seek);
        trackProgress = true;
        updateProgressBar();
    }

    public void updateProgressBar() {
        // The callback is removed first so repeated calls never run two progress loops at the same
        // time.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    boolean playNextSong(boolean doStartPlaying) throws IOException {
        boolean result = false;
        this.doStartPlaying = doStartPlaying;
        if (this.doStartPlaying && (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat
                .STATE_PAUSED)) {
            tryToGetAudioFocus();
            // getItem returns null past either end, so playSong returns false.
            MusicManager.Item item = mRetriever.getItem(curPos + 1);
            result = playSong(item, 0);
            if (result) {
                trackProgress = true;
                updateProgressBar();
            }
        }
        // The position moves by one even when nothing was played, for example when not playing,
        // but never past the last chapter. It is persisted only when a chapter actually started.
        if (result || mRetriever.hasNext(curPos)) {
            changeCurPosition(curPos + 1, result);
        }
        return result;
    }

    boolean playPreviousSong(boolean doStartPlaying) throws IOException {
        boolean result = false;
        this.doStartPlaying = doStartPlaying;
        if (this.doStartPlaying && (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat
                .STATE_PAUSED)) {
            tryToGetAudioFocus();
            MusicManager.Item item = mRetriever.getItem(curPos - 1);
            result = playSong(item, 0);
            if (result) {
                trackProgress = true;
                updateProgressBar();
            }
        }
        // As in playNextSong: the position moves back by one, never before the first chapter, and
        // is saved only when playback started.
        if (result || mRetriever.hasPrevious(curPos)) {
            changeCurPosition(curPos - 1, result);
        }
        return result;
    }

    private void changeCurPosition(int newPos, boolean force) {
        curPos = newPos;

        if (mPositionListener != null) {
            mPositionListener.stateChanged(mState, book, curPos);
            mPositionListener.onChapterChanged(curPos, book);
        }
        if (force) {
            SharedPreferences prefs = Configuration.getStorePreferences(this, book);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("position", curPos);
            // the chapter starts from its beginning
            editor.putInt("time", 0);
            editor.apply();
        }

    }

    boolean playSong(MusicManager.Item item, int seek) throws IOException {
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Let´s play " + item);
        }
        if (item == null) {
            return false;
        }
        // Marked STOPPED before releasing, so nothing treats the old player as playable while it
        // is being reset.
        mState = PlaybackStateCompat.STATE_STOPPED;
        // stopForeground and Wifi lock release happen here. mPlayer itself is kept and only reset
        // by createMediaPlayerIfNeeded.
        relaxResources(false); // release everything except MediaPlayer
        // Play back a chapter
        createMediaPlayerIfNeeded();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Media player ius " + mPlayer);
        }
        try {
            mPlayer.setDataSource(getApplicationContext(), item.getURI());
        } catch (IllegalStateException ex) {
            // Error player state
            mPlayer.reset();
            mPlayer.setDataSource(getApplicationContext(), item.getURI());

        }
        playSong(item, false, seek);
        return true;
    }


    private MusicManager mRetriever;

    private void updateMetadata(MusicManager.Item item) {
        if (item == null) {
            return;
        }
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        if (bookLogoBitmap != null) {
            // A copy is used because the original is recycled when another logo loads or the
            // service is destroyed.
            logoBitmap = bookLogoBitmap.copy(bookLogoBitmap.getConfig(), true);
        }
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle());
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, logoBitmap);
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getArtist());
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, logoBitmap);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, item.getDuration());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, item.getAlbum());
        mSession.setMetadata(builder.build());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private int getLargeNotificationSize() {
        // The smaller of the platform large-icon height and width is used, so the logo fits both
        // dimensions.
        int maxIconSize = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        maxIconSize = Math.min(maxIconSize, getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width));
        return maxIconSize;
    }

    private void updatePlaybackState() {
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        // The position is reported only while actually playing, and as unknown otherwise,
        // including while paused.
        if (mPlayer != null && mPlayer.isPlaying()) {
            position = mPlayer.getCurrentPosition();
        }
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        builder.setActions(getAvailableActions());
        builder.setState(mState, position, 1.0f);
        mSession.setPlaybackState(builder.build());
    }

    private long getAvailableActions() {
        long currentActions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
        if (mRetriever.isEmpty()) {
            return currentActions;
        }
        // curPos of -1 means no chapter has been chosen, so only play and stop are offered.
        if (curPos > -1) {
            currentActions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                    | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
            if (mRetriever.hasNext(curPos)) {
                currentActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }
            if (mRetriever.hasPrevious(curPos)) {
                currentActions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }
        }
        return currentActions;
    }

    /**
     * Play the given song.
     *
     * @param item Song to play. If null, keeps the current song title.
     */
    void playSong(@Nullable MusicManager.Item item, boolean isStreaming, int seek) {
        this.seek = seek;
        mIsStreaming = isStreaming;
        // Set the current song
        if (item != null) {
            mSongTitle = item.getTitle();
        }
        // BUFFERING is the state that processPlayRequest, processPauseRequest and
        // processAddRequest treat as "still getting ready". In that state they defer their work
        // instead of touching mPlayer.
        mState = PlaybackStateCompat.STATE_BUFFERING;
        // Set up the media player as a "foreground service", so it will continue playing
        // when in the background.
        setUpAsForeground(getString(R.string.preparing, mSongTitle));
        if (mPositionListener != null) {
            mPositionListener.stateChanged(mState, book, curPos);
        }

        updateMetadata(item);
        if (!mSession.isActive()) {
            mSession.setActive(true);
        }
        updatePlaybackState();
        // Preparation finishes later in onPrepared, which decides between PLAYING and PAUSED from
        // doStartPlaying. The state stays BUFFERING until then, and play or pause requests
        // arriving meanwhile only flip doStartPlaying.
        mPlayer.prepareAsync(); // prepare async to not block main thread
        if (mIsStreaming) { // streaming, so we hold WIFI lock
            mWifiLock.acquire();
        } else if (mWifiLock.isHeld()) { // local, so release
            mWifiLock.release();
        }
    }

    /**
     * Called when media player is done playing current song.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // Marked PAUSED first so playNextSong's guard, which requires PLAYING or PAUSED, lets
        // continuous play advance to the next chapter.
        mState = PlaybackStateCompat.STATE_PAUSED;
        updatePlaybackState();
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "MediaPlayer onCompletion");
        }
        boolean continousPlay = Configuration.isContinuousPlay(getApplicationContext(),
                getResources().getBoolean(R.bool.pref_continous_play));
        // The media player finished playing the current chapter, so we go ahead and start the
        // next.
        boolean bookFinished = false;
        if (continousPlay) {
            // Go to next song
            try {
                bookFinished = !playNextSong(true);
            } catch (IOException e) {
                if (Constants.DO_LOGGING) {
                    Log.e(TAG, "Failed playing next song on completition", e);
                }
            }
        } else {
            // Without continuous play the service stops after the current chapter.
            MusicManager.Item item = mRetriever.getItem(curPos + 1);
            // Without continuous play, the book counts as finished only when no chapter follows
            // the current one.
            if (item == null) {
                bookFinished = true;
            }
        }
        // If playNextSong started a chapter, playSong has moved the state to BUFFERING and this
        // block is skipped. Otherwise the state is still PAUSED, or STOPPED after a failure, and
        // the service stops.
        if (mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat
                .STATE_PAUSED) {
            // No next chapter is being prepared, so stop the service.
            if (bookFinished) {
                // The saved position, time and playing flag are cleared only after the last
                // chapter. Otherwise the next start would resume at the end of the book.
                clearPlayerState();
            }
            // Forced, as a failed next chapter leaves STOPPED, which an unforced stop ignores.
            processStopRequest(true);
        }
    }

    /**
     * Called when media player is done preparing.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        if (doStartPlaying) {
            // The media player is done preparing. That means we can start playing if we have
            // audio focus.
            mState = PlaybackStateCompat.STATE_PLAYING;
            updateNotification(mSongTitle);
            trackProgress = true;
            updateProgressBar();
        } else {
            mState = PlaybackStateCompat.STATE_PAUSED;
        }
        if (mPositionListener != null) {
            mPositionListener.stateChanged(mState, book, curPos);
        }
        configAndStartMediaPlayer(doStartPlaying);
        updatePlaybackState();
    }

    /**
     * Called when there's an audio focus change.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Stored before acting so configAndStartMediaPlayer sees the new focus value.
        mAudioFocus = focusChange;
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange ==
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (mPlayer != null && mPlayer.isPlaying()) {
                // Reapplies volume or pause for the new focus value. It only runs while actually
                // playing, so a player that is paused or preparing is left alone.
                configAndStartMediaPlayer(true);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // On regaining focus, playback resumes only if the service considers itself PLAYING. A
            // player paused by an earlier focus loss restarts here.
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                configAndStartMediaPlayer(true);
            }
        }
    }

    /**
     * Updates the notification.
     */
    void updateNotification(String text) {
        // Uses the same id as setUpAsForeground, so the foreground notification's text is replaced
        // in place. It dereferences book, so it must only run once a book has been set.
        mNotificationManager.notify(book.getInternalId().intValue(), getNotification(text));
    }

    private PendingIntent getAudioPendingIntent() {
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(getApplicationContext(), AudioPlayerFragment.AudioPlayerActivity.class);
        notificationIntent.putExtra("position", curPos);
        notificationIntent.putParcelableArrayListExtra("chapters", mRetriever.getChapters());
        notificationIntent.putExtra("book", (Parcelable) book);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                .FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, refreshing its extras
        // with the current chapter, chapter list and book.
        return PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Build a notification to be displayed by the fake foreground service (so that the media
     * service
     * is not killed by the system while it's playing).
     */
    private Notification getNotification(String text) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder
                (getApplicationContext(), TAG).setSmallIcon(R.drawable.notification)
                .setContentIntent(getAudioPendingIntent())
                .setContentTitle(text)
                .setContentText(book.getTitle())
                .setTicker(text)
                .setOngoing(true); // can't swipe notification away while music is playing

        if (bookLogoBitmap != null) {
            try {
                notificationBuilder.setLargeIcon(bookLogoBitmap.copy(bookLogoBitmap.getConfig(), true));
            } catch (IllegalStateException e) {
                //ignore
            }
        }
        return notificationBuilder.build();
    }

    /**
     * Configures service as a foreground service. A foreground service is a service that's doing
     * something the user is actively aware of (such as playing music), and must appear to the
     * user as a notification. That's why we create the notification here.
     */
    void setUpAsForeground(String text) {
        // Binds the service to the foreground under the book's internal id, so the book must be
        // set before playback starts. updateNotification posts under the same id and therefore
        // replaces this notification rather than adding a second one.
        startForeground(book.getInternalId().intValue(), getNotification(text));
    }

    /**
     * Releases everything held for playback when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (bookLogoImage != null) {
            bookLogoImage.removeImageViewListener();
        }
        if (bookLogoBitmap != null) {
            bookLogoBitmap.recycle();
            bookLogoBitmap = null;
        }
        if (retriverTask != null) {
            retriverTask.cancel(true);
        }
        // The session gets a final STOPPED state before it is released.
        mState = PlaybackStateCompat.STATE_STOPPED;
        updatePlaybackState();
        relaxResources(true);
        giveUpAudioFocus();
        if (mSession != null) {
            mSession.release();
        }
    }

    private int startId;
    private boolean isBinded;
    private final IBinder mBinder = new AudioServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        isBinded = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Service onUnbind");
        }
        isBinded = false;
        // A still-registered listener belongs to the client that just unbound, so it is dropped
        // and no further callbacks go to it.
        if (mPositionListener != null) {
            if (Constants.DO_LOGGING) {
                Log.w(TAG, "Position listener has been leaked");
            }
            mPositionListener = null;
        }
        // With no client left, an idle or paused service stops itself. A service that is playing
        // or buffering keeps running.
        if (mState == PlaybackStateCompat.STATE_STOPPED || mState == PlaybackStateCompat.STATE_PAUSED) {
            processStopRequest(true);
        }
        return super.onUnbind(intent);
    }


    public class AudioServiceBinder extends Binder {
        public void registerPositionListener(PositionChangeListener positionListener) {
            if (Constants.DO_LOGGING) {
                Log.v(TAG, "registerPositionListener");
            }
            mPositionListener = positionListener;
            if (mPositionListener != null) {
                // A new listener immediately receives the current state, book and chapter.
                mPositionListener.stateChanged(mState, book, curPos);
            }
        }

        public void unregisterPositionListener() {
            if (Constants.DO_LOGGING) {
                Log.v(TAG, "unregisterPositionListener");
            }
            mPositionListener = null;
        }

        public void seekTo(int msec) {
            // Unlike processSeekRequest, this seek is absolute and not clamped to the duration.
            if (mState == PlaybackStateCompat.STATE_PLAYING || mState == PlaybackStateCompat.STATE_PAUSED) {
                mPlayer.seekTo(msec);
            }
        }

        public void stop() {
            processStopRequest(true);
        }

        public StoreBook getCurrentItem() {
            return book;
        }
    }

    public interface PositionChangeListener {
        void onProgress(int duration, int progress, StoreBook book, int chapter);

        void onChapterChanged(int indexOfChapter, StoreBook book);

        void stateChanged(int state, StoreBook book, int chapter);

        void onError(Throwable th);
    }
}
