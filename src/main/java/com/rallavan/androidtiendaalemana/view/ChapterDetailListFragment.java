/*
 * Shows a store book's chapter list as a collapsible grid: the chapter XML is downloaded over the
 * network, then read back through a content-provider CursorLoader. loadData downloads the
 * document, and on success it starts or restarts loader 0. onLoadFinished hands that loader's
 * cursor to the XML cursor adapter and sends duration and page totals to the host activity when it
 * implements OnPageOrDurationChangeListener. A cached answer triggers a second, low-priority
 * request, and a fresh result from it restarts the loader. The book must be read from the "item"
 * argument in onCreate before any URL is built, and onStart downloads again each time the fragment
 * starts.
 */
package com.rallavan.androidtiendaalemana.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.rallavan.util.view.ExpandableHeightGridView;

import java.util.Locale;

public class ChapterDetailListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final String TAG = ChapterDetailListFragment.class.getName();

    private StoreBook book;
    /**
     * The foreground download; loadData cancels it before replacing it, and onDestroyView cancels
     * it together with the view.
     */
    private StoreRequestTask mainStoreRequest;
    /**
     * The refresh started when the foreground answer came from cache; only one is kept, because
     * starting a new one cancels the previous one.
     */
    private StoreRequestTask backgroundStoreRequest;

    private ExpandableHeightGridView mGridView;
    private ProgressBar mProgressBar;
    private AppCompatButton viewMoreButton;
    private LinearLayout mMessageLayout;
    private AppCompatTextView mGridViewText;
    protected XmlCursorAdapter mAdapter;
    /**
     * Set only when the host activity implements the interface; otherwise it stays null and
     * onLoadFinished skips the totals.
     */
    private OnPageOrDurationChangeListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storechapters_gridview, container, false);

        viewMoreButton = (AppCompatButton) view.findViewById(R.id.storechapters_btn);
        // Expanding lasts until the next onStart: the button disappears and the grid shows at full
        // height until onStart collapses it again.
        viewMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMoreButton.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
                mGridView.setExpanded(true);
            }
        });

        mMessageLayout = (LinearLayout) view.findViewById(R.id.gridViewMessage);
        mGridView = (ExpandableHeightGridView) view.findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.gridViewProgressBar);
        // While the adapter has no rows, the progress bar is shown in place of the grid.
        mGridView.setEmptyView(mProgressBar);
        mGridViewText = (AppCompatTextView) view.findViewById(R.id.gridViewMessageTxt);
        AppCompatButton msgBtn = (AppCompatButton) view.findViewById(R.id.gridViewMessageBtn);
        // Retry after a network error: hides the message, shows progress and downloads again from
        // page 0 with the cache allowed.
        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessageLayout.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                viewMoreButton.setVisibility(View.GONE);
                loadData(true, 0);
            }
        });
        mGridView.setOnItemClickListener(null);

        // The inflated loading_item view is handed to the adapter; the adapter's loading-data flag
        // is cleared in onLoadFinished and in the download's onError.
        mAdapter = Adapters.loadCursorAdapter(getActivity(), R.xml.lm_storebookchapters, true,
                inflater.inflate(R.layout.loading_item, mGridView, false),
                Adapters.XMLCursorType.storechapter);
        mGridView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPageOrDurationChangeListener) {
            listener = (OnPageOrDurationChangeListener) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start collapses the grid and scrolls to the top once the view has laid out, then
        // downloads again. The view-more button stays hidden until onLoadFinished or onError
        // decides whether to show it.
        mGridView.setExpanded(false);
        viewMoreButton.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);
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
    public void onDestroyView() {
        // Both downloads are cancelled with the view; any callback that still arrives returns
        // early because isAdded is false.
        if (mainStoreRequest != null) {
            mainStoreRequest.cancel(true);
        }
        if (backgroundStoreRequest != null) {
            backgroundStoreRequest.cancel(true);
        }
        if (mGridView != null) {
            mGridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * Downloads the book's chapter XML and then lets loader 0 read it; useCache goes to both
     * requests, and page is only carried to the loader in the bundle.
     */
    public void loadData(final boolean useCache, final int page) {
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Load data of requested for page " + page);
        }
        final StoreRestDownloadManager dm = StoreRestDownloadManager.getInstance(getActivity());
        final String requestUrl = StoreUrl.storeUrlFromRelativeUrlString(getUri(), getActivity());
        final Bundle bundle = new Bundle();
        bundle.putInt("page", page);
        // Only one foreground request is kept, so a second call, such as a retry made while the
        // onStart download is running, cancels the first.
        if (mainStoreRequest != null) {
            mainStoreRequest.cancel(true);
        }
        mainStoreRequest = dm.get(requestUrl, null, new StoreRequestTask.StoreRequestListener() {
            @Override
            public void onSuccess(IgnitedHttpResponse response) {
                if (!isAdded()) {
                    return;
                }
                if (Constants.DO_LOGGING) {
                    Log.v(TAG, "Success of " + requestUrl);
                }
                // initLoader on an existing loader 0 would only redeliver its old cursor, so once
                // rows are shown the loader is restarted to re-query the newly downloaded data.
                if (mAdapter.hasItems()) {
                    reload(bundle);
                } else {
                    load(bundle);
                }
                // A cached answer is shown at once, and the same URL is then requested again at
                // low priority with the cached data passed along; only a response not served from
                // cache triggers a reload.
                if (response.isCachedResponse()) {
                    if (backgroundStoreRequest != null) {
                        backgroundStoreRequest.cancel(true);
                    }
                    backgroundStoreRequest = dm.get(requestUrl,
                            response.getCachedResponseData(), new StoreRequestTask.StoreRequestListener() {
                                @Override
                                public void onSuccess(IgnitedHttpResponse response) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (Constants.DO_LOGGING) {
                                        Log.v(TAG, "Success of refresh " + requestUrl);
                                    }
                                    if (!response.isCachedResponse()) {
                                        if (Constants.DO_LOGGING) {
                                            Log.i(TAG, "Reloading data as response was not cached");
                                        }
                                        reload(bundle);
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (Constants.DO_LOGGING) {
                                        Log.d(TAG, "Failure of refresh " + requestUrl);
                                    }
                                }
                            }, Priority.low, useCache, true);
                }
            }

            @Override
            public void onError(Exception e) {
                if (!isAdded()) {
                    return;
                }
                if (Constants.DO_LOGGING) {
                    Log.e(TAG, "Failure of " + requestUrl, e);
                }
                // The error message replaces the grid only when nothing is shown; old rows stay
                // behind the view-more button that onStart hid.
                if (mAdapter.getItemCount() == 0) {
                    mMessageLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mGridViewText.setText(R.string.alert_network_error_msg);
                } else {
                    viewMoreButton.setVisibility(View.VISIBLE);
                }
                if (mAdapter.isLoadingData()) {
                    mAdapter.setIsLoadingData(false);
                }
            }

        }, Priority.normal, useCache, false);
    }

    /**
     * The first time, initLoader creates loader 0 with this bundle; if the loader already exists,
     * the bundle is ignored and the existing loader is reused.
     */
    private void load(Bundle bundle) {
        getLoaderManager().initLoader(0, bundle, this);
    }

    /**
     * Discards any existing loader 0 and builds a new one through onCreateLoader with this bundle.
     */
    private void reload(Bundle bundle) {
        getLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The book must be set here, because getUri, which every download and loader uses,
        // dereferences it.
        book = getArguments().getParcelable("item");
    }

    public String getUri() {
        // For a repository id of 42 this gives store/chapters/42.xml.
        return String.format(Locale.US, "store/chapters/%s.xml", book.getRepositoryId());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        int page = args == null ? 0
                : args.getInt("page", 0);
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Loader crated for page " + page);
        }

        // The REST provider receives the same full store URL that loadData downloads, encoded as
        // its url query parameter; the columns and selection come from the adapter's XML mapping.
        String uri = String.format(Locale.US, "content://com.rallavan.androidtiendaalemana.provider.rest/?url=%s",
                Uri.encode(StoreUrl.storeUrlFromRelativeUrlString(getUri(), getActivity())));

        return new CursorLoader(getActivity(), Uri.parse(uri), mAdapter.getColumns(), mAdapter
                .getSelection(), null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor gets a network-error toast, and the adapter keeps its previous cursor.
        if (data == null) {
            Toast.makeText(getActivity(), getString(R.string.alert_network_error_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // The totals cover every row: chapters with durations 120, 300 and 90 and pages 4, 10 and
        // 3 report duration 510, pages 17 and count 3. A missing /duration or /pages column
        // throws, and the loop leaves the cursor after the last row before it is swapped in.
        if (listener != null && data.moveToFirst()) {
            int duration = 0;
            int pages = 0;
            int count = 0;
            while (!data.isAfterLast()) {
                duration += data.getInt(data.getColumnIndexOrThrow("/duration"));
                pages += data.getInt(data.getColumnIndexOrThrow("/pages"));
                count++;
                data.moveToNext();
            }
            listener.onDurationOrPagesChanged(duration, pages, count);
        }
        if (mAdapter.isLoadingData()) {
            mAdapter.setIsLoadingData(false);
        }
        mAdapter.swapCursor(data);
        // The grid shows only if the user expanded it since the last onStart; otherwise the
        // view-more button offers it.
        if (mGridView.isExpanded()) {
            mGridView.setVisibility(View.VISIBLE);
            viewMoreButton.setVisibility(View.GONE);
        } else {
            mGridView.setVisibility(View.GONE);
            viewMoreButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Loader reset");
        }
        // Drops the cursor reference so the adapter stops reading a cursor the loader is about to
        // release.
        mAdapter.swapCursor(null);
    }
}
