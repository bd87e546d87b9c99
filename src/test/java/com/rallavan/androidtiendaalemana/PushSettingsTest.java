/*
 * Robolectric tests drive the push-message service, push-token registration with the local store
 * server, and the settings screen. Every test uses the store server started once for the class and
 * the app's default shared preferences. Each test calls FirebaseIntentService directly, then
 * checks the notification manager's shadow, the activities started through the application shadow,
 * and the token the server keeps, which it reads over HTTP. The helpers page and click walk
 * ConfigurationActivity. Call page first, then pass the fragment it returns to click.
 */
package com.rallavan.androidtiendaalemana;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.rallavan.androidtiendaalemana.provider.RecentSearchSuggestionProvider;
import com.rallavan.androidtiendaalemana.view.ConfigurationActivity;
import com.rallavan.androidtiendaalemana.view.MainActionBarActivity;
import com.rallavan.androidtiendaalemana.view.WebViewActivity;
import com.rallavan.util.AndroidUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, push token registration with the store, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    /**
     * Authority for recent-search suggestions, used both to save a query and to build the content
     * URI that suggestionCount queries.
     */
    private static final String SUGGESTIONS = "com.rallavan.androidtiendaalemana.provider.suggestion";

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test; keptToken and the waits on the server need it listening on
        // localhost:8080.
        LocalStore.ensureServer();
    }

    @Test
    public void pushMessageShowsItsNotificationWhenAllowedAndTappingOpensItsTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseIntentService service = Robolectric.buildService(FirebaseIntentService.class).create().get();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only promo notifications are switched off here; the general and top switches keep their
        // defaults.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification_promo", false).commit();

        service.onMessageReceived(message("istop", "true", "text", "Los más vendidos"));
        // Promo is switched off, so a message flagged promo and new shows as new.
        service.onMessageReceived(message("ispromo", "true", "isnew", "true", "text", "Diez libros nuevos"));
        // Both messages are shown: the top one as it is, and the promo-and-new one under the new
        // type.
        assertEquals(2, shadowOf(nm).size());
        // The test expects id 99997 for the new-type notification and 99996 for the top one, which
        // is checked below.
        Notification n = shadowOf(nm).getNotification(99997);
        assertEquals(app.getString(R.string.notification_new, app.getString(R.string.app_name)),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Diez libros nuevos", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification must name a channel that the manager actually has.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));

        // Sending the PendingIntent records the launch on the application shadow, and
        // getNextStartedActivity then returns it.
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActionBarActivity.class.getName(), tap.getComponent().getClassName());
        MainActionBarActivity main = Robolectric.buildActivity(MainActionBarActivity.class, tap).setup().visible().get();
        // A tap on a new-type notification lands on tab index 1; a tap on the top notification
        // lands on index 2.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // The older notification still opens its own tab.
        shadowOf(nm).getNotification(99996).contentIntent.send();
        main = Robolectric.buildActivity(MainActionBarActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        // A message for a type switched off, or any message while notifications are off, shows nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification_top", false).commit();
        // Top notifications are now off, so this message is dropped.
        service.onMessageReceived(message("istop", "true", "text", "x"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification", false).commit();
        // With the general switch off, even a message with no type flags is dropped.
        service.onMessageReceived(message("text", "x"));
        // The count is still the two from before, so neither of the last two messages added a
        // notification.
        assertEquals(2, shadowOf(nm).size());
    }

    @Test
    public void newTokenAndTheNotificationSwitchRegisterWithTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The udid is the app's long UUID written as a decimal string, which is the key the
        // store's register.xml lookup takes.
        final String udid = Long.toString(AndroidUtils.getLongUUID(app));
        FirebaseIntentService service = Robolectric.buildService(FirebaseIntentService.class).create().get();
        // A random suffix keeps this token apart from tokens that other tests left on the shared
        // server.
        String token = "t9-" + UUID.randomUUID();
        service.onNewToken(token);
        // With the switch at its default, onNewToken sends the token to the store.
        assertEquals(token, keptToken(udid));

        // Header index 2 is the notification page, following the header order checked in the last
        // test.
        PreferenceFragment page = page(Robolectric.buildActivity(ConfigurationActivity.class).setup().visible().get(), 2);
        click(page, "pref_notification");
        // Switching off unregisters asynchronously, so the test polls until the store no longer
        // holds a token for this udid.
        assertTrue(LocalStore.waitFor(() -> keptToken(udid) == null, 15000));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_notification", true));
        // While switched off a new token is not sent.
        service.onNewToken(token);
        // Checked without waiting: the switch is off, so the store still has no token.
        assertNull(keptToken(udid));

        click(page, "pref_notification");
        // A one-element array lets the success listener hand back the token, since a lambda can
        // only capture effectively final locals.
        final String[] instanceToken = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(r -> instanceToken[0] = r.getToken());
        // Switching back on registers the Firebase instance token, not the token the test passed
        // in earlier.
        assertTrue(LocalStore.waitFor(() -> instanceToken[0] != null && instanceToken[0].equals(keptToken(udid)), 15000));
    }

    @Test
    public void theSwitchStillReachesTheStoreWhenSettingsCloseBeforeTheTokenArrives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final String udid = Long.toString(AndroidUtils.getLongUUID(app));
        // A token is registered first, so the later null shows that an unregistration took place.
        Robolectric.buildService(FirebaseIntentService.class).create().get().onNewToken("t23-" + UUID.randomUUID());
        assertNotNull(keptToken(udid));

        ActivityController<ConfigurationActivity> settings = Robolectric.buildActivity(ConfigurationActivity.class).setup().visible();
        click(page(settings.get(), 2), "pref_notification");
        // The activity is destroyed right after the click, and the unregistration still has to
        // reach the store.
        settings.pause().stop().destroy();
        assertTrue(LocalStore.waitFor(() -> keptToken(udid) == null, 15000));
    }

    @Test
    public void preferencesMenuOpensSettingsWhoseStorePageClearsHistoryAndShowsTerms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActionBarActivity main = Robolectric.buildActivity(MainActionBarActivity.class).setup().visible().get();
        // The options menu is built by hand, and the activity fills it through onCreatePanelMenu.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem preferences = null;
        // The item is found by matching its title against the preferences string.
        for (int i = 0; i < menu.size(); i++) {
            if (main.getString(R.string.preferences).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                preferences = menu.getItem(i);
            }
        }
        assertTrue(menu.performItemAction(preferences, 0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), opened.getComponent().getClassName());

        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class, opened).setup().visible().get();
        ListAdapter headers = settings.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < headers.getCount(); i++) {
            titles.add(String.valueOf(((PreferenceActivity.Header) headers.getItem(i)).getTitle(settings.getResources())));
        }
        // The header order (audio, ebook, notification, store) fixes the indices 0 to 3 that
        // page() is given.
        assertEquals(Arrays.asList(app.getString(R.string.prefs_audio_title), app.getString(R.string.prefs_ebook_title),
                app.getString(R.string.prefs_notification_title), app.getString(R.string.prefs_store_title)), titles);

        new SearchRecentSuggestions(app, SUGGESTIONS, RecentSearchSuggestionProvider.MODE).saveRecentQuery("kafka", null);
        // The suggestion is saved asynchronously, so the test polls for a count of 1 before
        // clearing.
        assertTrue(LocalStore.waitFor(() -> suggestionCount(app.getContentResolver()) == 1, 5000));
        PreferenceFragment page = page(settings, 3);
        click(page, "prefs_clean_search_suggestions");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's positive button is pressed, the suggestion table must become empty.
        assertTrue(LocalStore.waitFor(() -> suggestionCount(app.getContentResolver()) == 0, 5000));

        click(page, "prefs_terms");
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
        // The WebView must load exactly the URL held in the terms_and_legal string.
        assertEquals(app.getString(R.string.terms_and_legal),
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Builds the data map from alternating keys and values; for example
     * ("istop","true","text","x") gives {istop=true, text=x}.
     */
    private static RemoteMessage message(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(data);
    }

    /** Taps the settings header at this position, which shows its page. */
    private static PreferenceFragment page(ConfigurationActivity settings, int header) throws Exception {
        // The header index is passed as both the position and the id, with no view.
        settings.getListView().performItemClick(null, header, header);
        LocalStore.waitFor(() -> true, 0);
        // This assumes the tapped page is the first fragment in the activity's fragment manager.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference's row in the page's list. */
    private static void click(PreferenceFragment page, String key) throws Exception {
        LocalStore.waitFor(() -> true, 0);
        // The row is found by comparing each adapter item by identity with the preference found by
        // the key; if no row matches, the test fails.
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == page.findPreference(key)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no row for " + key);
    }

    private static int suggestionCount(ContentResolver resolver) {
        // The cursor is closed by try-with-resources once its count is read.
        try (Cursor c = resolver.query(Uri.parse("content://" + SUGGESTIONS + "/suggestions"), null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The push token the store keeps for this udid, or null. */
    private static String keptToken(String udid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://localhost:8080/store/store/notification/android/register.xml?udid=" + udid).openConnection();
        // Any status other than 200 means no token is kept, and it is reported as null.
        if (c.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter makes next() return the whole body, and the token tags are then
            // removed; for example "<token>abc</token>" becomes "abc".
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("</?token>", "");
        }
    }
}
