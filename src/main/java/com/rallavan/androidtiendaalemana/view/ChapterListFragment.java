/*
 * Lists the chapters of a book from the local LibraryProvider in a grid and opens the audio player
 * on the chosen chapter, handing it every chapter row. onCreateView starts loader 0 and onResume
 * restarts it, so the list is queried again each time the fragment resumes. onLoadFinished swaps
 * the cursor into the XML cursor adapter and shows a no-chapters message when there are no rows.
 * The arguments carry the book under "item" and an optional "extra_args" bundle that can open
 * settings or open one chapter automatically. The nested ChapterListActivity hosts the fragment,
 * passes its intent extras as the fragment's arguments, and adds the action bar and the account
 * and preference menus.
 */
package com.rallavan.androidtiendaalemana.view;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.LibraryProvider;
import com.rallavan.androidtiendaalemana.provider.xmladapter.Adapters;
import com.rallavan.androidtiendaalemana.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

import java.util.ArrayList;

public class ChapterListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ChapterListFragment.class.getName();

    protected XmlCursorAdapter mAdapter;
    private StoreBook book;
    /**
     * The chapter to open automatically once a cursor arrives; -1 means none, and onLoadFinished
     * resets it to -1 after using it.
     */
    private int chapter = -1;

    private GridView mGridView;
    protected ProgressBar mProgressBar;
    protected AppCompatTextView mGridViewText;
    protected LinearLayout mMessageLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = getArguments().getParcelable("item");

        Bundle extras = getArguments().getBundle("extra_args");
        // Only on first creation: a recreated fragment has already opened them.
        if (extras != null && savedInstanceState == null) {
            // Settings takes precedence: when "settings" is true, the "chapter" extra is not read.
            if (extras.getBoolean("settings", false)) {
                // Launch settings intent.
                Intent settingsIntent = new Intent();
                settingsIntent.setClass(getActivity(), ConfigurationActivity.class);
                settingsIntent.putExtra("item", (Parcelable) book);
                startActivity(settingsIntent);
            } else {
                chapter = extras.getInt("chapter", -1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chapters_gridview_fragment, container, false);

        mMessageLayout = (LinearLayout) v.findViewById(R.id.gridViewMessage);
        mGridView = (GridView) v.findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) v.findViewById(R.id.gridViewProgressBar);
        mGridView.setEmptyView(mProgressBar);
        mGridViewText = (AppCompatTextView) v.findViewById(R.id.gridViewMessageTxt);
        AppCompatButton msgBtn = (AppCompatButton) v.findViewById(R.id.gridViewMessageBtn);
        // This screen offers no retry, so the message layout shows text only.
        msgBtn.setVisibility(View.GONE);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                showDetails(position);
            }
        });
        // The adapter is kept when the view is rebuilt, for example on return from the back stack,
        // so it is created only once per fragment instance.
        if (mAdapter == null) {
            mAdapter = Adapters.loadCursorAdapter(getActivity(), R.xml.lm_chapter, false, null, Adapters.XMLCursorType.chapter, book);
        }
        mGridView.setAdapter(mAdapter);
        // load uses initLoader, so a rebuilt view reattaches to the existing loader and its last
        // cursor; onResume still restarts the loader.
        load();

        return v;
    }

    @Override
    public void onDestroyView() {
        if (mGridView != null) {
            mGridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    private void load() {
        mMessageLayout.setVisibility(View.GONE);
        getLoaderManager().initLoader(0, null, this);
    }

    private void reload() {
        mMessageLayout.setVisibility(View.GONE);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the BOOK_CHAPTERS rows for this book's internal id with a null projection,
        // selection and sort order.
        Uri cursorUri = LibraryProvider.getUri(LibraryProvider.BOOK_CHAPTERS, book.getInternalId());
        return new CursorLoader(getActivity(), cursorUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // When there are no rows, the grid is replaced with the no-chapters text, and the progress
        // bar, which is the grid's empty view, is hidden so it stops showing.
        if (mAdapter.getItemCount() == 0) {
            mMessageLayout.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mGridViewText.setText(R.string.main_no_chapters);
        } else {
            mMessageLayout.setVisibility(View.GONE);
        }
        // onResume restarts the loader, so this can run several times; resetting chapter after the
        // first open keeps the player from launching again.
        if (chapter >= 0) {
            if (Constants.DO_LOGGING) {
                Log.d(TAG, "extras before is " + getArguments().getBundle("extra_args"));
            }
            showDetails(chapter, getArguments().getBundle("extra_args"));
            chapter = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Loader reset");
        }
        mAdapter.swapCursor(null);
    }

    /**
     * Grid taps pass no extra arguments to the player.
     */
    void showDetails(int index) {
        showDetails(index, null);
    }

    /**
     * Builds the full chapter list from the adapter's cursor, so the player gets every chapter
     * plus the start position. An index past the last row, for example 5 with 3 chapters, opens
     * nothing.
     */
    void showDetails(int index, Bundle extras) {
        if (index < 0) {
            return;
        }
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Show chapter details " + index);
        }
        ArrayList<Chapter> chapters = new ArrayList<>(mAdapter.getItemCount());
        Cursor chapterCursor = mAdapter.getCursor();
        // The cursor is read from the first row whatever its current position, and is left after
        // the last row.
        chapterCursor.moveToFirst();
        while (!chapterCursor.isAfterLast()) {
            chapters.add(Chapter.fromCursor(chapterCursor));
            chapterCursor.moveToNext();
        }
        if (index >= chapters.size()) {
            return;
        }
        Intent detailIntent = new Intent();
        detailIntent.setClass(getActivity(), AudioPlayerFragment.AudioPlayerActivity.class);
        detailIntent.putExtra("position", index);
        detailIntent.putParcelableArrayListExtra("chapters", chapters);
        detailIntent.putExtra("book", (Parcelable) book);
        if (extras != null) {
            detailIntent.putExtra("extra_args", extras);
        }
        startActivity(detailIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "onResume");
        }
        // Restarting instead of reusing the loader reads the chapters again on every resume, for
        // example after returning from the player or settings.
        reload();
    }

    public static class ChapterListActivity extends AppCompatActivity {
        private StoreBook book;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            book = getIntent().getExtras().getParcelable("item");

            // On recreation the fragment manager restores the existing fragment, so adding another
            // here would place a duplicate over it.
            if (savedInstanceState == null) {
                ChapterListFragment chapterListFragment = new ChapterListFragment();
                // A copy of the intent extras becomes the fragment's arguments and supplies the
                // "item" and "extra_args" keys it reads.
                chapterListFragment.setArguments(new Bundle(getIntent().getExtras()));
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(android.R.id.content, chapterListFragment);
                ft.commit();
            }

            final ActionBar actionBar = getSupportActionBar();
            // Without an action bar only the window title is set, so no author subtitle appears.
            if (actionBar == null) {
                if (book != null) {
                    setTitle(book.getTitle());
                }
            } else {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (book != null) {
                    actionBar.setTitle(book.getTitle());
                    if (book.getAuthor() != null) {
                        actionBar.setSubtitle(book.getAuthor());
                    }
                }
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            switch (id) {
                case android.R.id.home: {
                    Intent parentIntent = new Intent();
                    // CLEAR_TOP with SINGLE_TOP returns to an existing book-list instance below
                    // this activity and closes the activities above it, instead of stacking a new
                    // copy.
                    parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    parentIntent.setClass(this, MyBooksListFragment.MyBooksListActivity.class);
                    startActivity(parentIntent);
                    return true;
                }
                default: {
                    return super.onOptionsItemSelected(item);
                }
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // The account and preference items come from MenuHelper; returning true always shows
            // the menu.
            MenuHelper.inflateUserAccount(this, this, menu);
            MenuHelper.inflatePreferences(this, menu);
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // MenuHelper receives the result before the superclass passes it on to fragments.
            MenuHelper.onUserAccountActivityResult(this, requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
