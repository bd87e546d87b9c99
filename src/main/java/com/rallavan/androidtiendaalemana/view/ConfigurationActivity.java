/*
 * Shows the preference headers inside a layout that adds a toolbar, whose back arrow closes the
 * screen, and hides header categories that don't apply to the book passed as "item". onCreate
 * reads the book, lets PreferenceActivity build its content and headers, then moves that content
 * under the toolbar. Only ConfigurationFragment may be opened from a header.
 */
package com.rallavan.androidtiendaalemana.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

import java.util.List;

@SuppressWarnings("deprecation")
public class ConfigurationActivity extends PreferenceActivity {
    private StoreBook book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The book is read first: super.onCreate already builds the headers, which depend on it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            book = extras.getParcelable("item");
        }
        super.onCreate(savedInstanceState);
        prepareLayout();
    }

    @SuppressLint("PrivateResource")
    private void prepareLayout() {
        // The first child of the content frame is the view that super.onCreate built; it is
        // detached and re-added inside activity_prefs so the toolbar sits above it.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        View content = root.getChildAt(0);

        LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);

        root.removeAllViews();
        toolbarContainer.addView(content);
        root.addView(toolbarContainer);

        Toolbar toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(R.string.preferences);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        super.onBuildHeaders(target);

        loadHeadersFromResource(R.xml.settings_headers, target);

        // Walks backwards so that removing a header doesn't shift indices still to be visited.
        // More-books is dropped when no banner link is configured; with a book, audio is dropped
        // for books that aren't audio, and ebook when the text type is "none". Without a book,
        // only the banner rule applies.
        for (int i = target.size() - 1; i >= 0; i--) {
            String category = target.get(i).fragmentArguments.getString("category");
            if (category != null) {
                if (Constants.CHAPTER_TABLE_BANNER_LINK == null && category.equals("prefs_more_books")) {
                    target.remove(i);
                } else if (book != null && !book.isAudio() && category.equals("prefs_audio")) {
                    target.remove(i);
                } else if (book != null && book.getTextType().equals("none") &&
                        category.equals("prefs_ebook")) {
                    target.remove(i);
                }
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean isValidFragment(String fragmentName) {
        // Any fragment name other than ConfigurationFragment is refused.
        return fragmentName.equals(ConfigurationFragment.class.getName());
    }
}
