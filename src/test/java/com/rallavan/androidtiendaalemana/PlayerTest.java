/*
 * Tests the audio player, the reader and MusicService on books fetched from the local store
 * server. download() puts a book into the library, runs DownloaderService by hand until the book's
 * status says nothing more is needed, and gives Robolectric's player each WAV chapter's length.
 * openChapter() clicks a chapter in the chapter list and builds the player activity that the list
 * starts, bound to one shared MusicService controller. menu(), button() and session() then pass
 * commands to that service as the system would. Each test inspects the newest ShadowMediaPlayer,
 * since a new one is created for each chapter or after an error.
 */
package com.rallavan.androidtiendaalemana;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.media.session.MediaSession;
import android.support.v4.app.DialogFragment;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallavan.androidtiendaalemana.provider.LibraryManager;
import com.rallavan.androidtiendaalemana.receiver.MusicIntentReceiver;
import com.rallavan.androidtiendaalemana.service.DownloaderClientMarshaller;
import com.rallavan.androidtiendaalemana.service.DownloaderService;
import com.rallavan.androidtiendaalemana.service.MusicService;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.androidtiendaalemana.view.AudioPlayerFragment.AudioPlayerActivity;
import com.rallavan.androidtiendaalemana.view.ChapterListFragment.ChapterListActivity;
import com.rallavan.androidtiendaalemana.view.ConfigurationActivity;
import com.rallavan.model.StoreBook;
import com.rallavan.util.LocalBook;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player and reader (issue 7), on books downloaded from the stand-in store through the app's own download path. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The application object that every helper uses for its content resolver, preferences, files
     * and shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every ShadowMediaPlayer created in this test, in order of creation; player() reads the last
     * one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Null until the first audio chapter is opened or a test builds the service. restartService()
     * sets it back to null, so the next openChapter() creates a fresh service.
     */
    private ServiceController<MusicService> music;
    /**
     * Each onStartCommand call is given ++startId, so the ids go 1, 2, 3 within a test.
     */
    private int startId;

    @BeforeClass
    public static void server() throws Exception {
        LocalStore.ensureServer();
    }

    @Before
    public void host() {
        // Registered before each test, so that every player the app creates is added to this
        // instance's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Gets a book into the library as the app does and lets DownloaderService fetch its files. */
    private StoreBook download(String id) throws Exception {
        // Reads the book's JSON from the store. The "\\A" delimiter makes Scanner return the whole
        // stream as a single token.
        String json;
        try (InputStream in = new URL(StoreUrl.storeUrlFromRelativeUrlString("store/books/" + id + ".json", app)).openStream()) {
            json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The status METADATA_DOWNLOAD_REQUIRED gives DownloaderService work to do for this book.
        StoreBook book = LibraryManager.insertBookWithStatus(app, StoreBook.createFromJSON(new JSONObject(json).getJSONObject("book")),
                StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        // The app only records a started-service intent here. The test builds the service from
        // that queued intent and calls startCommand, because Robolectric does not run it on its
        // own.
        DownloaderClientMarshaller.startDownloadServiceIfRequired(app, book);
        ServiceController<DownloaderService> dl = Robolectric.buildService(DownloaderService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Reads the book from the provider again on each check, for up to 30 seconds, until its
        // status becomes NO_DOWNLOAD_REQUIRED.
        assertTrue(LocalStore.waitFor(() -> LibraryManager.getStoreBookFromRepositoryId(app.getContentResolver(), id).getStatus()
                == StoreBook.Status.NO_DOWNLOAD_REQUIRED, 30000));
        dl.destroy();
        // The host's part: a device decodes the WAV files; Robolectric's player is told their length.
        for (int i = 1; book.isAudio(); i++) {
            File file = LocalBook.getInstance(app).getBookAudioFileForAppStoreId(id, id + "-" + i);
            if (!file.exists()) {
                break;
            }
            try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
                // In a canonical WAV header, the byte rate is at offset 28 and the data size at
                // offset 40. Both are little-endian, so reverseBytes undoes RandomAccessFile's
                // big-endian readInt.
                wav.seek(28);
                int byteRate = Integer.reverseBytes(wav.readInt());
                wav.seek(40);
                int bytes = Integer.reverseBytes(wav.readInt());
                // Duration in ms is bytes * 1000 / byteRate, computed in long to avoid overflow;
                // for example, 560000 bytes at 8000 bytes/s gives 70000 ms. The second MediaInfo
                // argument, 0, is the preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)),
                        new ShadowMediaPlayer.MediaInfo((int) (bytes * 1000L / byteRate), 0));
            }
        }
        // Returns the provider's current row, not the copy inserted before the download.
        return LibraryManager.getStoreBookFromRepositoryId(app.getContentResolver(), id);
    }

    /** Taps a chapter in the book's chapter list and opens the player it asks for, bound to the music service. */
    private AudioPlayerActivity openChapter(StoreBook book, int index) throws Exception {
        ChapterListActivity list = Robolectric.buildActivity(ChapterListActivity.class,
                new Intent(app, ChapterListActivity.class).putExtra("item", (android.os.Parcelable) book)).setup().visible().get();
        GridView grid = list.findViewById(R.id.gridView);
        // Waits until the grid has more than index rows, so that the click below lands on a real
        // chapter.
        assertTrue(LocalStore.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > index, 20000));
        // List position index is 0-based, while chapter file names start at 1, so index 0 plays
        // file id-1.
        grid.performItemClick(null, index, index);
        // Robolectric only records the activity that the list asks for. The test checks it and
        // then builds it from the same intent.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), open.getComponent().getClassName());
        if (book.isAudio()) {
            // All chapters opened in one test share this service, so playback state carries over
            // from book to book.
            if (music == null) {
                music = Robolectric.buildService(MusicService.class).create();
            }
            Intent bind = new Intent(app, MusicService.class);
            // Makes the player's bindService for MusicService connect to this controller's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, MusicService.class), music.get().onBind(bind));
        }
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, open).setup().visible().get();
        // The condition is already true, so this call idles the main looper once and flushes
        // posted work. Later calls with the same form do the same.
        LocalStore.waitFor(() -> true, 0);
        return player;
    }

    /** Clicks a player menu entry; a command it starts goes to the service the manifest's filter names. */
    private void menu(AudioPlayerActivity player, int id) throws Exception {
        // Empties the started-service queue, so that what is read after the click is the menu's
        // own command.
        while (shadowOf(app).getNextStartedService() != null) {
            // Robolectric also lists bound services there
        }
        shadowOf(player).clickMenuItem(id);
        // Some menu entries start nothing; for example, previous on the first chapter, next on the
        // last, and read. Only a command that the package manager resolves to MusicService is
        // delivered.
        Intent command = shadowOf(app).getNextStartedService();
        if (command != null) {
            assertEquals(MusicService.class.getName(), app.getPackageManager().resolveService(command, 0).serviceInfo.name);
            music.get().onStartCommand(command, 0, ++startId);
        }
        LocalStore.waitFor(() -> true, 0);
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due. This is what moves
     * the shadow player's position and the screen's progress.
     */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowMediaPlayer player() {
        // Throws if no player exists yet, which is why tests first wait for players to be
        // non-empty.
        return players.get(players.size() - 1);
    }

    private DataSource chapterFile(StoreBook book, int chapter) {
        return DataSource.toDataSource(app, Uri.fromFile(LocalBook.getInstance(app)
                .getBookAudioFileForAppStoreId(book.getRepositoryId(), book.getRepositoryId() + "-" + chapter)));
    }

    private String text(AudioPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }


    /** The service goes away (the app left, the process ended); the next play starts a new one. */
    private void restartService() {
        // Unbinding and destroying the service drops its state in memory. Only what the app stored
        // elsewhere survives into the next service.
        music.get().onUnbind(new Intent(app, MusicService.class));
        music.destroy();
        music = null;
    }

    /** Hands what MusicIntentReceiver starts to the service, as the system does. */
    private void button(int keyCode) throws Exception {
        // An explicit broadcast to the receiver, carrying a key-down event for the given key.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MusicIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        LocalStore.waitFor(() -> true, 0);
        // After the looper idle, the receiver's started intent is waiting in the queue. It is
        // delivered with the next start id and then flushed.
        music.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        LocalStore.waitFor(() -> true, 0);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The session's callback, called the way the system's session service does (Robolectric's forwards no controller commands). */
    private MediaSession.Callback session() throws Exception {
        // Unwraps the service's mSession to the platform MediaSession, then follows two mCallback
        // fields to reach the callback object.
        return (MediaSession.Callback) field(field(((MediaSessionCompat) field(music.get(), "mSession"))
                .getMediaSession(), "mCallback"), "mCallback");
    }

    private void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // The value's type picks the setter. Anything that is not a Boolean or an Integer is cast
        // to String.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putString(key, (String) value);
        // commit writes the value synchronously, so code that runs right after sees it.
        e.commit();
    }

    @Test
    public void listenPlaysPausesSeeksAndChangesChapters() throws Exception {
        StoreBook book = download("1001");
        AudioPlayerActivity player = openChapter(book, 0);
        assertEquals("Kapitel 1", text(player, R.id.title));

        menu(player, R.id.play_menu);
        assertTrue(LocalStore.waitFor(() -> !players.isEmpty() && player().isReallyPlaying(), 10000));
        assertEquals(chapterFile(book, 1), player().getDataSource());
        play(5100);
        SeekBar bar = player.findViewById(R.id.player_audio_progress);
        // The bar's maximum is the duration in ms: 70000 ms, shown as total "01:10". At 5100 ms
        // the current time shows just the seconds, "05".
        assertEquals(70000, bar.getMax());
        assertEquals("05", text(player, R.id.player_audio_progress_time));
        assertEquals("01:10", text(player, R.id.player_audio_progress_total));

        bar.setProgress(30000);
        // setProgress alone does not seek. The seek is sent by the listener's onStopTrackingTouch,
        // as when a finger lifts.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        play(1100);
        // Seeking to 30000 ms and then playing for 1100 ms gives 31100 ms, shown as "31".
        assertEquals("31", text(player, R.id.player_audio_progress_time));

        menu(player, R.id.play_menu);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());

        menu(player, R.id.next_menu);
        assertEquals("Kapitel 2", text(player, R.id.title));
        menu(player, R.id.play_menu);
        assertTrue(LocalStore.waitFor(() -> player().isReallyPlaying(), 10000));
        assertEquals(chapterFile(book, 2), player().getDataSource());
        // A chapter chosen with next starts from its beginning.
        assertTrue(player().getCurrentPositionRaw() < 1000);

        menu(player, R.id.previous_menu);
        assertTrue(LocalStore.waitFor(() -> player().isReallyPlaying(), 10000));
        assertEquals("Kapitel 1", text(player, R.id.title));
        assertEquals(chapterFile(book, 1), player().getDataSource());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the platform's own Bitmap, which refuses to copy a recycled one
    public void switchingBooksPlaysTheSecondBooksChapter() throws Exception {
        StoreBook first = download("1004");
        StoreBook second = download("1001");
        menu(openChapter(first, 0), R.id.play_menu);
        // Waits as well for the service to hold the first book's logo bitmap, so that switching
        // books happens after it is loaded.
        assertTrue(LocalStore.waitFor(() -> !players.isEmpty() && player().isReallyPlaying()
                && field(music.get(), "bookLogoBitmap") != null, 10000));

        AudioPlayerActivity player = openChapter(second, 0);
        menu(player, R.id.play_menu);
        assertTrue(LocalStore.waitFor(() -> player().isReallyPlaying() && chapterFile(second, 1).equals(player().getDataSource()), 10000));
        // The foreground notification must show the second book's title, not the first one's.
        assertEquals(second.getTitle(), shadowOf(music.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void resumePointIsRestoredForItsChapterOnly() throws Exception {
        StoreBook book = download("1004");
        AudioPlayerActivity player = openChapter(book, 1);
        menu(player, R.id.play_menu);
        assertTrue(LocalStore.waitFor(() -> !players.isEmpty() && player().isReallyPlaying(), 10000));
        // Chapter index 1, which is file 2, plays for 8 seconds and is then paused before the
        // service is thrown away.
        play(8000);
        menu(player, R.id.play_menu);
        restartService();

        // another chapter after the restart starts at its beginning
        player = openChapter(book, 0);
        menu(player, R.id.play_menu);
        assertTrue(LocalStore.waitFor(() -> player().isReallyPlaying(), 10000));
        assertEquals(chapterFile(book, 1), player().getDataSource());
        // After the restart, chapter 1 starts near 0, so the saved point belongs to chapter 2
        // alone.
        assertTrue(player().getCurrentPositionRaw() < 1000);
        restartService();

        player = openChapter(book, 1);
        menu(player, R.id.play_menu);
        assertTrue(LocalStore.waitFor(() -> player().isReallyPlaying(), 10000));
        assertEquals(chapterFile(book, 2), player().getDataSource());
        int at = player().getCurrentPositionRaw();
        // Chapter 2 resumes at about the 8000 ms it was paused at.
        assertTrue("resumed at " + at, at >= 7900 && at < 9000);
        play(100);
        assertEquals("08", text(player, R.id.player_audio_progress_time));

        // focus changes and a pause keep the progress listened since, not the point it resumed at
        play(3000);
        // The listener from the last focus request recorded by Robolectric's AudioManager is
        // called directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A duck followed by a gain, then a transient loss followed by a gain.
        for (int change : new int[] {AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_GAIN,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN}) {
            focus.onAudioFocusChange(change);
            LocalStore.waitFor(() -> true, 0);
            at = player().getCurrentPositionRaw();
            assertTrue("at " + at + " after focus change " + change, at >= 11000);
        }
        session().onPause();
        session().onPlay();
        LocalStore.waitFor(() -> true, 0);
        assertTrue(player().isReallyPlaying());
        at = player().getCurrentPositionRaw();
        assertTrue("at " + at + " after pause and play", at >= 11000);
    }

    @Test
    public void serviceTakesPlayAfterAPlayerErrorAndOutlivesAUrlBeforeAnyBook() throws Exception {
        StoreBook book = download("1013");
        music = Robolectric.buildService(MusicService.class).create();
        // A URL command reaches a fresh service before any book has been played.
        music.get().onStartCommand(new Intent(MusicService.ACTION_URL, Uri.fromFile(LocalBook.getInstance(app)
                .getBookAudioFileForAppStoreId("1013", "1013-1"))), 0, ++startId);
        LocalStore.waitFor(() -> true, 0);
        assertTrue("nothing to play a URL for yet", players.isEmpty());

        AudioPlayerActivity player = openChapter(book, 0);
        menu(player, R.id.play_menu);
        assertTrue(LocalStore.waitFor(() -> !players.isEmpty() && player().isReallyPlaying(), 10000));
        play(2000);
        ShadowMediaPlayer failed = player();
        // Reports an unknown error with the IO extra, as a failed read would.
        failed.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        LocalStore.waitFor(() -> true, 0);
        menu(player, R.id.play_menu);
        // Play must create a new player, which is not the failed one, and play chapter 1 again.
        assertTrue("plays again", LocalStore.waitFor(() -> player() != failed && player().isReallyPlaying(), 10000));
        assertEquals(chapterFile(book, 1), player().getDataSource());
    }

    @Test
    public void playerOpenedWithoutChaptersShowsTheErrorAndCloses() throws Exception {
        StoreBook book = download("1013");
        // Opens the player directly with "book" and "position" extras, without the "chapters" list
        // that the notification's intent carries.
        ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(app, AudioPlayerActivity.class).putExtra("book", (Parcelable) book).putExtra("position", 0)).setup().visible();
        DialogFragment alert = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("AudioAlert");
        ((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        LocalStore.waitFor(() -> true, 0);
        assertTrue(screen.get().isFinishing());
        // Ends the screen's lifecycle, since the test built it outside openChapter().
        screen.pause().stop().destroy();
    }

    @Test
    public void sessionNotificationAndMediaButtonsReachTheService() throws Exception {
        StoreBook book = download("1013");
        AudioPlayerActivity player = openChapter(book, 0);
        menu(player, R.id.previous_menu);
        // Previous on the first chapter starts no command.
        assertNull("no previous chapter", shadowOf(app).getNextStartedService());
        menu(player, R.id.play_menu);
        assertTrue(LocalStore.waitFor(() -> !players.isEmpty() && player().isReallyPlaying(), 10000));

        Notification n = shadowOf(music.get()).getLastForegroundNotification();
        assertEquals(book.getTitle(), n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AudioPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(book, open.getParcelableExtra("book"));
        // Book 1013 has two chapters, which the notification's intent carries along with the book.
        assertEquals(2, open.getParcelableArrayListExtra("chapters").size());

        // Robolectric's session service forwards no controller commands: the test calls the session's
        // callback the way the system's session service does.
        MediaSession.Callback session = session();
        session.onSeekTo(10000);
        LocalStore.waitFor(() -> true, 0);
        session.onFastForward();
        LocalStore.waitFor(() -> true, 0);
        // No time passes between the calls, so seeking to 10000 ms and fast-forwarding gives
        // exactly 13000: a step of 3000 ms.
        assertEquals(13000, player().getCurrentPositionRaw());
        session.onRewind();
        session.onPause();
        LocalStore.waitFor(() -> true, 0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        // Rewind takes 13000 ms back to 10000 ms, and pause keeps it there.
        assertEquals(10000, player().getCurrentPositionRaw());
        session.onPlay();
        LocalStore.waitFor(() -> true, 0);
        assertTrue(player().isReallyPlaying());

        // Previous on the first chapter leaves chapter 1 playing.
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("stays on the first chapter", chapterFile(book, 1), player().getDataSource());
        button(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(LocalStore.waitFor(() -> player().isReallyPlaying(), 10000));
        assertEquals(chapterFile(book, 2), player().getDataSource());
        assertEquals("Kapitel 2", text(player, R.id.title));
        menu(player, R.id.next_menu);
        assertNull("no next chapter", shadowOf(app).getNextStartedService());
        // Next on the last chapter changes nothing. The headset hook then pauses playback.
        button(KeyEvent.KEYCODE_MEDIA_NEXT);
        button(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue("the last chapter plays on", LocalStore.waitFor(() -> player().isReallyPlaying(), 10000));
        assertEquals(chapterFile(book, 2), player().getDataSource());
        assertEquals("Kapitel 2", text(player, R.id.title));
    }

    @Test
    public void chapterEndStartsTheNextOnlyWithContinuousPlay() throws Exception {
        StoreBook book = download("1016");
        AudioPlayerActivity player = openChapter(book, 0);
        menu(player, R.id.play_menu);
        assertTrue(LocalStore.waitFor(() -> !players.isEmpty() && player().isReallyPlaying(), 10000));
        // The clock is moved 20500 ms without the preference set. Playback runs past chapter 1
        // into chapter 2.
        play(20500);
        assertTrue(LocalStore.waitFor(() -> player().isReallyPlaying(), 10000));
        assertEquals(chapterFile(book, 2), player().getDataSource());
        assertEquals("Kapitel 2", text(player, R.id.title));

        menu(player, R.id.previous_menu);
        assertTrue(LocalStore.waitFor(() -> player().isReallyPlaying(), 10000));
        // Written while chapter 1 plays, so the change must be seen when the chapter ends.
        prefs("pref_continous_play", false);
        play(20500);
        LocalStore.waitFor(() -> true, 0);
        // With continuous play off, the end of the chapter stops playback on chapter 1.
        assertTrue(!player().isReallyPlaying());
        assertEquals(chapterFile(book, 1), player().getDataSource());
        assertEquals("Kapitel 1", text(player, R.id.title));
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp") // Robolectric sets the chapter in fewer lines than a device: a short screen makes it longer than the view
    public void readModeShowsTheTextInTheChosenStyleAndScrolls() throws Exception {
        // Preferences are set before the player is built, so it reads them when it is created. The
        // font size is stored as a string, the scroll speed as an integer.
        prefs("pref_font_size", "24");
        prefs("pref_font_type", "serif");
        prefs("pref_ebook_color", "style_night");
        prefs("pref_autoscroll", true);
        prefs("pref_autoscroll_speed", 600);
        StoreBook book = download("1007");
        AudioPlayerActivity player = openChapter(book, 0);
        TextView text = player.findViewById(R.id.booktext);
        assertEquals(View.GONE, text.getVisibility());

        menu(player, R.id.read_menu);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.audiolayout).getVisibility());
        // The reader must show exactly the contents of the chapter's text file, apart from leading
        // and trailing whitespace.
        assertEquals(new String(Files.readAllBytes(LocalBook.getInstance(app).getBookTextFileForAppStoreId("1007", "1007-1").toPath()), "UTF-8").trim(),
                text.getText().toString().trim());
        // 24 sp is converted to pixels with the display's metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.getResources().getDisplayMetrics()), text.getTextSize(), 0.01);
        assertEquals(Typeface.SERIF, text.getTypeface());
        assertEquals(app.getColor(R.color.style_night_textColor), text.getCurrentTextColor());
        assertEquals(app.getColor(R.color.style_night_background), ((ColorDrawable) text.getBackground()).getColor());
        // Each check advances the clock 100 ms, for up to 8 seconds of wall time, until the text
        // has scrolled.
        assertTrue("autoscroll", LocalStore.waitFor(() -> {
            play(100);
            return text.getScrollY() > 0;
        }, 8000));

        // read_menu toggles between modes, so a second click goes back to the audio view.
        menu(player, R.id.read_menu);
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.audiolayout).getVisibility());
    }

    @Test
    public void toolMenuOpensTheBooksSettingsAndTheirChangeApplies() throws Exception {
        StoreBook book = download("1010");
        AudioPlayerActivity player = openChapter(book, 1);
        TextView text = player.findViewById(R.id.booktext);
        // Book 1010 opens straight in text view, with its chapter text loaded.
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getText().length() > 500);

        shadowOf(player).clickMenuItem(R.id.tool_menu);
        // The tool menu starts ConfigurationActivity for a result.
        Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(ConfigurationActivity.class.getName(), settings.getComponent().getClassName());
        // Built from the same intent, so the settings screen sees the extras that decide its
        // pages.
        ConfigurationActivity config = Robolectric.buildActivity(ConfigurationActivity.class, settings).setup().get();
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < config.getListAdapter().getCount(); i++) {
            pages.add(((PreferenceActivity.Header) config.getListAdapter().getItem(i)).getTitle(app.getResources()).toString());
        }
        assertTrue(pages.toString(), pages.contains(app.getString(R.string.prefs_ebook_title)));
        // The headers show the e-book page but not the audio page for this text book.
        assertTrue("a text book has no audio page", !pages.contains(app.getString(R.string.prefs_audio_title)));

        prefs("pref_font_size", "30");
        // Even a cancelled result applies the new size of 30 sp, so the player reads the font size
        // again on any result.
        shadowOf(player).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, app.getResources().getDisplayMetrics()), text.getTextSize(), 0.01);
    }
}
