/*
 * Drives the author screens and StoreAuthor's JSON parsing against the store server that
 * LocalStore starts once for the class. The first test clicks the first author in the list and
 * rebuilds the details activity from the captured intent. It then checks fields and links, and
 * polls for the bio, the portrait and the book list. The second test fetches and parses one
 * author's JSON directly, then parses a sparse hand-written body.
 */
package com.rallavan.androidtiendaalemana;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallavan.androidtiendaalemana.view.AuthorDetailsFragment;
import com.rallavan.androidtiendaalemana.view.AuthorListFragment;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.model.StoreAuthor;
import com.rallavan.util.http.IgnitedHttp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The authors list and an author's details screen, and StoreAuthor's reading of the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class AuthorsTest {

    @BeforeClass
    public static void server() throws Exception {
        LocalStore.ensureServer();
    }

    @Test
    public void authorListOpensTheAuthorsDetailsWithBioLinksPortraitAndBooks() throws Exception {
        FragmentActivity list = Robolectric.buildActivity(AuthorListFragment.AuthorListActivity.class).setup().visible().get();
        GridView authors = list.findViewById(R.id.gridView);
        assertTrue(LocalStore.waitFor(() -> authors.getAdapter() != null && authors.getAdapter().getCount() == 5, 20000));
        // findViewById returns the first match in the hierarchy, so this reads the name shown in
        // the grid's first cell.
        assertEquals("Franz Kafka", ((TextView) list.findViewById(R.id.author_name)).getText().toString());

        authors.performItemClick(null, 0, 0);
        // Robolectric records started activities instead of running them, so the details activity
        // is built here from that same intent and receives its extras.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(AuthorDetailsFragment.AuthorDetailsActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity details = Robolectric.buildActivity(AuthorDetailsFragment.AuthorDetailsActivity.class, intent)
                .setup().visible().get();
        assertEquals("Franz Kafka", text(details, R.id.author_details_name));
        assertEquals("Erzählungen, Romane", text(details, R.id.author_details_genres));
        assertNotNull(((ImageView) details.findViewById(R.id.details_country)).getDrawable());
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_mail).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_web).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.details_facebook).getVisibility());
        details.findViewById(R.id.details_twitter).performClick();
        // The twitter button starts an intent whose data is the full profile URL built from the
        // handle; the intent is read back, not followed.
        assertEquals("http://www.twitter.com/tienda_kafka", shadowOf(details).getNextStartedActivity().getDataString());

        // The bio comes from store/authors/1.json, the portrait from the author's icon.
        assertTrue(LocalStore.waitFor(() -> text(details, R.id.frame_details_description).startsWith("Franz Kafka (1883-1924)"), 20000));
        ImageView portrait = details.findViewById(R.id.author_details_image);
        // The portrait arrives asynchronously, so it is polled the same way as the bio.
        assertTrue(LocalStore.waitFor(() -> portrait.getDrawable() != null, 20000));

        // The author's books wait behind "view more".
        View viewMore = details.findViewById(R.id.authorbooks_btn);
        assertTrue(LocalStore.waitFor(() -> viewMore.getVisibility() == View.VISIBLE, 20000));
        viewMore.performClick();
        // The lookup is scoped to the book list container so it does not pick up another view with
        // the gridView id.
        GridView books = details.findViewById(R.id.author_details_booklist).findViewById(R.id.gridView);
        assertEquals(View.VISIBLE, books.getVisibility());
        // Asserted without waiting, so the book list must already be filled by the time the button
        // shows.
        assertEquals(8, books.getAdapter().getCount());
        Cursor first = (Cursor) books.getAdapter().getItem(0);
        assertEquals("Das Urteil", first.getString(first.getColumnIndexOrThrow("/title")));
    }

    @Test
    public void storeAuthorReadsTheServersJson() throws Exception {
        // A separate IgnitedHttp reads the raw JSON so the parser is checked apart from the
        // screens; it is released once the body is read.
        IgnitedHttp http = new IgnitedHttp(RuntimeEnvironment.getApplication(), true);
        String url = StoreUrl.storeUrlFromRelativeUrlString("store/authors/2.json", RuntimeEnvironment.getApplication());
        StoreAuthor goethe = StoreAuthor.fromJson(http.get(url, null, true, true, false).expecting(200).send()
                .getResponseBodyAsString());
        http.release();
        assertEquals(2, goethe.getServerId());
        assertEquals("Johann Wolfgang von Goethe", goethe.getFullname());
        // An absent twitter handle comes back as an empty string, not null, while facebook keeps
        // the bare handle.
        assertEquals("", goethe.getTwitter());
        assertEquals("tienda.goethe", goethe.getFacebook());
        // The icon URL is kept relative to the store, not made absolute.
        assertEquals("store/image/author/2", goethe.getIconUrl());
        assertTrue(goethe.getBio().startsWith("Johann Wolfgang von Goethe (1749-1832)"));

        // An unwrapped body with null and missing keys; the surname may be absent.
        StoreAuthor bare = StoreAuthor.fromJson("{\"id\":7,\"name\":\"Homer\",\"bio\":null}");
        // With no surname the full name is the name alone; a JSON null and a missing key both give
        // null.
        assertEquals("Homer", bare.getFullname());
        assertNull(bare.getBio());
        assertNull(bare.getCountry());
    }

    /**
     * Reads a TextView's current text as a plain string.
     */
    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
