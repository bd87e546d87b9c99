/*
 * Shows an author's books in a grid that stays collapsed behind a "view more" button until the
 * user expands it. Each start triggers a cache-allowed REST download of the author's book list
 * through the shared download manager. Loader id 0 then reads the result back as a cursor from the
 * app's content provider. If the first answer came from cache, a low-priority background request
 * is issued and the loader is restarted only when that refresh returns non-cached data. After each
 * load on the android platform, prices are taken from the helper's cache first and then queried
 * asynchronously on a single-thread executor, which lives only between onStart and onStop.
 */
package com.rallavan.androidtiendaalemana.view;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.xmladapter.Adapters;
import com.rallavan.androidtiendaalemana.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendaalemana.utils.IABQueryTask;
import com.rallavan.androidtiendaalemana.utils.IabHelper;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.model.StoreAuthor;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreRequestTask;
import com.rallavan.util.download.StoreRestDownloadManager;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.threads.Priority;
import com.rallavan.util.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuthorDetailBookListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private final String TAG = AuthorDetailBookListFragment.class.getName();

    /**
     * Single-thread executor for price queries; created in onStart and shut down and nulled in
     * onStop, so onLoadFinished skips the price query whenever it is null.
     */
    private ExecutorService executor;

    private StoreAuthor author;

    /**
     * Adapter built from the R.xml.lm_book description; it also supplies the loader's projection
     * and selection and keeps the price map shown with each item.
     */
    protected XmlCursorAdapter mAdapter;

    private ExpandableHeightGridView mGridView;
    private LinearLayout mMessageLayout;
    private ProgressBar mProgressBar;
    private AppCompatTextView mGridViewText;

    /**
     * Foreground request for the book list; any previous one is cancelled before a new one is
     * stored, so at most one is pending from this fragment.
     */
    private StoreRequestTask mainStoreRequest;
    /**
     * Refresh request issued after a cached answer; it is likewise cancelled before being replaced
     * and when the view is destroyed.
     */
    private StoreRequestTask backgroundStoreRequest;

    private AppCompatButton viewMoreButton;

    /**
     * Created in onCreateView only when null and disposed in onDestroyView, so a recreated view
     * gets a fresh helper.
     */
    private IabHelper iabHelper;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.authorbooks_gridview, container, false);
        viewMoreButton = (AppCompatButton) rootView.findViewById(R.id.authorbooks_btn);
        viewMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AuthorDetailBookListFragment.this.expandGridView(true);

            }
        });

        mMessageLayout = (LinearLayout) rootView.findViewById(R.id.gridViewMessage);
        mGridView = (ExpandableHeightGridView) rootView.findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.gridViewProgressBar);
        // While the adapter is empty, the grid shows the progress bar as its empty view.
        mGridView.setEmptyView(mProgressBar);
        mGridViewText = (AppCompatTextView) rootView.findViewById(R.id.gridViewMessageTxt);
        /**
         * Botón de reintento del mensaje de error de red.
         */
        AppCompatButton noNetMsgBtn = (AppCompatButton) rootView
                .findViewById(R.id.gridViewMessageBtn);
        noNetMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Retry hides the error message, shows the progress bar again and restarts the
                // cache-allowed load of page 0.
                mMessageLayout.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                viewMoreButton.setVisibility(View.GONE);
                loadData(true, 0);
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The adapter item at the clicked position is a cursor row, converted to a
                // StoreBook and passed with its title to the detail activity.
                StoreBook book = StoreBook.fromXmlCursor(
                        (Cursor) mAdapter.getItem(position));
                Intent intent = new Intent();
                intent.setClass(getActivity(), BookDetailsFragment.BookDetailsActivity.class);
                intent.putExtra("item", (Parcelable) book);
                intent.putExtra("title", book.getTitle());
                startActivity(intent);
            }
        });

        // The inflated loading_item view is handed to the adapter builder together with the XML
        // layout description.
        mAdapter = Adapters.loadCursorAdapter(
                getActivity(), R.xml.lm_book, true, inflater
                        .inflate(R.layout.loading_item, mGridView, false));
        mGridView.setAdapter(mAdapter);

        if (Constants.PLATFORM == Constants.Platform.android && iabHelper == null) {
            iabHelper = new IabHelper(getActivity());
            iabHelper.startSetup(null);
        }

        return rootView;
    }

    /**
     * Expanded shows the grid and hides the button; collapsed does the reverse.
     */
    private void expandGridView(boolean expand) {
        mGridView.setExpanded(expand);
        viewMoreButton.setVisibility(expand ? View.GONE : View.VISIBLE);
        mGridView.setVisibility(expand ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // Each start collapses the grid, scrolls it to the top once it has been laid out, and
        // hides the button until onLoadFinished shows it again.
        expandGridView(false);

        mGridView.post(new Runnable() {
            @Override
            public void run() {
                mGridView.scrollTo(0, 0);
            }
        });

        viewMoreButton.setVisibility(View.GONE);
        loadData(true, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (executor != null) {
            // shutdownNow interrupts a running price query; nulling the field makes onStart build
            // a new executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public void onDestroyView() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }

        // Pending requests are cancelled so their listeners stop arriving for a view that is gone;
        // the listeners also check isAdded.
        if (mainStoreRequest != null) {
            mainStoreRequest.cancel(true);
        }

        if (backgroundStoreRequest != null) {
            backgroundStoreRequest.cancel(true);
        }

        if (mGridView != null) {
            // Detaching the adapter releases the grid's hold on it and its cursor.
            mGridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * Permite elegir de dónde se realiza la carga de los datos (red o caché) y
     * en qué página
     *
     * @param useCache   Booleano que indica si se utiliza caché.
     * @param pageLoaded Índice de página que se debe cargar.
     */
    public void loadData(final boolean useCache, final int pageLoaded) {
        if (Constants.DO_LOGGING) {
            Log.v(TAG,
                    "Load data of requested for page " + pageLoaded);
        }

        final StoreRestDownloadManager dm = StoreRestDownloadManager
                .getInstance(getActivity());
        // The relative URI depends only on the author, so every page value resolves to the same
        // request URL; the page only travels in the loader bundle.
        final String requestUrl = StoreUrl.storeUrlFromRelativeUrlString(getUri(),
                getActivity());
        final Bundle bundle = new Bundle();
        bundle.putInt("page", pageLoaded);

        if (mainStoreRequest != null) {
            mainStoreRequest.cancel(true);
        }

        mainStoreRequest = dm
                .get(requestUrl, null,
                        new StoreRequestTask.StoreRequestListener() {

                            @Override
                            public void onSuccess(IgnitedHttpResponse response) {
                                // A callback can arrive after the fragment is detached, when the
                                // loader manager and views must not be touched.
                                if (!isAdded()) {
                                    return;
                                }
                                if (Constants.DO_LOGGING) {
                                    Log.v(TAG,
                                            "Success of "
                                                    + requestUrl);
                                }
                                // initLoader would reuse an existing loader with id 0 and its old
                                // data, so once items are shown a restart is needed to read the
                                // new response.
                                if (mAdapter.hasItems()) {
                                    reload(bundle);
                                } else {
                                    load(bundle);
                                }

                                // A cached answer is shown immediately and then refreshed: the
                                // cached data is handed to a second, low-priority request, and the
                                // loader is restarted only if that refresh returns a non-cached
                                // response.
                                if (response.isCachedResponse()) {
                                    if (backgroundStoreRequest != null) {
                                        backgroundStoreRequest.cancel(true);
                                    }
                                    backgroundStoreRequest = dm
                                            .get(requestUrl,
                                                    response.getCachedResponseData(),
                                                    new StoreRequestTask.StoreRequestListener() {

                                                        @Override
                                                        public void onSuccess(
                                                                IgnitedHttpResponse refreshResponse) {
                                                            if (!isAdded()) {
                                                                return;
                                                            }
                                                            if (Constants.DO_LOGGING) {
                                                                Log.v(TAG, "Success of refresh "
                                                                        + requestUrl);
                                                            }
                                                            if (!refreshResponse
                                                                    .isCachedResponse()) {
                                                                if (Constants.DO_LOGGING) {
                                                                    Log.i(TAG,
                                                                            "Reloading data as response was not cached");
                                                                }
                                                                reload(bundle);
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(
                                                                Exception error) {
                                                            if (!isAdded()) {
                                                                return;
                                                            }
                                                            if (Constants.DO_LOGGING) {
                                                                Log.d(TAG,
                                                                        "Failure of refresh "
                                                                                + requestUrl);
                                                            }
                                                        }
                                                    }, Priority.low, useCache, true);
                                }
                            }

                            @Override
                            public void onError(Exception error) {
                                if (!isAdded()) {
                                    return;
                                }
                                if (Constants.DO_LOGGING) {
                                    Log.e(TAG, "Failure of "
                                            + requestUrl, error);
                                }

                                // The error message only replaces an empty grid; when items are
                                // already shown the old data stays.
                                if (mAdapter.getItemCount() == 0) {
                                    mMessageLayout.setVisibility(View.VISIBLE);
                                    mProgressBar.setVisibility(View.GONE);
                                    mGridViewText.setText(R.string.alert_network_error_msg);
                                }

                                // Clears the adapter's loading flag so it does not stay set after
                                // a failed request.
                                if (mAdapter.isLoadingData()) {
                                    mAdapter.setIsLoadingData(false);
                                }

                            }
                        }, Priority.normal, useCache, false);
    }

    private void load(Bundle bundle) {
        // Loader id 0 is shared by load and reload; this fragment is its callback.
        getLoaderManager().initLoader(0, bundle, this);
    }

    private void reload(Bundle bundle) {
        getLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold the author under "item"; getUri reads its server id later.
        author = getArguments().getParcelable("item");
    }


    public String getUri() {
        // Locale.US keeps the number in ASCII digits; for server id 42 this yields
        // "store/authors/42/books.xml".
        return String.format(Locale.US, "store/authors/%d/books.xml",
                author.getServerId());
    }


    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
        // A missing bundle or key falls back to page 0; the page is only logged and does not
        // change the URI.
        int page = bundle == null ? 0 : bundle.getInt("page", 0);
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Loader crated for page " + page);
        }
        // The full store URL is percent-encoded with Uri.encode so its ':' and '/' stay inside the
        // url query parameter of the provider URI.
        String uri = String
                .format(Locale.US,
                        "content://com.rallavan.androidtiendaalemana.provider.rest/?url=%s",
                        Uri.encode(StoreUrl.storeUrlFromRelativeUrlString(getUri(),
                                this.getActivity())));
        return new CursorLoader(getActivity(), Uri.parse(uri), mAdapter.getColumns(),
                mAdapter.getSelection(), null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // A null cursor only raises a toast; the adapter keeps its current cursor and the grid
        // state is unchanged.
        if (cursor == null) {
            Toast.makeText(getActivity(), getString(R.string.alert_network_error_msg),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (mAdapter.isLoadingData()) {
            mAdapter.setIsLoadingData(false);
        }

        // The adapter receives the new cursor; the old one is not closed here.
        mAdapter.swapCursor(cursor);


        // Visibility follows whether the user has already expanded the grid, so a reload does not
        // collapse an expanded list.
        if (mGridView.isExpanded()) {
            mGridView.setVisibility(View.VISIBLE);
            viewMoreButton.setVisibility(View.GONE);
        } else {
            mGridView.setVisibility(View.GONE);
            viewMoreButton.setVisibility(View.VISIBLE);
        }


        // Use this to indicate what sku details to query
        if (Constants.PLATFORM == Constants.Platform.android && executor != null) {
            // Reads the "/repositoryId" column of every row into a list; getColumnIndexOrThrow
            // throws IllegalArgumentException if that column is absent from the cursor.
            if (cursor.moveToFirst()) {
                List<String> repositoryIds = new ArrayList<String>();
                do {
                    repositoryIds.add(
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("/repositoryId")));
                } while (cursor.moveToNext());

                // Prices from the helper's cache are applied at once, so known prices show before
                // the asynchronous query completes.
                mAdapter.addNewPrices(iabHelper.getCachedPriceDetails(repositoryIds));

                // The query runs on this fragment's executor; its result is merged into the
                // adapter's prices on success, and on error it is only logged.
                new IABQueryTask(new IABQueryTask.IABQueryListener() {

                    @Override
                    public void onSuccess(
                            Map<String, String> priceMap) {
                        mAdapter.addNewPrices(priceMap);
                    }

                    @Override
                    public void onError(Exception error) {
                        if (Constants.DO_LOGGING) {
                            Log.e(TAG,
                                    "Error quering price", error);
                        }

                    }
                }).executeOnExecutorCustom(executor, iabHelper, repositoryIds);
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Prices are cleared before the cursor is released so the adapter keeps no prices for rows
        // it no longer has.
        mAdapter.clearPricesMap();
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Loader reset");
        }
        mAdapter.swapCursor(null);
    }


}
