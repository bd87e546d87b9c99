/*
 * Hosts the main screen: a ViewPager of list fragments joined to a TabLayout, with the action bar
 * showing the logo instead of a title. The tab comes from the saved "tab" int when the activity is
 * recreated. A "tab" string extra in the launching or newest intent picks a tab on each resume and
 * is then consumed. onCreate also starts the expansion file check on a worker thread and turns
 * unhandled key presses into a local search.
 */
package com.rallavan.androidtiendaalemana.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.service.DownloaderClientMarshaller;
import com.rallavan.util.download.StoreRestDownloadManager;

public class MainActionBarActivity extends AppCompatActivity {
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return value is discarded; the call only gets hold of the shared download manager
        // before any tab fragment asks for it.
        StoreRestDownloadManager.getInstance(this);
        setContentView(R.layout.slidingtab_fragment);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new RallavanPagerAdapter(getSupportFragmentManager(), this));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setIcon(R.drawable.actionbar_space_between_icon_and_title);
        }

        if (savedInstanceState != null) {
            // The saved index is an int under "tab", unlike the String extra of the same name read
            // in onResume.
            mViewPager.setCurrentItem(savedInstanceState.getInt("tab", 0));
        }

        // check the expansion file off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloaderClientMarshaller.startDownloadServiceIfRequired(getApplicationContext(), null);
            }
        }).start();

        // Typing while no view takes the keys starts a local search with the typed text.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        } else {
            // Maps "promo" to tab 0, "new" to 1 and "top" to 2; any other value leaves the current
            // tab but is still removed, like the known ones.
            final String extraValue = bundle.getString("tab");
            if (extraValue != null) {
                switch (extraValue) {
                    case "promo": {
                        mViewPager.setCurrentItem(0);
                        break;
                    }
                    case "new": {
                        mViewPager.setCurrentItem(1);
                        break;
                    }
                    case "top": {
                        mViewPager.setCurrentItem(2);
                        break;
                    }
                }
                // getExtras() returns a copy, so remove the extra from the intent itself
                getIntent().removeExtra("tab");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", mViewPager.getCurrentItem());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent lets the onResume that follows read its "tab" extra instead of
        // the old one.
        setIntent(intent);
    }

    private class RallavanPagerAdapter extends FragmentPagerAdapter {
        private final String[] tabTitles =
                new String[]{getString(R.string.featured), getString(R.string.recent), getString(R.string.top),
                        getString(R.string.categories), getString(R.string.authors)};

        /**
         * Indexes match tabTitles, so position n gets both the title and the fragment class at n.
         */
        private final Class[] tabFragment =
                new Class[]{FeaturedListFragment.class, RecentListFragment.class, PopularListFragment.class,
                        CategoryListFragment.class, AuthorListFragment.class};

        private final Context context;

        public RallavanPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            // One less than the arrays' length, so positions run 0 to 3 and the fifth entry, the
            // authors tab, is never paged.
            return tabTitles.length - 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are created by class name with an empty Bundle, so none of them receive
            // arguments from here.
            return Fragment.instantiate(context, tabFragment[position].getName(), new Bundle());
        }
    }

}
