/*
 * Robolectric tests that drive the store screens (the tabbed main activity, a category's book
 * list, details and search) against the server that LocalStore.ensureServer sets up once per
 * class. Each test builds an activity, finds a list fragment by type and reads its GridView's
 * XmlCursorAdapter. Because loads are asynchronous, every check on loaded rows polls with
 * LocalStore.waitFor and a timeout, failing when the wait returns false. The helpers read the
 * loader's REST url to see which page or filter was asked for, and compare row ids as sorted sets
 * so that row order does not matter.
 */
package com.rallavan.androidtiendaalemana;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.rallavan.androidtiendaalemana.provider.xmladapter.Adapters;
import com.rallavan.androidtiendaalemana.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendaalemana.view.BookDetailsFragment;
import com.rallavan.androidtiendaalemana.view.CategoryBookListFragment;
import com.rallavan.androidtiendaalemana.view.CategoryListFragment;
import com.rallavan.androidtiendaalemana.view.FeaturedListFragment;
import com.rallavan.androidtiendaalemana.view.MainActionBarActivity;
import com.rallavan.androidtiendaalemana.view.RecentListFragment;
import com.rallavan.androidtiendaalemana.view.SearchBookListFragment;
import com.rallavan.model.StoreCategory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store lists of issue 3: paging, the audio/text filter, the banner, categories and search. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowsingTest {

    @BeforeClass
    public static void server() throws Exception {
        LocalStore.ensureServer();
    }

    @Test
    public void scrollingRecentToItsEndAppendsTheShortLastPageAndStops() throws Exception {
        // The "tab" extra set to "new" is passed before setup, so the screen starts with that
        // extra in its intent.
        MainActionBarActivity activity = Robolectric.buildActivity(MainActionBarActivity.class,
                new Intent().putExtra("tab", "new")).setup().visible().get();
        Fragment recent = fragment(activity, RecentListFragment.class);
        GridView grid = grid(recent);
        XmlCursorAdapter adapter = (XmlCursorAdapter) grid.getAdapter();
        // The first page must hold 30 rows before the test scrolls; scrolling earlier could ask
        // for a page while the first one is still loading.
        assertTrue(LocalStore.waitFor(() -> adapter.getItemCount() == 30, 20000));

        scrollToEnd(grid);
        // Reaching the last row should fetch the next page: 30 rows plus a page of 10 gives 40,
        // and the loading flag must also be cleared.
        assertTrue(LocalStore.waitFor(() -> grid.getCount() == 40 && !adapter.isLoadingData(), 20000));
        // Pages count from zero, so after one append the loader's url carries page=1.
        assertEquals(1, pageOf(recent));
        // Newest first: page 0 ends with 1040, page 1 holds the ten oldest and ends with 1001.
        assertEquals("1001", id(adapter, 39));

        // The page of 10 was short: the end of the list asks for nothing more.
        scrollToEnd(grid);
        // These checks run without waiting, so the second scroll must not have started a load at
        // all.
        assertFalse(adapter.isLoadingData());
        assertEquals(40, grid.getCount());
        assertEquals(1, pageOf(recent));
    }

    @Test
    public void nextPageRuleFiresOnlyWhenTheLastRowIsInViewAndNothingLoads() {
        // An adapter built directly from the lm_book definition, so the paging rule can be tested
        // without a screen.
        XmlCursorAdapter adapter = Adapters.loadCursorAdapter(RuntimeEnvironment.getApplication(), R.xml.lm_book,
                true, new View(RuntimeEnvironment.getApplication()));
        // (visible rows, first visible, total): the last of 30 rows is in view when 30 - 18 == 12.
        assertTrue(adapter.shouldRequestNextPage(12, 18, 30));
        // Here 6 + 12 = 18, which is less than 30, so the last row is not in view and no page is
        // requested.
        assertFalse(adapter.shouldRequestNextPage(12, 6, 30));
        // An empty grid with nothing visible must not request a first page through this rule.
        assertFalse(adapter.shouldRequestNextPage(0, 0, 0));
        // Marks the adapter as loading; the next check passes a total of 31, which counts the
        // progress row.
        adapter.setIsLoadingData(true, false);
        // While a page loads the progress row is counted in the total, and no page is asked for.
        assertFalse(adapter.shouldRequestNextPage(12, 19, 31));
    }

    @Test
    public void audioAndTextFilterReloadTheListWithOnlySuchBooks() throws Exception {
        MainActionBarActivity activity = Robolectric.buildActivity(MainActionBarActivity.class).setup().visible().get();
        Fragment featured = fragment(activity, FeaturedListFragment.class);
        XmlCursorAdapter adapter = (XmlCursorAdapter) grid(featured).getAdapter();
        // Waits for the full list of 8 so the filtered reloads below are compared against a loaded
        // list, not a half-loaded one.
        assertTrue(LocalStore.waitFor(() -> adapter.getItemCount() == 8, 20000));

        // The item is delivered as unchecked, so selecting it turns the audio filter on; the list
        // should shrink to the six ids below.
        selectMenuItem(activity, R.id.include_audio, false);
        assertTrue(LocalStore.waitFor(() -> ids(adapter).equals(set("1001", "1011", "1016", "1021", "1031", "1036")), 20000));
        // The filter reaches the server as a query parameter of the loader's REST url, and only
        // the chosen kind is sent.
        assertTrue(loaderUrl(featured).contains("audio=true"));
        assertFalse(loaderUrl(featured).contains("text=true"));

        // Selecting the same item while it is checked turns the filter off again, so all 8 rows
        // must come back before the text filter is tried.
        selectMenuItem(activity, R.id.include_audio, true);
        assertTrue(LocalStore.waitFor(() -> adapter.getItemCount() == 8, 20000));
        selectMenuItem(activity, R.id.include_text, false);
        assertTrue(LocalStore.waitFor(() -> ids(adapter).equals(set("1006", "1011", "1026", "1031")), 20000));
        assertTrue(loaderUrl(featured).contains("text=true"));
        assertFalse(loaderUrl(featured).contains("audio=true"));
    }

    @Test
    public void featuredBannerShowsAndItsTapOpensTheBookWhileRecentHasNone() throws Exception {
        MainActionBarActivity activity = Robolectric.buildActivity(MainActionBarActivity.class).setup().visible().get();
        View banner = fragment(activity, FeaturedListFragment.class).getView().findViewById(R.id.store_banner);
        assertTrue(LocalStore.waitFor(() -> banner.getVisibility() == View.VISIBLE, 20000));
        Fragment recent = fragment(activity, RecentListFragment.class);
        // Waits until the recent list has rows, so its banner has had the same chance to load as
        // the featured one before it is checked for GONE.
        assertTrue(LocalStore.waitFor(() -> grid(recent).getAdapter().getCount() > 0, 20000));
        assertEquals(View.GONE, recent.getView().findViewById(R.id.store_banner).getVisibility());

        // performClick returns true only when the banner has a click listener.
        assertTrue(banner.performClick());
        // Takes the intent the banner's click started, as recorded by the shadow activity.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailsFragment.BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1006", details.getStringExtra("item"));
        // Starting the details screen with that same intent shows that the "item" extra is enough
        // to load the book's title.
        Activity book = Robolectric.buildActivity(BookDetailsFragment.BookDetailsActivity.class, details).setup().visible().get();
        TextView title = book.findViewById(R.id.book_details_title);
        assertTrue(LocalStore.waitFor(() -> "Ein Hungerkünstler".equals(title.getText().toString()), 20000));
    }

    @Test
    public void categoriesTabOpensTheTappedCategorysBooks() throws Exception {
        MainActionBarActivity activity = Robolectric.buildActivity(MainActionBarActivity.class).setup().visible().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        LocalStore.waitFor(() -> true, 0);
        GridView categories = grid(fragment(activity, CategoryListFragment.class));
        assertTrue(LocalStore.waitFor(() -> categories.getAdapter().getCount() == 4, 20000));

        // Clicks the second row (position 1); the category checked below comes from that row.
        categories.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryBookListFragment.CategoryBookListActivity.class.getName(), intent.getComponent().getClassName());
        // lm_category's columns by position: 3 server id, 2 name, 1 icon.
        StoreCategory category = intent.getParcelableExtra("item");
        assertEquals(2, category.getServerId());
        assertEquals("Märchen", category.getName());
        assertEquals("store/image/category/2", category.getIconURL());

        // Opens the book list with the intent the click produced, so the category parcel travels
        // as a device would deliver it.
        FragmentActivity books = Robolectric.buildActivity(CategoryBookListFragment.CategoryBookListActivity.class, intent)
                .setup().visible().get();
        Fragment list = fragment(books, CategoryBookListFragment.class);
        XmlCursorAdapter adapter = (XmlCursorAdapter) grid(list).getAdapter();
        assertTrue(LocalStore.waitFor(() -> adapter.getItemCount() == 8, 20000));
        assertEquals(set("1017", "1019", "1020", "1022", "1024", "1030", "1031", "1036"), ids(adapter));
        View banner = list.getView().findViewById(R.id.store_banner);
        // A category's book list shows a banner as well, not only the featured list.
        assertTrue(LocalStore.waitFor(() -> banner.getVisibility() == View.VISIBLE, 20000));
    }

    @Test
    public void aBannerShowsAgainAfterAPauseAndItsWebLinkOpensThatPage() throws Exception {
        // The cast picks the Parcelable overload of putExtra, which the screen reads back as a
        // parcel.
        ActivityController<CategoryBookListFragment.CategoryBookListActivity> controller = Robolectric.buildActivity(
                CategoryBookListFragment.CategoryBookListActivity.class,
                new Intent().putExtra("item", (android.os.Parcelable) new StoreCategory(3, "Novellen", "store/image/category/3"))).setup().visible();
        View banner = fragment(controller.get(), CategoryBookListFragment.class).getView().findViewById(R.id.store_banner);
        assertTrue(LocalStore.waitFor(() -> banner.getVisibility() == View.VISIBLE, 20000));
        // leaving the screen hides the banner; coming back loads its image again and shows it
        controller.pause();
        // Checked without waiting: pausing must hide the banner straight away.
        assertEquals(View.GONE, banner.getVisibility());
        controller.resume();
        assertTrue(LocalStore.waitFor(() -> banner.getVisibility() == View.VISIBLE, 20000));

        assertTrue(banner.performClick());
        Intent web = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // A click on this category's banner opens a web page through ACTION_VIEW instead of a
        // book.
        assertEquals(Uri.parse("https://www.example.com/novellen"), web.getData());
    }

    @Test
    public void searchListsTheMatchingBooksAndKeepsTheQuery() throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the search intent inside the app's package checks that the manifest routes
        // ACTION_SEARCH to the search screen.
        assertEquals(SearchBookListFragment.SearchBookListActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(search, 0).activityInfo.name);

        search.putExtra(SearchManager.QUERY, "Theodor Storm");
        FragmentActivity activity = Robolectric.buildActivity(SearchBookListFragment.SearchBookListActivity.class, search)
                .setup().visible().get();
        XmlCursorAdapter adapter = (XmlCursorAdapter) grid(fragment(activity, SearchBookListFragment.class)).getAdapter();
        assertTrue(LocalStore.waitFor(() -> adapter.getItemCount() == 8, 20000));
        // The results are compared as a set, so the order the server returns them in does not
        // matter.
        assertEquals(set("1025", "1026", "1027", "1028", "1029", "1030", "1031", "1032"), ids(adapter));

        // The suggestions provider is queried after the search; try-with-resources closes the
        // cursor even when an assertion fails.
        try (Cursor saved = activity.getContentResolver().query(
                Uri.parse("content://com.rallavan.androidtiendaalemana.provider.suggestion/suggestions"),
                new String[]{"query"}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            // The first saved suggestion's "query" column holds the search text exactly as typed.
            assertEquals("Theodor Storm", saved.getString(0));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> type) {
        // Returns the first fragment of the given type; a missing fragment fails the test with its
        // class name instead of a null pointer later.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static GridView grid(Fragment fragment) {
        // Each list fragment used here shows its rows in a view with the id gridView.
        return fragment.getView().findViewById(R.id.gridView);
    }

    /** Moves the grid to its last row and lets it lay out, so it reports the scroll as a user's would. */
    private static void scrollToEnd(GridView grid) throws Exception {
        grid.setSelection(grid.getAdapter().getCount() - 1);
        // The wait's result is ignored: if the last row never shows, the caller's own assertions
        // fail instead.
        LocalStore.waitFor(() -> grid.getLastVisiblePosition() == grid.getAdapter().getCount() - 1, 5000);
    }

    private static int pageOf(Fragment list) {
        // Gives -1 when the url has no page parameter, otherwise the parameter parsed as an int.
        return Uri.parse(loaderUrl(list)).getQueryParameter("page") == null ? -1
                : Integer.parseInt(Uri.parse(loaderUrl(list)).getQueryParameter("page"));
    }

    private static String loaderUrl(Fragment list) {
        // Loader 0 is the list's cursor loader; the cast through Object lets the generic Loader be
        // cast to CursorLoader.
        CursorLoader loader = (CursorLoader) (Object) list.getLoaderManager().getLoader(0);
        // The content URI carries the store's REST url in its "url" query parameter, which is what
        // pageOf and the filter checks read.
        return loader.getUri().getQueryParameter("url");
    }

    private static void selectMenuItem(Activity activity, int id, boolean checkedBefore) {
        // A fake menu item carrying the id and the checked state before the tap, so the activity
        // can tell whether the tap turns the option on or off.
        RoboMenuItem item = new RoboMenuItem(id);
        item.setCheckable(true);
        item.setChecked(checkedBefore);
        // Delivered through onMenuItemSelected with the options panel feature, as a tap in the
        // options menu would arrive.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private static String id(XmlCursorAdapter adapter, int position) {
        // The adapter's item is read as a Cursor on that row, and the id comes from its
        // "/repositoryId" column.
        Cursor row = (Cursor) adapter.getItem(position);
        return row.getString(row.getColumnIndexOrThrow("/repositoryId"));
    }

    private static Set<String> ids(XmlCursorAdapter adapter) {
        // A TreeSet keeps the ids sorted, so two sets are equal whatever order the rows came in.
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.add(id(adapter, i));
        }
        return ids;
    }

    private static Set<String> set(String... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }
}
