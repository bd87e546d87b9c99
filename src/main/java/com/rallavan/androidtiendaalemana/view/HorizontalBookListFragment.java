/*
 * Shows a horizontally scrolling strip of books related to the book passed in the "item" argument,
 * and slowly auto-scrolls it. onStart asks the download manager for the store URL that the
 * subclass derives from that book. On success it starts or restarts loader 0, whose CursorLoader
 * reads the rows through the rest content provider. When the answer came from the cache, a
 * low-priority refresh runs too and reloads only if fresh data arrives. A finished load swaps the
 * cursor, shows the container and starts a 40 ms Handler loop, which onPause and onResume pause
 * and resume.
 */
package com.rallavan.androidtiendaalemana.view;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.xmladapter.Adapters;
import com.rallavan.androidtiendaalemana.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreRequestTask;
import com.rallavan.util.download.StoreRestDownloadManager;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.threads.Priority;
import com.rallavan.util.view.HorizontalListView;

import java.util.Locale;

public abstract class HorizontalBookListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final String TAG = HorizontalBookListFragment.class.getName();
    private HorizontalListView listview;
    /**
     * Read by every scroll tick; set only by onPause and onResume, so a paused fragment keeps its
     * loop alive but stops moving the list.
     */
    private boolean animationPaused = false;
    private Handler handler;
    private View containerView;

    /**
     * At most one request of each kind is kept; a new load or the destruction of the view cancels
     * the one in flight.
     */
    private StoreRequestTask mainStoreRequest;
    private StoreRequestTask backgroundStoreRequest;

    private StoreBook book;

    protected XmlCursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.horizontal_list_fragment, container, false);
        listview = (HorizontalListView) view.findViewById(R.id.horizontallistview);
        // mAdapter must exist before any loader is created, because onCreateLoader takes its
        // projection and selection from it.
        mAdapter = Adapters.loadCursorAdapter(getActivity(), R.xml.lm_related_book, true, null);
        listview.setAdapter(mAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // This local book, built from the clicked cursor row, shadows the field, so the
                // "title" extra below reads the field: the book this strip belongs to.
                StoreBook book = StoreBook.fromXmlCursor((Cursor) mAdapter.getItem(position));
                Intent intent = new Intent();
                intent.setClass(getActivity(), BookDetailsFragment.BookDetailsActivity.class);
                intent.putExtra("item", (Parcelable) book);
                Bundle extras = new Bundle();
                extras.putString("title", HorizontalBookListFragment.this.book.getTitle());
                intent.putExtras(extras);
                startActivity(intent);
            }

        });
        AppCompatTextView titleTextView = (AppCompatTextView) view.findViewById(R.id.horizontallistviewtitle);
        titleTextView.setText(getTitle());
        containerView = view.findViewById(R.id.horizontallistviewcontainer);
        return view;
    }

    @Override
    public void onStart() {
        // allowCache is true, so a cached answer can fill the strip at once and the refresh below
        // then replaces it.
        loadData(true, 0 /* page 0 */);
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        if (mainStoreRequest != null) {
            mainStoreRequest.cancel(true);
        }
        if (backgroundStoreRequest != null) {
            backgroundStoreRequest.cancel(true);
        }
        // The ticker goes with the list it scrolls; the next load of a new view starts it again.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Both callbacks run only after the request ends, and onSuccess first checks isAdded, so a
     * fragment that was detached meanwhile never touches its LoaderManager.
     */
    public void loadData(boolean allowCache, int page) {
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Load data of " + "requested for page " + page);
        }
        StoreRestDownloadManager dm = StoreRestDownloadManager.getInstance(getActivity());
        // getUri is abstract; onCreateLoader resolves the same relative URL again, so both must
        // yield the same string for the loader to read what was downloaded.
        final String requestUrl = StoreUrl.storeUrlFromRelativeUrlString(getUri(book), getActivity());
        final Bundle bundle = new Bundle();
        bundle.putInt("page", page);

        if (mainStoreRequest != null) {
            mainStoreRequest.cancel(true);
        }
        mainStoreRequest = dm.get(requestUrl, null, new StoreRequestTask.StoreRequestListener() {
            public void onSuccess(IgnitedHttpResponse response) {
                if (!isAdded()) {
                    return;
                }
                if (Constants.DO_LOGGING) {
                    Log.v(TAG, "Success of " + requestUrl);
                }
                // With rows already shown, restartLoader forces a new query; initLoader alone
                // would only hand back the loader that already exists.
                if (mAdapter.hasItems()) {
                    reload(bundle);
                } else {
                    load(bundle);
                }
                // A cached answer triggers a second request that carries the cached data and runs
                // at low priority, so the network copy is checked without holding up the first
                // display.
                if (response.isCachedResponse()) {
                    if (backgroundStoreRequest != null) {
                        backgroundStoreRequest.cancel(true);
                    }
                    backgroundStoreRequest = dm.get(requestUrl, response.getCachedResponseData(),
                            new StoreRequestTask.StoreRequestListener() {
                                public void onSuccess(IgnitedHttpResponse response) {
                                    if (Constants.DO_LOGGING) {
                                        Log.v(TAG, "Success of refresh " + requestUrl);
                                    }
                                    // Only a response that came from the network changes the rows;
                                    // a second cached answer would show the same data again, so it
                                    // is ignored.
                                    if (!response.isCachedResponse()) {
                                        if (Constants.DO_LOGGING) {
                                            Log.i(TAG, "Reloading data as response was not cached");
                                        }
                                        reload(bundle);
                                    }
                                }

                                public void onError(Exception error) {
                                    if (Constants.DO_LOGGING) {
                                        Log.d(TAG, "Failure of refresh " + requestUrl);
                                    }
                                }
                            }, Priority.low, allowCache, true);
                }
            }

            public void onError(Exception error) {
                if (Constants.DO_LOGGING) {
                    Log.e(TAG, "Failure of " + requestUrl, error);
                }
                // Without a view the adapter's flag is no longer shown, so it is left as it is.
                if (getView() == null) {
                    return;
                }

                else if (mAdapter.isLoadingData()) {
                    mAdapter.setIsLoadingData(false);
                }
            }
        }, Priority.normal, allowCache, false);
    }

    private void load(Bundle args) {
        // Loader id 0 is shared by load and reload, so the strip never has more than one loader.
        getLoaderManager().initLoader(0, args, this);
    }

    private void reload(Bundle args) {
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must hold a Parcelable under "item"; the field stays null otherwise, and
        // getUri receives that null.
        book = getArguments().getParcelable("item");

        // Created in onCreate on the main thread, so every scroll tick posted to it runs on the UI
        // thread.
        handler = new Handler();
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final int page = args == null ? 0 : args.getInt("page", 0);
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Loader crated for page " + page);
        }

        // The absolute store URL is encoded into the url query parameter, so its own '?', '&' and
        // '/' survive inside the content URI.
        String url =
                String.format(Locale.US, "content://com.rallavan.androidtiendaalemana.provider.rest/?url=%s", Uri
                        .encode(StoreUrl.storeUrlFromRelativeUrlString(getUri(book), getActivity())));
        return new CursorLoader(getActivity(), Uri.parse(url), mAdapter.getColumns(), mAdapter.getSelection(), null,
                null);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor means the query failed; the toast is shown and the previous cursor, if
        // any, stays in the adapter.
        if (data == null) {
            Toast.makeText(getActivity(), getString(R.string.alert_network_error_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mAdapter.isLoadingData()) {
            mAdapter.setIsLoadingData(false);
        }
        mAdapter.swapCursor(data);
        // The container is made visible only once at least one row exists, and each finished load
        // restarts the single scroll loop.
        if (mAdapter.hasItems()) {
            containerView.setVisibility(View.VISIBLE);
            startAnimating();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseAnimating(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        pauseAnimating(false);
    }

    private void startAnimating() {
        // The pending tick of a running loop is dropped, so every load leaves a single loop.
        handler.removeCallbacksAndMessages(null);
        postDelayedScrollNext();
    }

    private void pauseAnimating(boolean paused) {
        animationPaused = paused;
    }

    /**
     * Ticks every 40 ms and always reposts itself, even while paused, so the loop runs until the
     * view is destroyed; calling startAnimating again replaces the loop rather than adding one.
     */
    private void postDelayedScrollNext() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!animationPaused) {
                    if (!listview.scrollAutomaticFor(40, 1)) {
                        // end of the list reached, start over
                        listview.scrollTo(0);
                    }
                }
                postDelayedScrollNext();
            }
        }, 40);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Loader reset");
        }
        // Releasing the cursor here keeps the adapter from reading one that the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

    /**
     * A string resource id, set on the title view in onCreateView.
     */
    public abstract int getTitle();

    /**
     * Returns a relative store URL for the given book; StoreUrl turns it into an absolute one.
     */
    public abstract String getUri(StoreBook book);

}
