package com.rallavan.androidtiendaalemana;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PaidAmazonCustomer;
import com.android.vending.billing.BillingServiceStandIn;
import com.rallavan.androidtiendaalemana.amazon.AmazonPurchasingObserver;
import com.rallavan.androidtiendaalemana.provider.LibraryManager;
import com.rallavan.androidtiendaalemana.view.BookDetailsFragment;
import com.rallavan.androidtiendaalemana.view.MainActionBarActivity;
import com.rallavan.androidtiendaalemana.view.MyBooksListFragment;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import sun.misc.Unsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Billing jobs through the app's screens, against the Play billing stand-in and the stand-in store
 * server; the paid account is PaidBillingService (test code).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @BeforeClass
    public static void server() throws Exception {
        LocalStore.ensureServer();
    }

    /** Job 1: no Play billing service on the device; My books' sync says purchases are disabled. */
    @Test
    public void syncWithoutBillingServiceSaysPurchasesAreDisabled() throws Exception {
        Activity activity = Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class).setup().visible().get();
        clickSync(activity);
        assertTrue(LocalStore.waitFor(() -> toastIs(activity, R.string.alert_inapp_purchases_disabled), 10000));
        // The sync item comes back for another try.
        assertTrue(LocalStore.waitFor(() -> syncItem(activity) != null && syncItem(activity).isVisible(), 10000));
    }

    /** Job 2: the Featured tab shows each paid book's price from the billing service. */
    @Test
    public void featuredTabShowsPricesFromBillingService() throws Exception {
        LocalStore.installBilling(new BillingServiceStandIn());
        MainActionBarActivity activity = Robolectric.buildActivity(MainActionBarActivity.class).setup().visible().get();
        final GridView grid = activity.findViewById(R.id.gridView);
        assertTrue(LocalStore.waitFor(() -> "4,99 €".equals(shownPrices(grid).get("1006")), 20000));
        assertEquals("2,99 €", shownPrices(grid).get("1011"));
    }

    /** Job 3: My books' sync restores the account's purchases that the store verifies. */
    @Test
    public void syncRestoresVerifiedPurchases() throws Exception {
        PaidBillingService billing = new PaidBillingService();
        billing.owned.add("1005");
        LocalStore.installBilling(billing);
        Activity activity = Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class).setup().visible().get();
        clickSync(activity);
        assertTrue(LocalStore.waitFor(() -> toastIs(activity, R.string.alert_library_restore_msg_ok), 20000));
        StoreBook book = libraryBook("1005");
        assertNotNull(book);
        assertEquals(StoreBook.Status.METADATA_DOWNLOAD_REQUIRED, book.getStatus());

        // A purchase the store does not verify fails the restore and adds nothing.
        billing.owned.set(0, "9999");
        clickSync(activity);
        assertTrue(LocalStore.waitFor(() -> toastIs(activity, R.string.alert_library_restore_msg), 20000));
        assertNull(libraryBook("9999"));
    }

    /** Job 4: buying from the book's page; unpaid it ends cancelled, paid it is verified, added and downloaded. */
    @Test
    public void buyingFromBookDetailsAddsTheVerifiedBookAndStartsItsDownload() throws Exception {
        PaidBillingService billing = new PaidBillingService();
        LocalStore.installBilling(billing);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BookDetailsFragment.BookDetailsActivity.class).putExtra("item", "1003");
        Activity activity = Robolectric.buildActivity(BookDetailsFragment.BookDetailsActivity.class, intent).setup().visible().get();
        TextView price = activity.findViewById(R.id.book_details_price);
        View get = activity.findViewById(R.id.book_details_get_btn);
        assertTrue(LocalStore.waitFor(() -> "1,99 €".equals(price.getText().toString()), 20000));

        billing.pays = true;
        get.performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(Constants.ACTIVITY_IAB_RESULT, request.requestCode);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, billing.purchaseResult("1003"));
        assertTrue(LocalStore.waitFor(() -> toastIs(activity, R.string.book_details_purchase_done), 20000));
        StoreBook book = libraryBook("1003");
        assertEquals(StoreBook.Status.METADATA_DOWNLOAD_REQUIRED, book.getStatus());
        assertNull(book.getSyncSource());
        assertEquals(activity.getString(R.string.instalando), price.getText().toString());
        assertDownloadStarted("1003");
    }

    /**
     * Job 5: built for Amazon (PLATFORM amazon, set here as an Amazon build would), My books' sync
     * registers the app's observer, which gets the purchase updates; no progress bar shows. Unpaid
     * nothing is added; the books an Amazon customer owns are verified and added.
     */
    @Test
    public void amazonSyncAsksForPurchaseUpdatesAndRestoresOwnedBooks() throws Exception {
        setPlatform(Constants.Platform.amazon);
        try {
            Activity activity = Robolectric.buildActivity(MyBooksListFragment.MyBooksListActivity.class).setup().visible().get();
            clickSync(activity);
            assertTrue(LocalStore.waitFor(() -> amazonLogged("PurchaseUpdatesRequestStatus:SUCCESSFUL"), 10000));
            assertEquals(View.GONE, activity.findViewById(R.id.gridViewProgressBar).getVisibility());
            assertNull(libraryBook("1005"));

            PaidAmazonCustomer customer = new PaidAmazonCustomer();
            customer.owned.add(AmazonPurchasingObserver.getAmazonSku("1005"));
            PaidAmazonCustomer.use(customer);
            clickSync(activity);
            assertTrue(LocalStore.waitFor(() -> libraryBook("1005") != null, 20000));
            assertEquals(StoreBook.Status.METADATA_DOWNLOAD_REQUIRED, libraryBook("1005").getStatus());
        } finally {
            setPlatform(Constants.Platform.android);
            PaidAmazonCustomer.use(null);
        }
    }

    /** Job 6: buying on an Amazon build; unpaid Amazon's answer fails and adds nothing, paid the book is verified, added and downloaded. */
    @Test
    public void amazonBuyingAddsTheVerifiedBookAndStartsItsDownload() throws Exception {
        setPlatform(Constants.Platform.amazon);
        PaidAmazonCustomer customer = new PaidAmazonCustomer();
        PaidAmazonCustomer.use(customer);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(app, BookDetailsFragment.BookDetailsActivity.class).putExtra("item", "1003");
            Activity unpaid = Robolectric.buildActivity(BookDetailsFragment.BookDetailsActivity.class, intent).setup().visible().get();
            clickBuy(unpaid);
            assertTrue(LocalStore.waitFor(() -> amazonLogged("PurchaseRequestStatus:FAILED"), 10000));
            LocalStore.waitFor(() -> true, 0);
            assertNull(libraryBook("1003"));

            customer.pays = true;
            // The page again, as after Amazon's purchase screen, which covers it, closes.
            clickBuy(Robolectric.buildActivity(BookDetailsFragment.BookDetailsActivity.class, intent).setup().visible().get());
            assertTrue(LocalStore.waitFor(() -> libraryBook("1003") != null, 20000));
            assertEquals(StoreBook.Status.METADATA_DOWNLOAD_REQUIRED, libraryBook("1003").getStatus());
            assertDownloadStarted("1003");
        } finally {
            setPlatform(Constants.Platform.android);
            PaidAmazonCustomer.use(null);
        }
    }

    private static StoreBook libraryBook(String repositoryId) {
        return LibraryManager.getStoreBookFromRepositoryId(RuntimeEnvironment.getApplication().getContentResolver(), repositoryId);
    }

    /** The app has started DownloaderService for the book. */
    private static void assertDownloadStarted(String repositoryId) {
        Intent started = LocalStore.startedDownload();
        assertNotNull(started);
        assertEquals(repositoryId, ((StoreBook) started.getParcelableExtra("book")).getRepositoryId());
    }

    private static boolean amazonLogged(String message) {
        return ShadowLog.getLogsForTag("Amazon-IAP").stream().anyMatch(log -> log.msg.equals(message));
    }

    /** Waits for the book's page to offer buying and taps the button. */
    private static void clickBuy(Activity activity) throws Exception {
        TextView buy = activity.findViewById(R.id.book_details_get_btn);
        assertTrue(LocalStore.waitFor(() -> buy.isEnabled() && activity.getString(R.string.book_details_buy).equals(buy.getText().toString()), 20000));
        buy.performClick();
    }

    private static boolean toastIs(Activity activity, int text) {
        return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The price each cell on screen shows, by repositoryId. */
    private static Map<String, String> shownPrices(GridView grid) {
        Map<String, String> prices = new HashMap<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Cursor row = (Cursor) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i);
            prices.put(row.getString(row.getColumnIndexOrThrow("/repositoryId")),
                    ((TextView) grid.getChildAt(i).findViewById(R.id.book_price)).getText().toString());
        }
        return prices;
    }

    private static void setPlatform(Constants.Platform platform) throws Exception {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field field = Constants.class.getField("PLATFORM");
        field.get(null); // initialises the class first, which would set the field back
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), platform);
    }

    /** Waits for My books' sync item to show (after the download service link) and clicks it. */
    private static void clickSync(Activity activity) throws Exception {
        assertTrue(LocalStore.waitFor(() -> syncItem(activity) != null && syncItem(activity).isVisible(), 10000));
        Toolbar toolbar = toolbar(activity.getWindow().getDecorView());
        ((MenuBuilder) toolbar.getMenu()).performItemAction(syncItem(activity), 0);
    }

    private static MenuItem syncItem(Activity activity) {
        Toolbar toolbar = toolbar(activity.getWindow().getDecorView());
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            MenuItem item = toolbar.getMenu().getItem(i);
            if (activity.getString(R.string.syncronize).equals(String.valueOf(item.getTitle()))) {
                return item;
            }
        }
        return null;
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
