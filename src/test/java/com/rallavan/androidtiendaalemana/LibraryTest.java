/*
 * Robolectric tests of the library: getting books, downloading their files, listing them in My
 * books, opening them, removing them and syncing a user's books, all against the local store
 * server. The app's download starts are only recorded by Robolectric. runStartedDownloads, called
 * inside waitFor conditions, feeds them into a single DownloaderService, so downloads only
 * progress while a test polls. Results are read back through the library content provider
 * (LibraryProvider.getUri with the codes each query uses), from notifications keyed by a book's
 * internal id, and from the files on disk. The service controller and startId are shared within a
 * test, and the service is destroyed after it. Book records are fetched from the server at
 * localhost:8080.
 */
package com.rallavan.androidtiendaalemana;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.rallavan.androidtiendaalemana.provider.LibraryManager;
import com.rallavan.androidtiendaalemana.provider.LibraryProvider;
import com.rallavan.androidtiendaalemana.service.DownloaderClientMarshaller;
import com.rallavan.androidtiendaalemana.service.DownloadProgressInfo;
import com.rallavan.androidtiendaalemana.service.DownloaderService;
import com.rallavan.androidtiendaalemana.utils.IabHelper;
import com.rallavan.androidtiendaalemana.utils.UserAccountHelper;
import com.rallavan.androidtiendaalemana.view.ChapterListFragment;
import com.rallavan.androidtiendaalemana.view.ConfigurationActivity;
import com.rallavan.androidtiendaalemana.view.MainActionBarActivity;
import com.rallavan.androidtiendaalemana.view.MyBooksListFragment;
import com.rallavan.androidtiendaalemana.view.UserLoginViewActivity;
import com.rallavan.model.StoreBook;
import com.rallavan.model.StoreUser;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.LocalBook;
import com.rallavan.util.download.service.impl.DownloadInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library: getting a book downloads it through the app's download service, My books lists it,
 * a downloaded book opens to its chapters, books are removed, and a user's books are synced.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Initialized when the test instance is built; JUnit builds a new instance for every test
     * method.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built by the first DownloaderService start that runStartedDownloads handles; it stays null
     * in tests that start no downloads.
     */
    private ServiceController<DownloaderService> service;
    /**
     * Raised once per delivered start, so each onStartCommand call gets a distinct, growing id.
     */
    private int startId;

    @BeforeClass
    public static void server() throws Exception {
        LocalStore.ensureServer();
    }

    @After
    public void stopService() {
        // Only a service that runStartedDownloads actually built is destroyed.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void gettingFreeBooksDownloadsEveryFileOfTheirChapters() throws Exception {
        // two books with audio and text, so that row ids of chapters and downloads differ in the second
        for (String id : new String[]{"1031", "1007"}) {
            // Each free receipt goes through the purchase path with no callback; that path is what
            // queues the downloads the loop below runs.
            IabHelper.purchaseResponseAsync(app, AndroidUtils.createUnsignedFreeReceipt(app, id), true, null, false, true);
        }
        for (String id : new String[]{"1031", "1007"}) {
            // runStartedDownloads always returns true, so it runs on every poll and also delivers
            // starts made while the test waits. The wait ends when the book is installed and its
            // notification reads completed, or after 30000 ms.
            assertTrue(LocalStore.waitFor(() -> runStartedDownloads() && status(id) == StoreBook.Status.NO_DOWNLOAD_REQUIRED
                    && app.getString(R.string.state_completed).equals(notificationText(book(id))), 30000));
            // the finished download shows no progress bar and no remaining time
            Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification((int) (long) book(id).getInternalId());
            // A progress maximum of 0 means the finished notification has no progress bar.
            assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertNull(done.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
            // each file in its chapter's row, at its full size, the book's progress at their sum
            long total = 0;
            Set<String> names = new HashSet<>();
            // Queries the book's download rows (code 9 with the internal id); each row decodes
            // into a DownloadInfo.
            try (Cursor rows = app.getContentResolver().query(LibraryProvider.getUri(9, book(id).getInternalId()), null, null, null, null)) {
                while (rows.moveToNext()) {
                    DownloadInfo info = DownloadInfo.fromCursor(rows);
                    File file = info.getFile();
                    names.add(file.getName());
                    // A file's name up to its first dot must be the chapterId of the chapter row
                    // its CHAPTERID points to, for example "1031-2.m4a" belongs to chapter
                    // "1031-2".
                    assertEquals(chapterIdOf(rows.getLong(rows.getColumnIndexOrThrow("CHAPTERID"))), file.getName().substring(0, file.getName().indexOf('.')));
                    // The size the server reports for the file's URI, the file length on disk and
                    // the recorded total bytes must all agree.
                    assertEquals(headSize(info.getUri()), file.length());
                    assertEquals(info.getTotalBytes(), file.length());
                    // Every row must end with status 200.
                    assertEquals(200, info.mStatus);
                    total += file.length();
                }
            }
            // Exactly the audio and text file of each of the two chapters. As a set, the
            // comparison ignores order, and a duplicate name would collapse into one entry.
            assertEquals(new HashSet<>(Arrays.asList(id + "-1.m4a", id + "-1.txt", id + "-2.m4a", id + "-2.txt")), names);
            // The book row's overall total and overall progress both equal the sum of the file
            // lengths.
            DownloadProgressInfo progress = DownloadProgressInfo.fromCursor(row(id));
            assertEquals(total, progress.mOverallTotal);
            assertEquals(total, progress.mOverallProgress);
        }
    }

    @Test
    public void aWaitingBookIsResumedAndFailuresEndNotInstalled() throws Exception {
        // With no book waiting in the library, the call reports that there is nothing to start.
        assertFalse(DownloaderClientMarshaller.startDownloadServiceIfRequired(app, null));
        // a paid book nobody bought: the server refuses its files
        StoreBook book = LibraryManager.insertBookWithStatus(app, fetchBook("1005"), StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        assertTrue(DownloaderClientMarshaller.startDownloadServiceIfRequired(app, null));
        // The server refuses the files of an unbought paid book, so the book falls back to
        // NOT_INSTALLED with the failed-preparing text.
        assertTrue(LocalStore.waitFor(() -> runStartedDownloads() && status("1005") == StoreBook.Status.NOT_INSTALLED
                && app.getString(R.string.state_failed_preparing_book).equals(notificationText(book)), 30000));
        // Code 3 with the internal id lists the book's chapters; the failed book has none.
        try (Cursor chapters = app.getContentResolver().query(LibraryProvider.getUri(3, book.getInternalId()), null, null, null, null)) {
            assertEquals(0, chapters.getCount());
        }
        // With the failed book no longer waiting, the call returns false again.
        assertFalse(DownloaderClientMarshaller.startDownloadServiceIfRequired(app, null));

        // the book's folder can't be made: the download fails and leaves no rows behind
        File folder = LocalBook.getInstance(app).bookFilesFolder("1013");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        StoreBook failing = LibraryManager.insertBookWithStatus(app, fetchBook("1013"), StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        // Here the book is passed in directly instead of being found among waiting books.
        DownloaderClientMarshaller.startDownloadServiceIfRequired(app, failing);
        assertTrue(LocalStore.waitFor(() -> runStartedDownloads() && status("1013") == StoreBook.Status.NOT_INSTALLED
                && app.getString(R.string.state_failed).equals(notificationText(failing)), 30000));
        // The failed download must leave no chapter rows and no download rows.
        assertEquals(0, count(LibraryProvider.getUri(3, failing.getInternalId())));
        assertEquals(0, count(LibraryProvider.getUri(9, failing.getInternalId())));
    }


    @Test
    public void myBooksFromTheMenuListsTheLibraryWithEachState() throws Exception {
        // Three books, one in each state the grid shows: installed, not installed, and
        // downloading.
        StoreBook ready = LibraryManager.insertBookWithStatus(app, fetchBook("1010"), StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        LibraryManager.insertBookWithStatus(app, fetchBook("1022"), StoreBook.Status.NOT_INSTALLED);
        StoreBook loading = LibraryManager.insertBookWithStatus(app, fetchBook("1034"), StoreBook.Status.DOWNLOAD_REQUIRED);
        // Stores progress for the downloading book through code 12: 1048576 and 524288 bytes,
        // which the cell shows as 0.5MB / 1.0MB, with 2048 on the progress bar.
        app.getContentResolver().update(LibraryProvider.getUri(12, loading.getInternalId()),
                new DownloadProgressInfo(1048576L, 524288L, 0L, 0f).getContentValues(), null, null);

        MainActionBarActivity main = Robolectric.buildActivity(MainActionBarActivity.class).setup().visible().get();
        MenuBuilder menu = new MenuBuilder(main);
        // The options menu fills in asynchronously, so the test rebuilds it into a cleared
        // MenuBuilder on each poll until a My books item appears. Clearing first keeps old items
        // from piling up.
        assertTrue(LocalStore.waitFor(() -> {
            menu.clear();
            main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            return itemTitled(menu, main.getString(R.string.my_books)) != null;
        }, 20000));
        // Runs the item as a tap would and expects the My books activity to be the next one
        // started.
        menu.performItemAction(itemTitled(menu, main.getString(R.string.my_books)), 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MyBooksListFragment.MyBooksListActivity.class.getName(), next.getComponent().getClassName());

        GridView grid = Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class, next).setup().visible().get().findViewById(R.id.gridView);
        // Exactly the three inserted books.
        assertTrue(LocalStore.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 10000));
        View cell = cell(grid, "1010");
        // An installed book shows neither the cloud icon nor progress, and it can be tapped.
        assertEquals(View.GONE, cell.findViewById(R.id.library_book_cloud).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.library_progress_bar_frame).getVisibility());
        assertTrue(cell.isEnabled());
        assertEquals(View.VISIBLE, cell(grid, "1022").findViewById(R.id.library_book_cloud).getVisibility());
        cell = cell(grid, "1034");
        assertEquals(View.VISIBLE, cell.findViewById(R.id.library_progress_bar_frame).getVisibility());
        assertEquals("0.5MB / 1.0MB", ((TextView) cell.findViewById(R.id.library_progress_description)).getText().toString());
        assertEquals(2048, ((ProgressBar) cell.findViewById(R.id.library_progress_bar)).getProgress());
        // A book that is still downloading can't be tapped.
        assertFalse(cell.isEnabled());

        // a change of status made elsewhere (the download service) reaches the grid
        LibraryManager.updateBookStatus(app.getContentResolver(), ready, StoreBook.Status.NOT_INSTALLED);
        assertTrue(LocalStore.waitFor(() -> cell(grid, "1010").findViewById(R.id.library_book_cloud).getVisibility() == View.VISIBLE, 10000));

        // tapping a book in the cloud queues its download
        int position = position(grid, "1022");
        // The cell is tapped by its position; its status changes right away, before any service
        // runs.
        grid.performItemClick(cell(grid, "1022"), position, grid.getItemIdAtPosition(position));
        assertEquals(StoreBook.Status.METADATA_DOWNLOAD_REQUIRED, status("1022"));
        // Skips started services without a "book" extra until it reaches the one for this book. If
        // there is none, start ends up null and the next line fails.
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !start.hasExtra("book")) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals("1022", ((StoreBook) start.getParcelableExtra("book")).getRepositoryId());
    }

    @Test
    public void openingADownloadedBookListsItsChapters() throws Exception {
        // Runs the full download of 1010 before My books opens.
        download("1010");
        GridView grid = myBooks().findViewById(R.id.gridView);
        assertTrue(LocalStore.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 10000));
        // Position 0, since the library holds only this book.
        grid.performItemClick(cell(grid, "1010"), 0, grid.getItemIdAtPosition(0));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChapterListFragment.ChapterListActivity.class.getName(), next.getComponent().getClassName());
        // Opening the book marks it as read, which happens asynchronously.
        assertTrue(LocalStore.waitFor(() -> book("1010").isRead(), 10000));

        GridView chapters = Robolectric.buildActivity(ChapterListFragment.ChapterListActivity.class, next).setup().visible().get().findViewById(R.id.gridView);
        // 1010 has two chapters, titled Kapitel 1 and Kapitel 2.
        assertTrue(LocalStore.waitFor(() -> chapters.getAdapter() != null && chapters.getAdapter().getCount() == 2, 10000));
        for (int i = 0; i < 2; i++) {
            View row = chapters.getAdapter().getView(i, null, chapters);
            assertEquals("Kapitel " + (i + 1), ((TextView) row.findViewById(R.id.chapter_title)).getText().toString());
        }
    }

    @Test
    public void chapterListOpensTheAskedSettingsOnlyOnceWhenRecreated() throws Exception {
        StoreBook book = LibraryManager.insertBookWithStatus(app, fetchBook("1010"), StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        Bundle args = new Bundle();
        // The "settings" flag goes inside the "extra_args" bundle, which travels with the book in
        // the intent.
        args.putBoolean("settings", true);
        Intent intent = new Intent(app, ChapterListFragment.ChapterListActivity.class)
                .putExtra("item", (Parcelable) book).putExtra("extra_args", args);
        ActivityController<ChapterListFragment.ChapterListActivity> list =
                Robolectric.buildActivity(ChapterListFragment.ChapterListActivity.class, intent).setup().visible();
        // On first creation the chapter list opens the settings screen because of the flag.
        assertEquals(ConfigurationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // back from the settings, the device is rotated
        list.recreate();
        LocalStore.waitFor(() -> true, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void myBooksUnbindsThePlayerWhenPausedBeforeItConnects() {
        // The activity is resumed but not made visible. The player service never connects under
        // Robolectric unless a binder is registered for it.
        ActivityController<MyBooksListFragment.MyBooksListActivity> books =
                Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class).create().start().resume();
        Fragment fragment = books.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Reads the fragment's private "serviceConnection" field so the test can check that exact
        // connection in the shadow's list of bound connections.
        ServiceConnection player = ReflectionHelpers.getField(fragment, "serviceConnection");
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(player));
        // Pausing must unbind even though onServiceConnected was never called.
        books.pause();
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(player));
    }

    @Test
    public void myBooksAccountResultRebuildsTheMenuWithTheAvatar() throws Exception {
        MyBooksListFragment.MyBooksListActivity activity = myBooks();
        // The account item is only usable once the sync item has appeared, which is also when the
        // menu's first build is done.
        assertTrue(waitForSyncItem(activity));
        MenuItem account = itemTitled(toolbarMenu(activity.getWindow().getDecorView()), activity.getString(R.string.user_account));
        // Before login the account item has no bitmap icon.
        assertFalse(account.getIcon() instanceof BitmapDrawable);
        ((MenuItemImpl) account).invoke();
        // The account screen is opened for a result.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        // the account screen logs in and keeps the avatar, then returns
        UserAccountHelper.saveAvatar(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), app);
        // Delivering RESULT_OK must make My books rebuild its menu and load the saved avatar as
        // the account icon.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent());
        LocalStore.waitFor(() -> true, 0);
        account = itemTitled(toolbarMenu(activity.getWindow().getDecorView()), activity.getString(R.string.user_account));
        assertTrue(account.getIcon() instanceof BitmapDrawable);
    }

    /** The menu of the screen's action bar. */
    private static Menu toolbarMenu(View view) {
        // Depth-first search of the view tree for the first Toolbar; returns its menu, or null if
        // none is found. The loop condition ends at once for any view that is not a ViewGroup.
        if (view instanceof Toolbar) {
            return ((Toolbar) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = toolbarMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    @Test
    public void removingContentKeepsTheBookInTheCloudAndRemovingTheBookAsksFirst() throws Exception {
        // Two fully downloaded books: one has only its content removed, the other leaves the
        // library.
        StoreBook kept = download("1010");
        StoreBook removed = download("1022");
        File keptFile = LocalBook.getInstance(app).getBookTextFileForAppStoreId("1010", "1010-1");
        File removedFile = LocalBook.getInstance(app).getBookTextFileForAppStoreId("1022", "1022-1");
        assertTrue(keptFile.exists() && removedFile.exists());
        MyBooksListFragment.MyBooksListActivity activity = myBooks();
        GridView grid = activity.findViewById(R.id.gridView);
        assertTrue(LocalStore.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 10000));
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Removing content needs My books' link to the download service. The test waits for the
        // sync item, which comes from that link, and then checks the link's field directly.
        assertTrue(waitForSyncItem(activity));
        assertNotNull(ReflectionHelpers.getField(fragment, "mRemoteService"));

        // Long-clicking the cell starts the action mode whose menu holds both delete actions.
        longClick(grid, "1010");
        ((ActionMode) ReflectionHelpers.getField(fragment, "mActionMode")).getMenu().performIdentifierAction(R.id.menu_delete_content, 0);
        // After the content is removed the book stays listed, now shown in the cloud.
        assertTrue(LocalStore.waitFor(() -> cell(grid, "1010").findViewById(R.id.library_book_cloud).getVisibility() == View.VISIBLE, 10000));
        assertEquals(StoreBook.Status.NOT_INSTALLED, status("1010"));
        // The text file is gone, the book has no chapter or download rows, and its overall total
        // is back to 0.
        assertFalse(keptFile.exists());
        assertEquals(0, count(LibraryProvider.getUri(3, kept.getInternalId())));
        assertEquals(0, count(LibraryProvider.getUri(9, kept.getInternalId())));
        assertEquals(0L, DownloadProgressInfo.fromCursor(row("1010")).mOverallTotal);

        longClick(grid, "1022");
        ((ActionMode) ReflectionHelpers.getField(fragment, "mActionMode")).getMenu().performIdentifierAction(R.id.menu_delete_library, 0);
        // Removing a book from the library first asks for confirmation; until the dialog is
        // confirmed the status is unchanged.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(StoreBook.Status.NO_DOWNLOAD_REQUIRED, status("1022"));
        // Confirming removes the row, the files and the chapters; the grid drops to one book.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(LocalStore.waitFor(() -> grid.getAdapter().getCount() == 1 && book("1022") == null, 10000));
        assertFalse(removedFile.exists());
        assertEquals(0, count(LibraryProvider.getUri(3, removed.getInternalId())));
    }

    @Test
    public void aVerifiedUsersBooksAreSyncedAndGoWhenAnotherUserLogsIn() throws Exception {
        // A book got before any login, so it has no sync source.
        StoreBook own = LibraryManager.insertBookWithStatus(app, fetchBook("1010"), StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        // Logs in a user; opening My books then syncs that user's books from the store.
        UserAccountHelper.login(StoreUser.fromJson("{\"email\":\"ana@example.com\",\"provider\":\"rallavan\"}"), "ana12345", app);
        // My books syncs the library of the logged-in user when it shows
        myBooks();
        // The synced books 1001 and 1002 must be downloaded to completion, not only listed.
        assertTrue(LocalStore.waitFor(() -> runStartedDownloads() && status("1001") == StoreBook.Status.NO_DOWNLOAD_REQUIRED
                && status("1002") == StoreBook.Status.NO_DOWNLOAD_REQUIRED, 30000));
        // Each synced book records the user's email as its syncSource.
        assertEquals("ana@example.com", row("1001").getString(row("1001").getColumnIndexOrThrow("syncSource")));
        assertTrue(LocalBook.getInstance(app).getBookTextFileForAppStoreId("1002", "1002-1").exists());

        // another user logs in: ana's synced books leave, the book got apart from the sync stays
        UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.userLogin)).setText("ben@example.com");
        ((TextView) login.findViewById(R.id.userPassword)).setText("ben12345");
        // Logging in as another user brings up a dialog, and confirming it removes the previous
        // user's synced books.
        login.onLoginClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only rows whose sync source was the previous user go; the book got apart from the sync
        // stays.
        assertTrue(LocalStore.waitFor(() -> book("1001") == null && book("1002") == null, 10000));
        assertNotNull(book(own.getRepositoryId()));
    }

    @Test
    public void aVersion7LibraryTakesSignedBooksAndDeletingABookDeletesItsChaptersAndDownloads() throws Exception {
        // library.db as version 7 left it, without the book columns that version 8 added
        File file = app.getDatabasePath("library.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE book (_id INTEGER PRIMARY KEY, title TEXT, author INTEGER, description TEXT, repositoryId TEXT, iconUrl TEXT, isAudio SHORT, isFree SHORT,"
                + " isNewIcon SHORT, isPromoIcon SHORT, textType TEXT, language TEXT, price TEXT, isRead SHORT, totalBytes LONG, currentBytes LONG, timeRemaining LONG, currentSpeed FLOAT, status INTEGER)");
        old.execSQL("CREATE UNIQUE INDEX repositoryUIndex ON book(repositoryId)");
        // Chapter and download rows reference their book, and their chapter, with ON DELETE
        // CASCADE. In SQLite this only takes effect when foreign keys are enabled on the
        // connection, which the delete at the end relies on.
        old.execSQL("CREATE TABLE chapter (_id INTEGER PRIMARY KEY, iconUrl TEXT, chapterId TEXT, position INTEGER, title TEXT, subtitle TEXT, author TEXT, summary TEXT,"
                + " isAudio SHORT, isText SHORT, isPdf SHORT, isAlwaysRead SHORT, duration INTEGER, pages INTEGER, bookId LONG REFERENCES book ON DELETE CASCADE)");
        old.execSQL("CREATE TABLE download_info (_id INTEGER PRIMARY KEY, FILE TEXT, URI TEXT, ETAG STRING, REDIRECTCOUNT INTEGER, RETRYAFTER INTEGER, FAILCOUNT INTEGER, CONTROL INTEGER,"
                + " STATUS INTEGER, LASTMOD LONG, CURRENTBYTES LONG, TOTALBYTES LONG, FILETYPE INTEGER, CHAPTERID LONG REFERENCES chapter ON DELETE CASCADE, BOOKID LONG REFERENCES book ON DELETE CASCADE)");
        // The version is stored in the file, which is how an open helper decides whether to
        // upgrade.
        old.setVersion(7);
        old.close();

        StoreBook signed = LibraryManager.insertBookWithStatus(app, StoreBook.createFromJSON(bookJson("1010").put("signature", "c2lnbmVk")),
                StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        // The signature survives the insert into the old file.
        assertEquals("c2lnbmVk", signed.getSignature());
        DownloaderClientMarshaller.startDownloadServiceIfRequired(app, signed);
        assertTrue(LocalStore.waitFor(() -> runStartedDownloads() && status("1010") == StoreBook.Status.NO_DOWNLOAD_REQUIRED, 30000));
        // The download fills download rows for the signed book.
        assertTrue(count(LibraryProvider.getUri(9, signed.getInternalId())) > 0);

        // One book row is deleted by repositoryId; the cascade must then empty its chapter and
        // download rows.
        assertEquals(1, app.getContentResolver().delete(LibraryProvider.getUri(1, 0L), "repositoryId = ?", new String[]{"1010"}));
        assertEquals(0, count(LibraryProvider.getUri(3, signed.getInternalId())));
        assertEquals(0, count(LibraryProvider.getUri(9, signed.getInternalId())));
    }

    // ------------------------------------------------------------------ helpers

    /** Gets the book into the library as a free purchase would and lets the download service fetch it. */
    private StoreBook download(String repositoryId) throws Exception {
        // Inserts the book as needing metadata, as a free purchase would, and starts the service
        // for it. It waits until the book is installed and returns the book re-read from the
        // library, with its internal id.
        StoreBook book = LibraryManager.insertBookWithStatus(app, fetchBook(repositoryId), StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
        DownloaderClientMarshaller.startDownloadServiceIfRequired(app, book);
        assertTrue(LocalStore.waitFor(() -> runStartedDownloads() && status(repositoryId) == StoreBook.Status.NO_DOWNLOAD_REQUIRED, 30000));
        return book(repositoryId);
    }

    private MyBooksListFragment.MyBooksListActivity myBooks() {
        return Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class).setup().visible().get();
    }

    /** Waits for My books' link to the running download service, which ends in a callback that shows the sync item. */
    private static boolean waitForSyncItem(MyBooksListFragment.MyBooksListActivity activity) throws Exception {
        // Builds the options menu afresh on each poll. The sync item is created hidden and only
        // turns visible through the service callback, so visibility is the signal. If the item is
        // missing altogether, itemTitled returns null.
        MenuBuilder menu = new MenuBuilder(activity);
        return LocalStore.waitFor(() -> {
            menu.clear();
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            return itemTitled(menu, activity.getString(R.string.syncronize)).isVisible();
        }, 10000);
    }

    private static MenuItem itemTitled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a null title into "null", so an item without a title never
            // matches a real one.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static int position(GridView grid, String repositoryId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) grid.getAdapter().getItem(i);
            // My books' cursor names the column "repositoryId", without the slash used by the
            // store's lists.
            if (repositoryId.equals(row.getString(row.getColumnIndexOrThrow("repositoryId")))) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + repositoryId);
    }

    /** The grid cell of the book, as the adapter binds it. */
    private static View cell(GridView grid, String repositoryId) {
        // Binds a fresh view with no convert view, so it shows the state the adapter binds now,
        // not the view currently on screen.
        return grid.getAdapter().getView(position(grid, repositoryId), null, grid);
    }

    private static void longClick(GridView grid, String repositoryId) {
        int position = position(grid, repositoryId);
        // Calls the long-click listener directly, with the position and row id the grid reports.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, repositoryId), position, grid.getItemIdAtPosition(position));
    }

    private Cursor row(String repositoryId) {
        // Code 1 queries book rows. The assertion makes a missing book fail here, and the cursor
        // is left on that book's row.
        Cursor row = app.getContentResolver().query(LibraryProvider.getUri(1, 0L), null, "repositoryId = ?", new String[]{repositoryId}, null);
        assertTrue(row.moveToFirst());
        return row;
    }

    private int count(android.net.Uri uri) {
        // Closes the cursor before returning its count.
        try (Cursor rows = app.getContentResolver().query(uri, null, null, null, null)) {
            return rows.getCount();
        }
    }

    /** Runs every start request of the download service the app made so far in one service, as the system does. */
    private boolean runStartedDownloads() {
        // Drains every start request recorded since the last call and skips those for other
        // services. The first DownloaderService start builds and creates the service. It also
        // registers its binder for binds to DownloaderService, so the app's bindService reaches
        // this same instance. Every start is then delivered to it with a new startId. The method
        // always returns true so it can sit in front of && inside waitFor conditions.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!DownloaderService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(DownloaderService.class, intent).create();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloaderService.class),
                        new ComponentName(app, DownloaderService.class), service.get().onBind(intent));
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        return true;
    }

    private StoreBook book(String repositoryId) {
        return LibraryManager.getStoreBookFromRepositoryId(app.getContentResolver(), repositoryId);
    }

    private StoreBook.Status status(String repositoryId) {
        StoreBook book = book(repositoryId);
        // Null when the book is not in the library, so callers can compare the status without a
        // separate existence check.
        return book == null ? null : book.getStatus();
    }

    private String chapterIdOf(long rowId) {
        // Code 5 is queried by row _id to turn a download row's CHAPTERID into the chapter's
        // chapterId text.
        try (Cursor chapter = app.getContentResolver().query(LibraryProvider.getUri(5, 0L), null, "_id = ?", new String[]{Long.toString(rowId)}, null)) {
            assertTrue(chapter.moveToFirst());
            return chapter.getString(chapter.getColumnIndexOrThrow("chapterId"));
        }
    }

    private String notificationText(StoreBook book) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the book's internal id narrowed from long to int; null text means
        // no notification was posted.
        Notification notification = shadowOf(manager).getNotification((int) (long) book.getInternalId());
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static long headSize(String uri) throws Exception {
        // Sends a HEAD request and takes the total size after the last '/' of Content-Range, for
        // example "bytes 0-99/12345" gives 12345. A response without that header makes this fail.
        java.net.HttpURLConnection head = (java.net.HttpURLConnection) new URL(uri).openConnection();
        head.setRequestMethod("HEAD");
        String range = head.getHeaderField("Content-Range");
        head.disconnect();
        return Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
    }

    /** The store's record of a book, as the app reads it when it gets one. */
    private static StoreBook fetchBook(String repositoryId) throws Exception {
        return StoreBook.createFromJSON(bookJson(repositoryId));
    }

    private static JSONObject bookJson(String repositoryId) throws Exception {
        // Fetches the store's JSON for the book. The Scanner delimiter \A reads the whole stream
        // as one token. The method returns the nested "book" object that StoreBook.createFromJSON
        // reads.
        try (InputStream in = new URL("http://localhost:8080/store/store/books/" + repositoryId + ".json").openStream()) {
            String json = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return new JSONObject(json).getJSONObject("book");
        }
    }
}
