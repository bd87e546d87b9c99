/*
 * Tests the data layer under the store lists: the REST response cache and its revalidation, the
 * styleable indices and adapter definitions, the REST content provider's cursors, and the row
 * order of the Recent and Top tabs. fetch turns StoreRestDownloadManager's listener callback into
 * a return value by storing the result in a shared one-element array and polling until it is set.
 * query builds the provider URI from a store url and queries it with the adapter's columns and
 * selection, the same inputs a list's loader uses. LocalStore.ensureServer runs once before any
 * test in the class.
 */
package com.rallavan.androidtiendaalemana;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rallavan.androidtiendaalemana.provider.LibraryManager;
import com.rallavan.androidtiendaalemana.provider.xmladapter.Adapters;
import com.rallavan.androidtiendaalemana.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendaalemana.view.MainActionBarActivity;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreRequestTask;
import com.rallavan.util.download.StoreRestDownloadManager;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.http.cache.CachedResponseData;
import com.rallavan.util.threads.Priority;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the store lists rest on: the REST response cache and its revalidation, the XML adapter
 * definitions, the REST provider's cursors, and the Recent and Top tabs against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDataTest {

    @BeforeClass
    public static void server() throws Exception {
        LocalStore.ensureServer();
    }

    @Test
    public void listAnswerIsCachedThenRevalidated() throws Exception {
        // The manager is a singleton tied to the application, so the cache it fills is shared by
        // the fetches below.
        StoreRestDownloadManager dm = StoreRestDownloadManager.getInstance(RuntimeEnvironment.getApplication());
        // Page 2 of size 3, a small page whose body the test can check for one known id.
        String url = Constants.BASE_URI + Constants.URL_BOOKS_RECENT + "?size=3&page=2";

        // As AbstractStoreListFragment.loadData: a plain get, answered from the cache once stored.
        IgnitedHttpResponse first = fetch(dm, url, null);
        assertFalse(first.isCachedResponse());
        assertTrue(first.getResponseBodyAsString().contains("<repositoryId>1038</repositoryId>"));
        // isCached gives a non-null value once the first answer has been stored.
        assertNotNull(dm.isCached(url));
        IgnitedHttpResponse second = fetch(dm, url, null);
        // The same url asked for again is answered from the cache, with an identical body.
        assertTrue(second.isCachedResponse());
        assertEquals(first.getResponseBodyAsString(), second.getResponseBodyAsString());

        // Its refresh passes the cached data: unchanged on the server (304) it stays a cached answer,
        // a copy the server's data no longer matches gets a fresh one.
        assertTrue(fetch(dm, url, second.getCachedResponseData()).isCachedResponse());
        // A made-up cached entry whose body and tag do not match the server's, so revalidating it
        // must bring a new answer instead of a 304.
        CachedResponseData stale = new CachedResponseData(200, "<books/>".getBytes("UTF-8"),
                Collections.<String, String>emptyMap(), "\"stale\"", null, null);
        IgnitedHttpResponse fresh = fetch(dm, url, stale);
        assertFalse(fresh.isCachedResponse());
        assertEquals(first.getResponseBodyAsString(), fresh.getResponseBodyAsString());

        // The stored answer outlives the client (the next start of the app reads it from disk).
        Application app = RuntimeEnvironment.getApplication();
        // A different url from the first part, so the cache filled above cannot make the first
        // start look cached.
        String other = Constants.BASE_URI + Constants.URL_BOOKS_POPULAR + "?size=3&page=2";
        // Two passes stand for two app starts: each makes a new client over the same "rest" disk
        // cache, so only the second pass finds the stored answer.
        for (int start = 0; start < 2; start++) {
            IgnitedHttp http = new IgnitedHttp(app, true);
            http.enableResponseDiskCache(app, 1, "rest");
            assertEquals(start == 1, http.get(other, null, false, false, true).send().isCachedResponse());
            // Releasing the client before the next pass means the second pass can only be answered
            // from what was written to disk.
            http.release();
        }
    }

    @Test
    public void adapterDefinitionsGiveTheColumnsTheListsRead() throws Exception {
        // XmlCursorAdapterParser reads the attributes by these fixed indices.
        assertArrayEquals(new int[]{0, 1}, new int[]{R.styleable.CursorAdapter_layout, R.styleable.CursorAdapter_selection});
        // The bind item's attributes are read by position: as at 0, from at 1, to at 2.
        assertArrayEquals(new int[]{0, 1, 2}, new int[]{R.styleable.CursorAdapter_BindItem_as,
                R.styleable.CursorAdapter_BindItem_from, R.styleable.CursorAdapter_BindItem_to});
        // Each of these styleables has its own attribute array, so their indices restart at 0.
        assertArrayEquals(new int[]{0, 0, 1, 0, 1}, new int[]{R.styleable.CursorAdapter_SelectItem_column,
                R.styleable.CursorAdapter_MapItem_fromValue, R.styleable.CursorAdapter_MapItem_toValue,
                R.styleable.CursorAdapter_TransformItem_withClass, R.styleable.CursorAdapter_TransformItem_withExpression});

        // CategoryListFragment reads the category rows by position: 3 server id, 2 name, 1 icon.
        XmlCursorAdapter categories = Adapters.loadCursorAdapter(RuntimeEnvironment.getApplication(), R.xml.lm_category, true, null);
        // The provider returns "_id" followed by the adapter's columns in this order, which is why
        // positions 1 to 3 give icon, name and server id.
        assertArrayEquals(new String[]{"_id", "/iconURL", "/name", "/serverId"}, categories.getColumns());
        assertEquals("/categories/category", categories.getSelection());
        // Page 0 with room for 30 rows, so all 4 categories come back in one cursor.
        Cursor c = query(categories, Constants.BASE_URI + "store/categories.xml?size=30&page=0");
        assertEquals(4, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getLong(3));
        assertEquals("Klassiker", c.getString(2));
        assertEquals("store/image/category/1", c.getString(1));
    }

    @Test
    public void changedColumnsAreBoundByTheirOwnBinders() throws Exception {
        // an AppCompat screen, whose text views the string binder fills
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Loaded with the activity as context so that its rows inflate with the activity's theme.
        XmlCursorAdapter books = Adapters.loadCursorAdapter(screen, R.xml.lm_book, true, null);
        Cursor c = query(books, Constants.BASE_URI + Constants.URL_BOOKS_RECENT + "?size=5&page=1");
        // lm_book binds /iconUrl first, with an image binder
        books.changeCursorAndColumns(c, new String[]{"/title", "/author"}, new int[]{R.id.book_title, R.id.book_author});
        // A FrameLayout serves as the parent, so the row is inflated and bound without needing a
        // real list.
        View row = books.getView(0, null, new FrameLayout(screen));
        c.moveToFirst();
        assertEquals(c.getString(c.getColumnIndexOrThrow("/title")), ((TextView) row.findViewById(R.id.book_title)).getText().toString());
        assertEquals(c.getString(c.getColumnIndexOrThrow("/author")), ((TextView) row.findViewById(R.id.book_author)).getText().toString());
    }

    @Test
    public void restProviderAnswersBookRowsWithStatusAndPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        XmlCursorAdapter books = Adapters.loadCursorAdapter(app, R.xml.lm_book, true, null);
        assertEquals("/books/book", books.getSelection());
        String url = Constants.BASE_URI + Constants.URL_BOOKS_RECENT + "?size=5&page=1";

        Cursor c = query(books, url);
        // The expected columns are the adapter's own columns with "status" appended at the end.
        String[] columns = Arrays.copyOf(books.getColumns(), books.getColumns().length + 1);
        columns[columns.length - 1] = "status";
        assertArrayEquals(columns, c.getColumnNames());
        assertEquals(5, c.getCount());
        // The provider reports which page the cursor holds in its extras.
        assertEquals(1, c.getExtras().getInt("page"));
        c.moveToFirst();
        // Page 1 of size 5 starts with the book checked below.
        StoreBook book = StoreBook.fromXmlCursor(c);
        assertEquals("1011", book.getRepositoryId());
        // A book that is not in the library has status UNKNOWN.
        assertEquals(StoreBook.Status.UNKNOWN.ordinal(), c.getInt(c.getColumnIndexOrThrow("status")));

        // A book in the library shows its library status in the store rows.
        LibraryManager.insertBookWithStatus(app, book, StoreBook.Status.NOT_INSTALLED);
        // Queried again, because the library status is read when the cursor is built and an
        // earlier cursor keeps its old values.
        c = query(books, url);
        c.moveToFirst();
        assertEquals(StoreBook.Status.NOT_INSTALLED.ordinal(), c.getInt(c.getColumnIndexOrThrow("status")));
        // The next row stays UNKNOWN, so the status is set per book and not for the whole page.
        c.moveToNext();
        assertEquals(StoreBook.Status.UNKNOWN.ordinal(), c.getInt(c.getColumnIndexOrThrow("status")));
    }

    @Test
    public void recentAndTopTabsListTheServersOrder() throws Exception {
        MainActionBarActivity activity = Robolectric.buildActivity(MainActionBarActivity.class).setup().visible().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // books.json: newest dates 1028, 1017, 1006; highest popularity 1026, 1014, 1039.
        pager.setCurrentItem(1);
        // Only the first three ids are compared, which is enough to show the tab keeps the
        // server's order.
        assertEquals(Arrays.asList("1028", "1017", "1006"), firstIds(activity, 1));
        pager.setCurrentItem(2);
        assertEquals(Arrays.asList("1026", "1014", "1039"), firstIds(activity, 2));
    }

    private static java.util.List<String> firstIds(MainActionBarActivity activity, int tab) throws Exception {
        // FragmentPagerAdapter tags each page as "android:switcher:" plus the pager id and the
        // position, so each tab's fragment is found by that tag.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab);
        final GridView grid = page.getView().findViewById(R.id.gridView);
        // Waits until the grid has an adapter and at least 3 rows, since each tab loads its list
        // asynchronously.
        assertTrue(LocalStore.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 3, 20000));
        ListAdapter adapter = grid.getAdapter();
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            ids[i] = row.getString(row.getColumnIndexOrThrow("/repositoryId"));
        }
        return Arrays.asList(ids);
    }

    /** The REST provider's answer for a store url, queried as the list fragments' loaders do. */
    private static Cursor query(XmlCursorAdapter adapter, String url) {
        // Uri.encode keeps the store url's own ? and & inside the one parameter that carries it.
        Uri uri = Uri.parse(String.format(Constants.LM_REST_CONTENT_RESOLVER_URI, Uri.encode(url)));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, adapter.getColumns(), adapter.getSelection(), null, null);
        assertNotNull(c);
        return c;
    }

    /** A get as the list fragments make it: plain (cachedData null) or as the refresh passing cached data. */
    private static IgnitedHttpResponse fetch(StoreRestDownloadManager dm, String url, CachedResponseData cachedData) throws Exception {
        // A lambda or anonymous class can only capture effectively final locals, so the answer or
        // error is stored in a one-element array.
        final Object[] result = new Object[1];
        StoreRequestTask.StoreRequestListener listener = new StoreRequestTask.StoreRequestListener() {
            @Override
            public void onSuccess(IgnitedHttpResponse response) {
                result[0] = response;
            }

            @Override
            public void onError(Exception e) {
                result[0] = e;
            }
        };
        // A plain get (no cached data) goes at normal priority; a refresh passes its cached data,
        // at low priority and with the last flag set.
        if (cachedData == null) {
            dm.get(url, null, listener, Priority.normal, true, false);
        } else {
            dm.get(url, cachedData, listener, Priority.low, true, true);
        }
        assertTrue(LocalStore.waitFor(() -> result[0] != null, 20000));
        // An error from the listener is rethrown, so a failed request fails the test with its own
        // exception.
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return (IgnitedHttpResponse) result[0];
    }
}
