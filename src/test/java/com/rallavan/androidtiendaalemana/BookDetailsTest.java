/*
 * Robolectric tests of the book details screen, run against a local store server that LocalStore
 * starts once for the class. Each test reaches the details activity in one of two ways: by tapping
 * a book in the main screen's featured grid (tapFeatured, then open), or through a deep link or
 * explicit intent. Loads finish asynchronously, so the tests poll the views with
 * LocalStore.waitFor and a timeout. Expected text comes straight from the JSON files under
 * stubs/server/data, read by dataBook, assertShowsBook and pages. Purchases go through the billing
 * service installed before each test, and their outcome is checked in the library provider and in
 * LocalStore's record of started downloads.
 */
package com.rallavan.androidtiendaalemana;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.rallavan.androidtiendaalemana.provider.LibraryManager;
import com.rallavan.androidtiendaalemana.utils.IabHelper;
import com.rallavan.androidtiendaalemana.utils.IabResult;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.androidtiendaalemana.view.BookDetailsFragment;
import com.rallavan.androidtiendaalemana.view.ChapterListFragment;
import com.rallavan.androidtiendaalemana.view.MainActionBarActivity;
import com.rallavan.model.StoreBook;
import com.rallavan.util.AndroidUtils;
import com.rallavan.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {

    /**
     * Assigned in billing() before every test, so each test method sees the current Robolectric
     * application.
     */
    private Application app;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test in the class; every test below depends on the store answering
        // through it.
        LocalStore.ensureServer();
    }

    @Before
    public void billing() {
        app = RuntimeEnvironment.getApplication();
        // A new billing service instance is installed before every test, so purchases made in one
        // test are not seen by the next through the same object.
        LocalStore.installBilling(new BillingServiceStandIn());
    }

    /** Taps the book in the store's featured tab and returns the intent the tap starts. */
    private Intent tapFeatured(String repositoryId) throws Exception {
        // setup().visible() takes the activity through create, start and resume and attaches its
        // window, so the grid is laid out and its adapter gets filled.
        MainActionBarActivity main = Robolectric.buildActivity(MainActionBarActivity.class).setup().visible().get();
        final GridView grid = main.findViewById(R.id.gridView);
        // The featured list loads asynchronously. The test waits up to 20000 ms for at least one
        // row, and fails here rather than searching an empty grid.
        assertTrue(LocalStore.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20000));
        return tap(main, grid, repositoryId);
    }

    /**
     * Reads each adapter row as a Cursor and matches the "/repositoryId" column (the slash is part
     * of the column name this cursor uses). It clicks the first match and returns the next
     * activity the Robolectric shadow recorded as started, which is null if the click started
     * nothing. If no row matches, it throws.
     */
    private static Intent tap(Activity activity, AdapterView<?> list, String repositoryId) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            if (repositoryId.equals(row.getString(row.getColumnIndexOrThrow("/repositoryId")))) {
                // The click passes a null view; the item click listener only gets the position and
                // the row id.
                list.performItemClick(null, i, adapter.getItemId(i));
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("book " + repositoryId + " is not in the list");
    }

    private static BookDetailsFragment.BookDetailsActivity open(Intent intent) {
        // Checks the intent's target before building, so a tap that leads elsewhere fails on this
        // comparison instead of on a confusing activity error.
        assertEquals(BookDetailsFragment.BookDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BookDetailsFragment.BookDetailsActivity.class, intent).setup().visible().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Re-reads books.json from the working directory on every call and returns the first entry
     * whose repositoryId matches. An unknown id fails with the id as the message.
     */
    private static JSONObject dataBook(String repositoryId) throws Exception {
        JSONArray books = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/books.json")),
                StandardCharsets.UTF_8));
        for (int i = 0; i < books.length(); i++) {
            if (books.getJSONObject(i).getString("repositoryId").equals(repositoryId)) {
                return books.getJSONObject(i);
            }
        }
        throw new AssertionError(repositoryId);
    }

    private void assertShowsBook(final Activity details, String repositoryId, String price) throws Exception {
        JSONObject book = dataBook(repositoryId);
        // Waits on the title only. Once it is non-empty, the other fields are compared at once, on
        // the assumption that they are bound in the same pass.
        assertTrue(LocalStore.waitFor(() -> text(details, R.id.book_details_title).length() > 0, 20000));
        assertEquals(book.getString("title"), text(details, R.id.book_details_title));
        JSONArray authors = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/authors.json")),
                StandardCharsets.UTF_8));
        // The author is looked up by position: authorId 1 is element 0. authors.json must
        // therefore list authors in id order with no gaps.
        JSONObject author = authors.getJSONObject(book.getInt("authorId") - 1);
        assertEquals(author.getString("name") + " " + author.getString("surname"), text(details, R.id.book_details_author));
        assertEquals(book.getString("description"), text(details, R.id.book_details_description));
        // The kind label is chosen from the book's isAudio flag: the audio string when true, the
        // text string otherwise.
        assertEquals(details.getString(book.getBoolean("isAudio") ? R.string.book_details_audio : R.string.book_details_text),
                text(details, R.id.book_details_kind));
        // A null price skips this check, for callers that don't know the price in advance.
        // Otherwise the test waits, because the price can be filled in after the other fields.
        assertTrue(price == null || LocalStore.waitFor(() -> price.equals(text(details, R.id.book_details_price)), 20000));
        // The action bar title must also be the book title, not only the view inside the page.
        assertEquals(book.getString("title"), ((AppCompatActivity) details).getSupportActionBar().getTitle().toString());
    }

    /**
     * Counts pages as in the app's totals line. Each chapter's text gives ceil(length / 500) pages
     * through (length + 499) / 500: 500 characters give 1 page, 501 give 2, and an empty text
     * gives 0. An id missing from chapters.json throws.
     */
    private static int pages(String repositoryId) throws Exception {
        JSONArray chapters = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/chapters.json")),
                StandardCharsets.UTF_8)).getJSONArray(repositoryId);
        int pages = 0;
        for (int i = 0; i < chapters.length(); i++) {
            pages += (chapters.getJSONObject(i).getString("text").length() + 499) / 500;
        }
        return pages;
    }

    private static void click(Activity activity, int id) {
        View button = activity.findViewById(id);
        // performClick calls the listener even on a disabled view, so this check is what makes a
        // disabled button fail the test.
        assertTrue(button.isEnabled());
        button.performClick();
    }

    @Test
    public void showsTheTappedBookWithPriceAndChapterTotals() throws Exception {
        // Book 1006 is a paid text book, shown at 4,99 €.
        final BookDetailsFragment.BookDetailsActivity details = open(tapFeatured("1006"));
        assertShowsBook(details, "1006", "4,99 €");
        // An unowned paid book offers the buy label.
        assertEquals(details.getString(R.string.book_details_buy), text(details, R.id.book_details_get_btn));
        // A text book: its totals leave the duration out.
        assertTrue(LocalStore.waitFor(() -> details.findViewById(R.id.book_details_totals).getVisibility() == View.VISIBLE, 20000));
        assertEquals("4 capítulos · " + pages("1006") + " páginas", text(details, R.id.book_details_totals));
    }

    @Test
    public void deepLinkFetchesTheBookByItsId() throws Exception {
        Activity main = Robolectric.buildActivity(MainActionBarActivity.class).setup().get();
        // The deep link carries the id as its query. openUri must start the details screen with
        // "item" as that plain id string, so the activity fetches the book itself instead of
        // receiving a parceled one.
        StoreUrl.openUri(main, new Bundle(), "lmandroidtiendaalemana:///bookDetail?1004");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("1004", intent.getStringExtra("item"));
        // 1004 is free, so its price field shows the free string.
        assertShowsBook(open(intent), "1004", main.getString(R.string.free));
    }

    @Test
    public void deepLinkToAnUnknownBookSaysSo() throws Exception {
        // No book has id 9999: the fetch fails, the message container shows the loading error, and
        // the content area stays hidden.
        final Activity details = open(new Intent(app, BookDetailsFragment.BookDetailsActivity.class).putExtra("item", "9999"));
        assertTrue(LocalStore.waitFor(() -> details.findViewById(R.id.book_details_message_container).getVisibility() == View.VISIBLE, 20000));
        assertEquals(details.getString(R.string.book_details_error_loading), text(details, R.id.book_details_message_txt));
        assertEquals(View.GONE, details.findViewById(R.id.book_details_content).getVisibility());
    }

    @Test
    public void listsTheChaptersWithTheirTotals() throws Exception {
        // Book 1031 has two chapters with both audio and text.
        final Activity details = open(tapFeatured("1031"));
        final View chapters = details.findViewById(R.id.book_details_chapters);
        final GridView grid = chapters.findViewById(R.id.gridView);
        // Waits for exactly 2 chapter rows before reading the totals.
        assertTrue(LocalStore.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 20000));
        // Audio and text: 50 s + 20 s and the pages of both texts.
        assertEquals("2 capítulos · 1:10 · " + pages("1031") + " páginas", text(details, R.id.book_details_totals));
        // The chapter grid starts collapsed; the chapters button shows it.
        assertEquals(View.GONE, grid.getVisibility());
        chapters.findViewById(R.id.storechapters_btn).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Binds row 1 (the second chapter) through the adapter directly, with no convert view.
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Kapitel 2", ((TextView) row.findViewById(R.id.storechapter_title)).getText().toString());
    }

    @Test
    public void stripsShowOtherBooksAndOpenThem() throws Exception {
        final Activity details = open(tapFeatured("1031"));
        // strips and titles are parallel arrays: entry i of titles is the heading of the strip at
        // strips[i], so both must keep the same length and order.
        int[] strips = {R.id.book_details_related, R.id.book_details_similar, R.id.book_details_author_books};
        int[] titles = {R.string.book_details_related_title, R.string.book_details_similar_title, R.string.book_details_author_title};
        for (int i = 0; i < strips.length; i++) {
            final View strip = details.findViewById(strips[i]);
            final AdapterView<?> list = strip.findViewById(R.id.horizontallistview);
            assertTrue(LocalStore.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000));
            assertEquals(View.VISIBLE, strip.findViewById(R.id.horizontallistviewcontainer).getVisibility());
            assertEquals(details.getString(titles[i]),
                    ((TextView) strip.findViewById(R.id.horizontallistviewtitle)).getText().toString());
            for (int j = 0; j < list.getAdapter().getCount(); j++) {
                Cursor row = (Cursor) list.getAdapter().getItem(j);
                // None of the three strips may list the book the page is showing.
                assertFalse("1031".equals(row.getString(row.getColumnIndexOrThrow("/repositoryId"))));
            }
        }
        // A book of the author's strip opens its own page.
        AdapterView<?> authorBooks = details.findViewById(R.id.book_details_author_books).findViewById(R.id.horizontallistview);
        // Takes the first book in the author's strip and confirms in the data that it has the same
        // authorId as 1031.
        Cursor first = (Cursor) authorBooks.getAdapter().getItem(0);
        String id = first.getString(first.getColumnIndexOrThrow("/repositoryId"));
        assertEquals(dataBook("1031").getInt("authorId"), dataBook(id).getInt("authorId"));
        // Passes a null price because the book is picked at run time and its price is not known
        // here.
        assertShowsBook(open(tap(details, authorBooks, id)), id, null);
    }

    @Test
    public void aStripKeepsOneScrollTickerAcrossLoadsAndDropsItWithItsView() throws Exception {
        // Keeps the controller so the test can drive the activity's lifecycle by hand.
        ActivityController<BookDetailsFragment.BookDetailsActivity> page =
                Robolectric.buildActivity(BookDetailsFragment.BookDetailsActivity.class, tapFeatured("1031")).setup().visible();
        // The details fragment is taken to be the activity's first fragment; the strips are its
        // child fragments.
        Fragment details = page.get().getSupportFragmentManager().getFragments().get(0);
        Fragment strip = details.getChildFragmentManager().findFragmentById(R.id.book_details_related);
        AdapterView<?> list = strip.getView().findViewById(R.id.horizontallistview);
        assertTrue(LocalStore.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000));
        // Reads the strip's private "handler" field by reflection, so the same object can be
        // counted before and after the reload.
        Handler handler = ReflectionHelpers.getField(strip, "handler");
        // Back on the page the strip loads again, from the cache and then the refresh.
        page.pause().stop().restart().resume();
        // A condition that is never true makes waitFor just wait the full 3000 ms for the reload
        // to settle; its result is ignored.
        LocalStore.waitFor(() -> false, 3000);
        // After two loads exactly one message for the handler is pending, so the second load did
        // not add a second ticker.
        assertEquals(1, ticks(handler));
        page.pause().stop().destroy();
        // Destroying the page must remove the strip's pending messages.
        assertEquals(0, ticks(handler));
    }

    /** The messages the handler has waiting on the main queue. */
    private static int ticks(Handler handler) {
        // Walks the main looper's MessageQueue by reflection, through its private mMessages head
        // and each message's next link, and counts messages whose target is the handler. It sees
        // only queued messages, not one that is being handled.
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            n += m.getTarget() == handler ? 1 : 0;
        }
        return n;
    }

    @Test
    public void gettingAFreeBookPutsItInTheLibraryAndStartsItsDownload() throws Exception {
        // 1016 is free, so the button offers the get label instead of the buy label.
        final Activity details = open(tapFeatured("1016"));
        assertShowsBook(details, "1016", details.getString(R.string.free));
        assertEquals(details.getString(R.string.book_details_get), text(details, R.id.book_details_get_btn));
        click(details, R.id.book_details_get_btn);
        // The toast is the only signal on the page that the purchase finished, so the test polls
        // the latest toast text.
        assertTrue(LocalStore.waitFor(() -> details.getString(R.string.book_details_purchase_done).equals(ShadowToast.getTextOfLatestToast()), 20000));

        StoreBook book = LibraryManager.getStoreBookFromRepositoryId(app.getContentResolver(), "1016");
        // Getting a book stores it with only its metadata; the chapters and files come later from
        // the download.
        assertEquals(StoreBook.Status.METADATA_DOWNLOAD_REQUIRED, book.getStatus());
        assertEquals(dataBook("1016").getString("title"), book.getTitle());
        // The download intent must carry the same book as a parcel under "book".
        Intent download = LocalStore.startedDownload();
        assertEquals("1016", ((StoreBook) download.getParcelableExtra("book")).getRepositoryId());
        // The page now shows the book as being installed, and it can't be got twice.
        assertEquals(details.getString(R.string.instalando), text(details, R.id.book_details_price));
        assertFalse(details.findViewById(R.id.book_details_get_btn).isEnabled());
    }

    @Test
    public void buyingUnpaidLeavesTheLibraryEmptyAndSaysSo() throws Exception {
        // Paying for 1006 is not completed by the billing service installed for this test, so the
        // purchase must fail without side effects.
        final Activity details = open(tapFeatured("1006"));
        assertShowsBook(details, "1006", "4,99 €");
        click(details, R.id.book_details_get_btn);
        assertTrue(LocalStore.waitFor(() -> details.getString(R.string.book_details_purchase_failed).equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Neither a library row nor a download is left behind.
        assertNull(LibraryManager.getStoreBookFromRepositoryId(app.getContentResolver(), "1006"));
        assertNull(LocalStore.startedDownload());
        // The page goes back to its unbought state: same price, buy label, and the button enabled
        // again.
        assertEquals("4,99 €", text(details, R.id.book_details_price));
        assertEquals(details.getString(R.string.book_details_buy), text(details, R.id.book_details_get_btn));
        assertTrue(details.findViewById(R.id.book_details_get_btn).isEnabled());
    }

    @Test
    public void aFreeReceiptForAPaidBookIsNotVerified() throws Exception {
        // A one-element array lets the lambda store the result, since a lambda can only capture
        // effectively final locals.
        final IabResult[] result = new IabResult[1];
        // An unsigned free receipt is made for 1005, a paid book. Verification must reject it and
        // report IABHELPER_VERIFICATION_FAILED to the callback.
        IabHelper.purchaseResponseAsync(app, AndroidUtils.createUnsignedFreeReceipt(app, "1005"), true,
                (r, book) -> result[0] = r, false, true);
        assertTrue(LocalStore.waitFor(() -> result[0] != null, 20000));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());
        // A rejected receipt adds no library row and starts no download.
        assertNull(LibraryManager.getStoreBookFromRepositoryId(app.getContentResolver(), "1005"));
        assertNull(LocalStore.startedDownload());
    }

    @Test
    public void aBookInTheLibraryShowsItsStateAndOpens() throws Exception {
        Intent intent = tapFeatured("1001");
        // The book is put in the library before the page opens, using the parceled book from the
        // tap intent's "item" extra, so the page loads in its installed state.
        LibraryManager.insertBookWithStatus(app, (StoreBook) intent.getParcelableExtra("item"), StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        final Activity details = open(intent);
        assertShowsBook(details, "1001", details.getString(R.string.installed));
        assertEquals(details.getString(R.string.book_details_open), text(details, R.id.book_details_get_btn));
        // For an installed book the button opens the chapter list and passes it the same book
        // under "item".
        click(details, R.id.book_details_get_btn);
        Intent chapters = shadowOf(details).getNextStartedActivity();
        assertEquals(ChapterListFragment.ChapterListActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals("1001", ((StoreBook) chapters.getParcelableExtra("item")).getRepositoryId());
    }
}
