/*
 * Launches the app's launcher activity in Robolectric and waits for the book grid to fill and then
 * for covers to load. It prints each tab title and the title of each grid row, and saves a PNG of
 * the whole window. The activity class is looked up from the package manager's launch intent, so
 * the run follows whatever the manifest declares rather than a class named in the test.
 */
package com.rallavan.androidtiendaalemana;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric, the host, launches the activity that the manifest names as launcher,
 * the way a device would, against the stand-in store server. It prints the tabs and the books
 * shown and writes target/screen.png. Left out of the plain test run (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server and billing service are set up before the activity is built, because setup()
        // already runs the activity's start-up.
        LocalStore.ensureServer();
        LocalStore.installBilling(new BillingServiceStandIn());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        final GridView grid = activity.findViewById(R.id.gridView);
        // The result is not asserted, so on a timeout the run still goes on and prints whatever
        // the grid holds.
        LocalStore.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20000);
        LocalStore.waitFor(() -> false, 1500); // lets the cover images arrive

        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) grid.getAdapter().getItem(i);
            // getColumnIndex gives -1 for a missing column, and a null row is mapped to -1 too, so
            // such rows are skipped.
            int title = row == null ? -1 : row.getColumnIndex("/title");
            if (title >= 0) {
                System.out.println("Book: " + row.getString(title));
            }
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must exist under the working directory; try-with-resources closes
        // the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
