package com.rallavan.androidtiendaalemana.view;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.service.MusicService;
import com.rallavan.androidtiendaalemana.utils.AndroidResources;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.model.Chapter;
import com.rallavan.model.Configuration;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.view.RemoteImageView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = AudioPlayerFragment.class.getName();
    private AppCompatTextView bookText;
    private AppCompatSeekBar timeProgress;
    private AppCompatTextView totalProgress;
    private AppCompatTextView actualProgress;


    private View seekBarContainer;

    private boolean ignoreProgress = false;
    private View readLayout;

    /**
     * Book
     */
    private StoreBook book;
    /**
     * The object representing the chapters
     */
    private Chapter[] chapters;
    /**
     * The position in the book
     */
    private int position = -1;
    private boolean pauseAutoScroll = false;


    /**
     * Handles the services connection / disconnecion waiting for syncronization
     * The synconization is required to accurately know whether the service
     * is bounded or disbounded at any given time
     */
    private final Object serviceConnectionLock = new Object();
    private ServiceConnection serviceConnection;
    private MusicService.AudioServiceBinder audioServiceBinder;

    /**
     * The last playback state reported by the service
     */
    private int state = PlaybackStateCompat.STATE_STOPPED;

    /**
     * Handles if we are in read mode or not
     */
    private boolean mIsReadMode;

    private View audioLayout;

    private Timer autoscrollTimer;

    /**
     * The refresh rate of the autoscroller
     */
    private static final int FPS = 25;

    /**
     * Accumulated scroll of the autoscroller. Needs to be a double
     * to keep the fractions of a pixel between ticks
     */
    private double mLastScroll = 0;

    /**
     * Used to define how much more time to wait before running
     * autoscroller
     */
    private boolean doDelayAutoscroll = false;

    /**
     * Represents the time in the system to wait before
     * running the autoscroller
     */
    private long timeToStartAutoscroll = 0;

    /**
     * Our options menus
     *
     * @param savedInstanceState see the reference
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (Constants.DO_LOGGING) Log.v(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.player_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (Constants.DO_LOGGING) Log.v(TAG, "onPrepareOptionsMenu");
        MenuItem actionReadMode = menu.findItem(R.id.read_menu);
        // Read mode can only be toggled for text chapters that are not always read
        actionReadMode.setVisible(
                chapters[position].isText() && !chapters[position].isAlwaysRead());

        if (isReadMode()) {
            actionReadMode.setIcon(R.drawable.notec);
            actionReadMode.setTitle(R.string.read_close);
        } else {
            actionReadMode.setIcon(R.drawable.note);
            actionReadMode.setTitle(R.string.read);
        }

        final boolean isAudio = chapters[position].isAudio();
        final MenuItem actionPlay = menu.findItem(R.id.play_menu);
        // Any state other than STATE_PLAYING shows the play icon.
        if (state != PlaybackStateCompat.STATE_PLAYING) {
            actionPlay.setIcon(R.drawable.av_play);
        } else {
            actionPlay.setIcon(R.drawable.av_pause);
        }
        actionPlay.setVisible(isAudio);

        // Next is enabled only before the last chapter and previous only after the first; the
        // actions repeat these checks.
        menu.findItem(R.id.next_menu).setEnabled(position < chapters.length - 1);
        menu.findItem(R.id.previous_menu).setEnabled(position > 0);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Helper method that fires a streaming/playing intent
     *
     * @param action The action that the stream can attend
     */
    private void startMusicService(String action) {
        startMusicService(action, 0);
    }

    /**
     * Helper method that fires a stream intent
     *
     * @param action The action for the music service
     * @param seek   The position to seek to, 0 for none
     */
    private void startMusicService(String action, int seek) {
        Intent startIntent = new Intent(action);
        // Explicit package makes the implicit action intent reach only this app's service.
        startIntent.setPackage("com.rallavan.androidtiendaalemana");
        // Seek 0 means no seek, so position 0 cannot be requested through this extra.
        if (seek != 0) {
            startIntent.putExtra("seek", seek);
        }
        startIntent.putExtra("book", (Parcelable) book);
        startIntent.putExtra("position", position);
        getActivity().startService(startIntent);
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // While the user drags, service progress updates must not move the thumb away from the
        // finger.
        ignoreProgress = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The binder can be cleared by onStop or a disconnect on another path, so it is read under
        // the lock.
        synchronized (serviceConnectionLock) {
            if (audioServiceBinder != null) {
                audioServiceBinder.seekTo(seekBar.getProgress());
            }
        }
        // Cleared after the seek so the next progress report already reflects the new position.
        ignoreProgress = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Constants.DO_LOGGING) Log.v(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.next_menu:
                if (Constants.DO_LOGGING)
                    Log.v(TAG, "next due to next menu click");
                nextAction();
                return true;
            case R.id.previous_menu:
                if (Constants.DO_LOGGING)
                    Log.v(TAG, "previous due to previous menu click");
                previousAction();
                return true;
            case R.id.play_menu:
                startMusicService(MusicService.ACTION_TOGGLE_PLAYBACK);
                return true;
            case android.R.id.home:
                Intent intent = new Intent();
                // Returns to an existing chapter list instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setClass(getActivity(), ChapterListFragment.ChapterListActivity.class);
                intent.putExtra("item", (Parcelable) book);
                startActivity(intent);
                return true;
            case R.id.tool_menu:
                Intent configIntent = new Intent(getActivity(), ConfigurationActivity.class);
                configIntent.putExtra("item", (Parcelable) book);
                // Request code ACTIVITY_CONFIG_RESULT is matched in onActivityResult to reapply styles
                // whatever the result code.
                startActivityForResult(configIntent, Constants.ACTIVITY_CONFIG_RESULT);
                return true;
            case R.id.read_menu:
                switchReadMode();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A position past the end is clamped to the last chapter; with no chapter list an error
        // dialog is shown and chapters stays null.
        position = getArguments().getInt("position");
        ArrayList<Chapter> chapterList = getArguments().getParcelableArrayList("chapters");
        if (chapterList == null) {
            showAudioAlertDialog();
        } else {
            chapters = chapterList.toArray(new Chapter[chapterList.size()]);
            if (position >= chapters.length)
                position = chapters.length - 1;
            book = getArguments().getParcelable("book");
        }
    }

    /**
     * Called as a result from the MusicService
     * that updates the changed state in the UI. It also sets
     * which stream the volume keys control for the new state
     *
     * @param state   The new playback state
     * @param chapterPosition The chapter position reported by the service
     */
    public void changeState(int state, int chapterPosition) {
        this.state = state;
        // STATE_PLAYING is treated as playing by the menu; STATE_STOPPED as stopped here.
        if (this.state == PlaybackStateCompat.STATE_STOPPED) {
            // Stopped: the volume keys go back to the default stream
            getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        } else {
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.player, container, false);

        audioLayout = v.findViewById(R.id.audiolayout);


        bookText = (AppCompatTextView) v.findViewById(R.id.booktext);
        readLayout = bookText;

        timeProgress = (AppCompatSeekBar) v.findViewById(R.id.player_audio_progress);
        timeProgress.setOnSeekBarChangeListener(this);

        totalProgress = (AppCompatTextView) v.findViewById(R.id.player_audio_progress_total);
        actualProgress = (AppCompatTextView) v.findViewById(R.id.player_audio_progress_time);

        seekBarContainer = v.findViewById(R.id.player_audio_progress_container);

        seekBarContainer.setVisibility(View.GONE);

        // enable scrolling on the book player
        bookText.setMovementMethod(ScrollingMovementMethod.getInstance());
        bookText.setClickable(false);

        bookText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        pauseAutoScroll = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        pauseAutoScroll = false;
                        break;
                }
                return false;
            }

        });
        applyConfiguration(v);
        return v;
    }

    /**
     * Transforms the milliseconds in time
     *
     * @param millis Millis of the audio
     * @return The time in String (00:00)
     */
    private String getTimeString(int millis) {
        StringBuilder buf = new StringBuilder();

        // e.g. 3723000 ms gives 1 h, 2 min, 3 s, shown as "01:02:03". Zero hours are dropped, and
        // zero minutes when there are no hours, so 65000 ms shows "01:05" and 5000 ms shows "05".
        int hours = millis / (1000 * 60 * 60);
        int minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = ((millis % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        if (hours > 0) {
            buf.append(String.format(Locale.US, "%02d", hours));
            buf.append(":");
        }
        if (minutes > 0 || hours > 0) {
            buf.append(String.format(Locale.US, "%02d", minutes));
            buf.append(":");
        }

        buf.append(String.format(Locale.US, "%02d", seconds));
        return buf.toString();
    }

    private void goToNext() {
        position++;
        changeBook(position, true);
    }

    private void goToPrevious() {
        position--;
        changeBook(position, true);
    }


    /**
     * Change the book styles and type stored on Configuration
     * The styles are bound to the already change view
     *
     * @param v The view to redraw
     */
    private void applyConfiguration(View v) {
        String styleRes = Configuration.getBookStyleResource(getActivity());
        if (Constants.DO_LOGGING) Log.v(TAG, "Setting style " + styleRes);
        int textColorId = AndroidResources.getColorId(styleRes + "_textColor");
        int backgroundColorId = AndroidResources.getColorId(styleRes + "_background");
        if (textColorId == -1) {
            textColorId = R.color.style_retro_textColor;
        }
        if (backgroundColorId == -1) {
            backgroundColorId = R.color.style_retro_background;
        }
        int textColor = ContextCompat.getColor(getContext(), textColorId);

        bookText.setTextColor(textColor);
        bookText.setBackgroundResource(backgroundColorId);
        bookText.setTypeface(Configuration.getFontTypeResource(getActivity()));
        bookText.setTextSize(Configuration.getFontSizeResource(getActivity()));
        updateContainerColor();

        restartAutoscroll();
    }

    /**
     * Helper method to call when encountering on Read Mode type situations
     *
     * @return <code>true</code> if the book is in Read Mode, <code>false</code> otherwise
     */
    private boolean isReadMode() {
        return mIsReadMode || chapters[position].isAlwaysRead();
    }

    /**
     * Starts the autoscroller
     */
    private void restartAutoscroll() {

        // Only one timer may run; a stale one would scroll twice as fast with old settings.
        if (autoscrollTimer != null) {
            autoscrollTimer.cancel();
        }

        boolean autoscroll = Configuration.isAutoscroll(
                getActivity(),
                getResources().getBoolean(R.bool.pref_autoscroll));
        if (autoscroll) {
            int twpm = Configuration.getAutoscrollSpeed(
                    getActivity().getApplicationContext(),
                    getResources().getInteger(R.integer.pref_autoscroll_speed));
            // Speed is a divisor in the delay and scroll formulas, so it is kept at 1 or more.
            if (twpm < 1) {
                twpm = 1;
            }
            final int textWordsPerMinute = twpm;
            autoscrollTimer = new Timer();
            // Resetting the fraction keeps leftovers from the old speed out of the new one.
            mLastScroll = 0;
            // First tick after one second, then every 1000/25 = 40 ms. Timer threads cannot touch
            // views, so each tick posts its work to the UI thread.
            autoscrollTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Checked on the timer thread; touch-down and onPause set pauseAutoScroll so
                    // the text is not moved under the user's finger or while hidden.
                    if (!pauseAutoScroll && isReadMode()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Layout layout = bookText.getLayout();
                                if (layout != null) {
                                    int line = getTextLine(layout, 2);
                                    int lineHeight = getTextLineHeight(layout, line);
                                    int chars = layout.getLineEnd(line) - layout.getLineStart(line);
                                    // An empty line would make the divisors below zero, so a
                                    // fallback width of 5 characters is used.
                                    if (chars < 1) chars = 5;

                                    // We need to recalculate if we're delaying it
                                    if (doDelayAutoscroll) {
                                        // One-shot flag: the first tick after a chapter is shown
                                        // turns it into a start time, so the delay is measured
                                        // from a laid-out text.
                                        doDelayAutoscroll = false;
                                        // Delay grows with line length and shrinks with speed;
                                        // e.g. 40 chars at speed 200 gives 2500*40/200 = 500 ms.
                                        timeToStartAutoscroll = System.currentTimeMillis() +
                                                (2500 * chars) / textWordsPerMinute;
                                    }

                                    if (System.currentTimeMillis() > timeToStartAutoscroll) {
                                        // Scroll a fraction of the line height per tick,
                                        // scaled by the speed and the characters in the line
                                        mLastScroll += ((lineHeight * textWordsPerMinute) / (double) (chars * 75));
                                        // Only whole pixels are scrolled; the fraction stays in
                                        // mLastScroll and adds up over later ticks.
                                        int scrollBy = (int) mLastScroll;
                                        if (scrollBy > 0) {
                                            mLastScroll -= scrollBy;
                                            // Line at the bottom edge of the visible text after
                                            // the step; scrolling stops once it would reach the
                                            // last line, so the end of the text stays on screen.
                                            int lastLine = layout.getLineForVertical(bookText.getScrollY() + scrollBy
                                                    + bookText.getHeight() - bookText.getTotalPaddingBottom() - bookText.getTotalPaddingTop());
                                            int totalLines = layout.getLineCount() - 1;
                                            if (lastLine < totalLines) {
                                                bookText.scrollTo(0, bookText.getScrollY() + scrollBy);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }, 1000, 1000 / FPS);
        }
    }

    /**
     * We need to delay the autoscroll when visualizating the actual chapter for the first time
     * in order to give time to the user to read it
     */
    private void setAutoscrollDelay() {
        doDelayAutoscroll = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Constants.DO_LOGGING) Log.v(TAG, "onStart");

        // Only audio books bind the music service; text books never receive progress or state
        // callbacks.
        if (book.isAudio()) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    if (Constants.DO_LOGGING) Log.v(TAG, "Service connected");
                    synchronized (serviceConnectionLock) {
                        audioServiceBinder = (MusicService.AudioServiceBinder) binder;
                        /**
                         * Register to the stream changes
                         * @see "MusicService.PositionChangeListener"
                         */
                        audioServiceBinder.registerPositionListener(new MusicService.PositionChangeListener() {

                            @Override
                            public void stateChanged(int newState, StoreBook book, int position) {
                                // Callbacks can arrive after the fragment is detached, when
                                // getActivity() would fail.
                                if(!isAdded()) {
                                    return;
                                }
                                // The service may report another book; only this book's events
                                // change the UI.
                                if (AudioPlayerFragment.this.book.equals(book))
                                    changeState(newState, position);
                            }

                            @Override
                            public void onChapterChanged(int position, StoreBook book) {
                                if(!isAdded()) {
                                    return;
                                }
                                if (AudioPlayerFragment.this.book.equals(book))
                                    changeBook(position, AudioPlayerFragment.this.position != -1 && AudioPlayerFragment.this.position != position);
                            }


                            @Override
                            public void onProgress(int max, int actual, StoreBook book, int chapterPosition) {
                                if(!isAdded()) {
                                    return;
                                }
                                if (AudioPlayerFragment.this.book.equals(book)) {
                                    // The seek bar appears only in audio view and only for the
                                    // chapter being shown.
                                    if ( !isReadMode() && seekBarContainer.getVisibility() == View.GONE && position == chapterPosition) {
                                        seekBarContainer.setVisibility(View.VISIBLE);
                                    }
                                    timeProgress.setMax(max);
                                    if (!ignoreProgress)
                                        timeProgress.setProgress(actual);

                                    actualProgress.setText(getTimeString(actual));
                                    totalProgress.setText(getTimeString(max));
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Not used
                            }
                        });
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    if (Constants.DO_LOGGING) Log.v(TAG, "Service disconnected");
                    synchronized (serviceConnectionLock) {
                        // The binder is released under the lock; onStop still unbinds the
                        // connection.
                        if (audioServiceBinder != null) {
                            audioServiceBinder.unregisterPositionListener();
                            audioServiceBinder = null;
                        }
                        if(!isAdded()) {
                            return;
                        }
                        // An unexpected disconnect means playback is gone; the dialog closes the
                        // activity.
                        showAudioAlertDialog();
                    }
                }
            };
            getActivity().bindService(new Intent(getActivity(),
                    MusicService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Constants.DO_LOGGING) Log.v(TAG, "onResume");
        changeBook(position, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Constants.DO_LOGGING) Log.v(TAG, "onPause");

        // Pausing first keeps timer ticks from scrolling while state is saved.
        pauseAutoScroll = true;
        // Audio books keep their chapter in the service, so only text books store the position
        // here.
        if (!book.isAudio()) {
            SharedPreferences sharedPref = Configuration.getStorePreferences(getActivity(), book);
            if (Constants.DO_LOGGING)
                Log.v(TAG, String.format(Locale.US, "savePlayerState position:%d", position));
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("position", position);
            editor.apply();
        }
        // Runs after the position write so saveReadMode sees the current chapter as the saved one.
        saveReadMode();
    }


    @Override
    public void onStop() {
        super.onStop();
        if (Constants.DO_LOGGING) Log.v(TAG, "onStop");

        synchronized (serviceConnectionLock) {
            if (audioServiceBinder != null) {
                if (Constants.DO_LOGGING) Log.v(TAG, "service connected, so trying to unbind");
                audioServiceBinder.unregisterPositionListener();
                audioServiceBinder = null;
            }
            // Unbinds what onStart bound, also before the connection or after a disconnect.
            if (serviceConnection != null) {
                getActivity().unbindService(serviceConnection);
                serviceConnection = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (autoscrollTimer != null) {
            autoscrollTimer.cancel();
        }

        super.onDestroyView();
    }

    /**
     * Moves to the chapter at the given position, if it exists
     *
     * @param newPosition The chapter position
     * @param scrollTo    <code>true</code> to scroll the texts back to the top
     */
    private void changeBook(int newPosition, boolean scrollTo) {
        // Out-of-range positions are ignored, so goToNext and goToPrevious never leave an invalid
        // index.
        if (newPosition < 0 || newPosition >= chapters.length)
            return;
        position = newPosition;
        changeView(scrollTo);
    }

    /**
     * When restoring the reading, we need to restore also its reading mode and
     * the position of the text.
     */
    private void restoreReadMode() {
        if (Constants.DO_LOGGING) Log.v(TAG, "restoreReadMode");
        setAutoscrollDelay();
        SharedPreferences sharedPref = Configuration.getStorePreferences(getActivity(), book);

        // Falls back to the current mode when nothing is saved; always-read chapters stay in read
        // mode.
        boolean isReadMode = sharedPref.getBoolean("readmode", isReadMode())
            || chapters[position].isAlwaysRead();
        changeReadMode(isReadMode);

        final int savedPosition = sharedPref.getInt("position", -1);

        // The text offset is restored only when the saved chapter is this one.
        if (savedPosition == position) {
            // Scroll to position in book when done redrawing.
            final int offset = sharedPref.getInt("readposition", 0);

            scrollToBookTextOffset(offset);
            if (Constants.DO_LOGGING)
                Log.v(TAG, String.format(Locale.US, "return restoreReadMode mIsReadMode:%b  offset:%d", isReadMode(), offset));
        }
    }

    /**
     * Saves the current Read mode (read, no read)
     * and the text position when this chapter is the saved one
     */
    private void saveReadMode() {
        SharedPreferences sharedPref = Configuration.getStorePreferences(getActivity(), book);

        final int savedPosition = sharedPref.getInt("position", -1);
        // Text position is stored only for the chapter recorded under "position".
        if (savedPosition == position) {
            final int offset = getTextOffset();
            if (Constants.DO_LOGGING)
                Log.v(TAG, String.format(Locale.US, "saveReadMode mIsReadMode:%b  offset:%d", isReadMode(), offset));
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("readmode", isReadMode());
            // -1 means no layout yet; the previous offset is then kept.
            if (offset >= 0) {
                editor.putInt("readposition", offset);
            }
            editor.apply();
        }

    }

    private void saveReadModeState() {
        if (Constants.DO_LOGGING)
            Log.v(TAG, String.format(Locale.US, "saveReadModeState mIsReadMode:%b", isReadMode()));
        SharedPreferences.Editor editor = Configuration.getStorePreferences(getActivity(), book).edit();
        editor.putBoolean("readmode", isReadMode());
        editor.apply();
    }

    /**
     * Switch the reading view from audio to read mode
     */
    private void switchReadMode() {
        if (Constants.DO_LOGGING) Log.v(TAG, "switchReadMode");
        changeReadMode(!mIsReadMode);
    }

    /**
     * Change the reading view from audio to read mode
     *
     * @param useReadMode <code>true</code> if we need read mode, <code>false</code> otherwise
     */
    private void changeReadMode(boolean useReadMode) {
        if (Constants.DO_LOGGING) Log.v(TAG, "changeReadMode - " + useReadMode);
        mIsReadMode = useReadMode;
        // Saved at once so the mode survives even without a later onPause.
        saveReadModeState();

        readLayout.setVisibility((useReadMode) ? View.VISIBLE : View.GONE);
        audioLayout.setVisibility((useReadMode) ? View.GONE : View.VISIBLE);
        updateContainerColor();
        getActivity().supportInvalidateOptionsMenu();
        if (useReadMode) {
            seekBarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the container color in case a new style had been added.
     * The color is looked up as the resource '[style]_background'.
     */
    private void updateContainerColor() {
        if (isReadMode()) {
            String styleRes = Configuration.getBookStyleResource(getActivity());
            int backgroundColorId = AndroidResources.getColorId(styleRes + "_background");
            if (backgroundColorId == -1) {
                backgroundColorId = R.color.style_retro_background;
            }
            readLayout.setBackgroundResource(backgroundColorId);
        }
    }

    /**
     * Refresh the View when given a new position
     *
     * @param scrollTo <code>true</code> to scroll the texts back to the top
     */
    private void changeView(boolean scrollTo) {
        // Can be called before the view exists or after it is gone.
        if (getView() == null)
            return;

        ((AppCompatTextView) getView().findViewById(R.id.title))
                .setText(chapters[position].getTitle());
        ((AppCompatTextView) getView().findViewById(R.id.author))
                .setText((chapters[position].getSubtitle() != null && !chapters[position]
                        .getSubtitle().equals("null")) ? chapters[position]
                        .getSubtitle() : null);
        final RemoteImageView picture = (RemoteImageView) getView().findViewById(R.id.picture);

        if (chapters[position].isText()) {
            try {
                bookText.setText(chapters[position]
                        .readText(getActivity(), book));
            } catch (IOException e) {
                if (Constants.DO_LOGGING) Log.e(TAG, "Failed setting text of book", e);
                // no text rather than the previous chapter's under this chapter's title
                bookText.setText(null);
            }
        }

        final AppCompatTextView summary = (AppCompatTextView) getView()
                .findViewById(R.id.summary_long);
        String summaryString = chapters[position].getSummary();
        summary.setVisibility((TextUtils.isEmpty(summaryString) || summaryString.trim().equalsIgnoreCase("null")) ? View.GONE : View.VISIBLE);
        summary.setText(summaryString);

        final Runnable imageLoader = new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("height", Integer.toString(picture.getHeight())));
                params.add(new BasicNameValuePair("width", Integer.toString(picture.getWidth())));
                picture.loadImageFromUrl(
                        StoreUrl.storeUrlFromRelativeUrlStringWithParams(
                                String.format(Locale.US, "store/image/%s/chapters/%s", book.getRepositoryId(), chapters[position].getChapterId()), params, getActivity()),
                        false, false);
            }
        };
        // load the image once the view has its size
        picture.setCallback(imageLoader);
        picture.post(imageLoader);
        ViewCompat.setAlpha((AppCompatImageView) getView().findViewById(R.id.player_background), 0.1f);

        if (scrollTo) {
            postScrollTo(summary, 0);
        }
        if (scrollTo) {
            if (Constants.DO_LOGGING) Log.v(TAG, "Scrolling bookt to 0");
            scrollToBookTextY(0);
            // After jumping to a new chapter, the top position is stored for it.
            saveReadMode();
        } else {
            restoreReadMode();
        }
        // Clears the pause set by onPause once the chapter is shown again.
        pauseAutoScroll = false;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Goes to the next chapter, through the music service for audio books
     */
    private void nextAction() {
        // Does nothing on the last chapter.
        if (position >= chapters.length - 1) {
            return;
        }

        if (!book.isAudio()) {
            goToNext();
        } else {
            startMusicService(MusicService.ACTION_NEXT);
        }
    }

    /**
     * Goes to the previous chapter, through the music service for audio books.
     * Does nothing on the first chapter.
     */
    private void previousAction() {
        if (position <= 0) {
            return;
        }

        if (!book.isAudio()) {
            goToPrevious();
        } else {
            startMusicService(MusicService.ACTION_PREVIOUS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Constants.DO_LOGGING) Log.v(TAG, "onActivityResult");
        switch (requestCode) {
            case Constants.ACTIVITY_CONFIG_RESULT:
                applyConfiguration(getView());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Scrolls to Book view by a given offset,
     * used when saving the book text position to redraw it
     *
     * @param offset Offset in text position
     */
    private void scrollToBookTextOffset(final int offset) {
        // Posted so the text layout exists when the offset is mapped to a line.
        bookText.post(new Runnable() {
            @Override
            public void run() {
                Layout layout = bookText.getLayout();
                if (layout != null) {
                    int line = layout.getLineForOffset(offset);
                    if (line >= 0 && line <= layout.getLineCount() - 1) {
                        int positionY = layout.getLineTop(line);
                        bookText.scrollTo(0, positionY);
                    }
                } else {
                    if (Constants.DO_LOGGING)
                        Log.d(TAG, "Layout was not ready to scroll...");
                }
            }
        });
    }

    /**
     * Scrolls to Book view by a given Y position in text
     *
     * @param y Position in the text to scroll (i.e. '500' equals 500 pixels)
     */
    private void scrollToBookTextY(final int y) {
        bookText.post(new Runnable() {
            @Override
            public void run() {
                bookText.scrollTo(0, y);
            }
        });
    }

    /**
     * Gets the position of the text in char
     *
     * @return The position of the text in char. -1 if the text has no layout yet
     */
    private int getTextOffset() {
        Layout layout = bookText.getLayout();
        if (layout == null)
            return -1;
        else {
            // Divisor 4 here against 2 in the autoscroller: the saved line is the one mostly
            // visible at the top.
            int line = getTextLine(layout, 4);
            return layout.getLineStart(line);
        }

    }

    /**
     * Get the line where the vertical text coordinate is in
     *
     * @param layout  The layout to extract the text from
     * @param divisor the divisor to consider the last line as the most probable e.g. 5, 4 ,3
     * @return The position of the line
     */
    @SuppressWarnings("WeakerAccess")
    private int getTextLine(Layout layout, int divisor) {
        int scrollY = bookText.getScrollY();
        int line = layout.getLineForVertical(scrollY);
        // If the top line is hidden by more than 1/divisor of its height, the next line counts as
        // the current one; e.g. height 40, divisor 4: more than 10 px hidden moves to the next
        // line.
        if (layout.getLineTop(line) < scrollY
                - (getTextLineHeight(layout, line) / divisor))
            line++;
        // Result is clamped to 0..lineCount-1 so callers can pass it straight to Layout lookups.
        if (line < 0)
            line = 0;
        else if (line >= layout.getLineCount())
            line = layout.getLineCount() - 1;
        return line;
    }

    /**
     * Get the line where the vertical text coordinate is in and give us the absolute height
     *
     * @param layout Line marks
     * @param line   The line to get the height from
     * @return The height of the line
     */
    @SuppressWarnings("WeakerAccess")
    private int getTextLineHeight(Layout layout, int line) {
        if (line < 0 || line >= layout.getLineCount())
            return 0;
        // Ascent is negative in Layout, so negating it and adding the descent gives the full line
        // height.
        return -layout.getLineAscent(line) + layout.getLineDescent(line);
    }

    private void postScrollTo(final AppCompatTextView textView, final int y) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                textView.scrollTo(0, y);
            }
        });
    }


    /**
     * Shows a dialog fragment when failed to read audio
     */
    private void showAudioAlertDialog() {
        new AudioAlertDialogFragment().show(getActivity().getSupportFragmentManager(), "AudioAlert");
    }

    /**
     * DialogFragment to alert the user when there was an error
     * when loading the Audio
     */
    public static class AudioAlertDialogFragment extends AppCompatDialogFragment {

        @NonNull
        @Override
        public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(R.string.error_title)
                    .setMessage(R.string.book_audioload_failed)
                    .setNeutralButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                    getActivity().finish();
                                }
                            })
                    .create();
        }
    }


    /**
     * Hosting Activity for showing the Audio Player fragment
     */
    public static class AudioPlayerActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            ActionBar actionBar = getSupportActionBar();
            // Extras are copied into the fragment, which reads "position", "chapters" and "book"
            // from them.
            StoreBook item = getIntent().getExtras().getParcelable("book");
            if (actionBar == null) {
                if (item != null) {
                    setTitle(item.getTitle());
                }
            } else {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (item != null) {
                    actionBar.setTitle(item.getTitle());
                    if (item.getAuthor() != null) {
                        actionBar.setSubtitle(item.getAuthor());
                    }
                }
                actionBar.setDisplayShowTitleEnabled(true);
            }

            // During initial setup, plug in the details fragment.
            if (savedInstanceState == null) {
                // Without a chapter list there is nothing to play: only the error dialog is shown,
                // and closing it closes the screen.
                if (getIntent().getExtras().getParcelableArrayList("chapters") == null) {
                    new AudioAlertDialogFragment().show(getSupportFragmentManager(), "AudioAlert");
                    return;
                }
                AudioPlayerFragment fragment = new AudioPlayerFragment();
                fragment.setArguments(new Bundle(getIntent().getExtras()));
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment).commit();
            }
        }
    }
}
