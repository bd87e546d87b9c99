/*
 * Static helpers that add items to an options menu and wire each one to open a screen: my books,
 * preferences, the user account, and a search action view. The account item can show the stored
 * avatar, scaled and framed in white, as its icon. It opens the account screen for a result from
 * either the fragment or the activity, and onUserAccountActivityResult then invalidates the
 * options menu when that screen returns. The search helper fits the SearchView to the activity's
 * searchable info and can collapse it after each query.
 */
package com.rallavan.androidtiendaalemana.view;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.utils.UserAccountHelper;
import com.rallavan.util.Constants;

public class MenuHelper {

    /**
     * A private constructor; the class only offers static methods.
     */
    private MenuHelper() {
    }

    public static void inflateMyBooks(final Context ctx, Menu menu) {
        MenuItem myBooksItem = menu.add(R.string.my_books).setIcon(R.drawable.mat_mybooks);

        MenuItemCompat.setShowAsAction(myBooksItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        myBooksItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent();
                intent.setClass(ctx, MyBooksListFragment.MyBooksListActivity.class);
                ctx.startActivity(intent);
                return true;
            }
        });
    }

    public static void onUserAccountActivityResult(final Activity activity, final int requestCode,
            final int resultCode, final Intent data) {
        // Only the account screen's request code counts; invalidating the menu makes it rebuild,
        // so the account item reads the avatar again.
        if (requestCode == Constants.ACTIVITY_SHOW_USER_ACCOUNT) {
            ActivityCompat.invalidateOptionsMenu(activity);
        }
    }

    public static void inflateUserAccount(final Activity activity, final Context ctx, Menu menu) {
        inflateUserAccount(activity, ctx, menu, true);
    }

    /** Opens the account screen from the fragment, so its result reaches the fragment's onActivityResult. */
    public static void inflateUserAccount(final Fragment fragment, Menu menu) {
        inflateUserAccount(fragment.getActivity(), fragment.getActivity(), menu, true, fragment);
    }

    /**
     * asAction false keeps the item in the overflow menu with no icon or avatar.
     */
    public static void inflateUserAccount(final Activity activity, final Context ctx, Menu menu,
            final boolean asAction) {
        inflateUserAccount(activity, ctx, menu, asAction, null);
    }

    private static void inflateUserAccount(final Activity activity, final Context ctx, Menu menu,
            final boolean asAction, final Fragment fragment) {
        MenuItem userAccountItem = menu.add(R.string.user_account);

        // Starts from the default icon and replaces it only when an avatar is stored.
        if (asAction) {
            userAccountItem.setIcon(R.drawable.loginuser);
            Bitmap avatar = UserAccountHelper.loadAvatar(ctx);
            if (avatar != null) {
                // The 22 dp size is converted to pixels and cut to an int, e.g. 44 px at a density
                // of 2.0 or 33 px at 1.5.
                final int avatarSize =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, ctx.getResources()
                                .getDisplayMetrics());
                // OPTIONS_RECYCLE_INPUT recycles the loaded bitmap, so only the returned thumbnail
                // may be used afterwards.
                avatar = ThumbnailUtils.extractThumbnail(avatar, avatarSize, avatarSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                final int borderSize =
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, ctx.getResources()
                                .getDisplayMetrics());
                // The output is larger by one border on each side: with a 44 px avatar and a 2 px
                // border it is 48 by 48, filled white and with the avatar drawn at (2, 2), so a
                // white frame stays visible.
                final Bitmap output =
                        Bitmap.createBitmap(avatar.getWidth() + 2 * borderSize, avatar.getHeight() + 2 * borderSize,
                                avatar.getConfig());
                final Canvas canvas = new Canvas(output);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(avatar, borderSize, borderSize, null);
                avatar = output;
                userAccountItem.setIcon(new BitmapDrawable(ctx.getResources(), avatar));
            }
        }

        MenuItemCompat.setShowAsAction(userAccountItem,
                asAction ? MenuItemCompat.SHOW_AS_ACTION_IF_ROOM : MenuItemCompat.SHOW_AS_ACTION_NEVER);
        userAccountItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent();
                intent.setClass(ctx, UserAccountViewActivity.class);
                // When a fragment is passed, it starts the screen, so the result reaches the
                // fragment rather than the activity.
                if (fragment != null) {
                    fragment.startActivityForResult(intent, Constants.ACTIVITY_SHOW_USER_ACCOUNT);
                } else {
                    activity.startActivityForResult(intent, Constants.ACTIVITY_SHOW_USER_ACCOUNT);
                }
                return true;
            }
        });
    }

    public static void inflatePreferences(final Context ctx, Menu menu) {
        MenuItem preferencesItem = menu.add(R.string.preferences).setIcon(R.drawable.action_settings);

        MenuItemCompat.setShowAsAction(preferencesItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);

        preferencesItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent();
                // The class is resolved with the application context, but the screen is started
                // from ctx.
                intent.setClass(ctx.getApplicationContext(), ConfigurationActivity.class);
                ctx.startActivity(intent);
                return true;
            }
        });
    }

    public static SearchView inflate(final AppCompatActivity activity, Menu menu, final String queryHint,
            final boolean iconified, final boolean colapseAfterSearch) {
        // R.menu.search must define search_menu_item with a SearchView as its action view, or the
        // cast below fails.
        activity.getMenuInflater().inflate(R.menu.search, menu);
        final MenuItem menuItem = menu.findItem(R.id.search_menu_item);

        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        final SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        @SuppressWarnings("ResourceType")
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        final SearchableInfo info =
                searchManager.getSearchableInfo(activity.getComponentName());
        // With no searchable info for this activity, the view still works but is not linked to a
        // search screen.
        if (info != null) {
            searchView.setSearchableInfo(info);
        }
        searchView.setIconifiedByDefault(iconified);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // When collapsing, the query is cleared without submitting before the item
                // collapses.
                if (colapseAfterSearch) {
                    searchView.setQuery(null, false);
                    MenuItemCompat.collapseActionView(menuItem);
                }
                searchView.clearFocus();
                if (colapseAfterSearch) {
                    searchView.setIconified(true);
                }
                // Returning false lets the SearchView go on to its default handling of the
                // submitted query.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                if (colapseAfterSearch) {
                    searchView.setQuery(null, false);
                    MenuItemCompat.collapseActionView(menuItem);
                }
                searchView.clearFocus();
                if (colapseAfterSearch) {
                    searchView.setIconified(true);
                }
                // Returning false lets the SearchView go on to launch the clicked suggestion's
                // intent after the view is reset.
                return false;
            }
        });

        return searchView;
    }
}
