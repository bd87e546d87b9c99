/*
 * Checks the main screen against the local store server, which is started once for the class. The
 * test builds and shows MainActionBarActivity, then idles the main looper until the featured
 * grid's adapter has rows. It then checks the tab strip and reads a repository id from each row.
 * The test passes only if those ids are exactly the expected set.
 */
package com.rallavan.androidtiendaalemana;

import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.widget.GridView;

import com.rallavan.androidtiendaalemana.view.MainActionBarActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void server() throws Exception {
        LocalStore.ensureServer();
    }

    @Test
    public void featuredTabListsTheServersFeaturedBooks() throws Exception {
        MainActionBarActivity activity = Robolectric.buildActivity(MainActionBarActivity.class).setup().visible().get();
        final GridView grid = activity.findViewById(R.id.gridView);
        // The grid fills only after the download finishes. waitFor idles the main looper between
        // checks, for up to 20 seconds.
        assertTrue(LocalStore.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20000));

        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(activity.getString(R.string.featured), tabs.getTabAt(0).getText());

        Set<String> ids = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a Cursor row. getColumnIndexOrThrow fails the test if the
            // "/repositoryId" column is absent.
            Cursor row = (Cursor) grid.getAdapter().getItem(i);
            ids.add(row.getString(row.getColumnIndexOrThrow("/repositoryId")));
        }
        // Comparing sets means grid order and repeated rows do not affect the result.
        assertEquals(new HashSet<>(Arrays.asList("1001", "1006", "1011", "1016", "1021", "1026", "1031", "1036")), ids);
    }
}
