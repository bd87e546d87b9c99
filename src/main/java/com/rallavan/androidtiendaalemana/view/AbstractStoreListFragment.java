/*
 * Shows a paged grid of store items from a REST service, with an optional banner above it.
 * loadData fetches a page URL through StoreRestDownloadManager; on success it starts or restarts
 * loader 0, whose CursorLoader reads the same URL through a content provider, and onLoadFinished
 * appends each page to a PagingCursor in the adapter. Scrolling near the end asks for the next
 * page while the last page was full. A cached response triggers a low-priority refresh that
 * reloads the loader when fresh data arrives. The banner is requested on every resume, and
 * cancelled and hidden on pause.
 */
package com.rallavan.androidtiendaalemana.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.xmladapter.Adapters;
import com.rallavan.androidtiendaalemana.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.model.StoreBanner;
import com.rallavan.util.Constants;
import com.rallavan.util.PagingCursor;
import com.rallavan.util.download.StoreBannerDownloadManager;
import com.rallavan.util.download.StoreBannerRequestTask;
import com.rallavan.util.download.StoreRequestTask;
import com.rallavan.util.download.StoreRestDownloadManager;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.threads.Priority;
import com.rallavan.util.view.RemoteImageView;
import com.rallavan.util.view.RemoteImageViewListener;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An abstract fragment for implementing different views over bestsellers,
 * categories and recommendations.
 */
public abstract class AbstractStoreListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {

    protected ProgressBar mProgressBar;
    protected LinearLayout mMessageLayout;
    protected AppCompatTextView mGridViewText;
    protected AppCompatButton retryButton;
    private GridView mGridView;
    private final String TAG = AbstractStoreListFragment.class.getName();
    private View mBannerView;
    private RemoteImageView bannerImage;
    /**
     * The last banner response, read by the banner click listener; null means there is nothing to
     * open.
     */
    private StoreBanner storeBanner;
    protected XmlCursorAdapter mAdapter;
    private StoreBannerDownloadManager bannerDownloadManager;
    private StoreBannerRequestTask bannerRequest;
    /**
     * Set in onLoadFinished when the last page held exactly 30 rows; it is false until the first
     * page arrives, so scrolling requests no further pages before then.
     */
    private boolean hasMore;
    /**
     * The foreground page request. Each loadData cancels the previous one, so only the latest page
     * request reports back.
     */
    private StoreRequestTask mainStoreRequest;
    /**
     * The refresh issued after a cached main response; it is cancelled and replaced whenever
     * another cached response arrives.
     */
    private StoreRequestTask backgroundStoreRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.gridview_fragment, container,
                false);

        mMessageLayout = (LinearLayout) layout
                .findViewById(R.id.gridViewMessage);
        mGridView = (GridView) layout.findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) layout
                .findViewById(R.id.gridViewProgressBar);
        mBannerView = layout.findViewById(R.id.store_banner);

        mBannerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks do nothing until a banner has been received.
                if (storeBanner != null) {
                    StoreUrl.openUri(getActivity(), extraBundle(),
                            storeBanner.getLink());
                }
            }
        });

        bannerDownloadManager = StoreBannerDownloadManager.getInstance(getActivity());

        bannerImage = (RemoteImageView) layout.findViewById(R.id.store_banner_image);

        // The progress bar stands in for the grid while the adapter is empty; the retry button
        // shows it again after hiding the error message.
        mGridView.setEmptyView(mProgressBar);
        mGridViewText = (AppCompatTextView) layout
                .findViewById(R.id.gridViewMessageTxt);
        retryButton = (AppCompatButton) layout.findViewById(R.id.gridViewMessageBtn);

        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMessageLayout
                        .setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                // Retries from page 0 with the cache allowed and no forced reload.
                loadData(true, 0, false);
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                showDetails(position);
            }

        });

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = Adapters.loadCursorAdapter(getActivity(), getItemResource(), true, inflater
                .inflate(R.layout.loading_item, mGridView, false));
        mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(this);

        return layout;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Don't take any action on changed
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // hasMore stops paging once a short page has arrived. The visible row count is the
        // threshold, so the next page is asked for when the last row comes into view.
        if (this.hasMore
                && this.mAdapter.shouldRequestNextPage(visibleItemCount,
                firstVisibleItem, totalItemCount)) {
            loadNextPage();
        }
    }

    private void loadNextPage() {
        this.mAdapter.setIsLoadingData(true);
        // 30 items per page
        int pages = this.mAdapter.getItemCount()
                / Constants.DEFAULT_LIST_PAGE_SIZE;
        loadData(true, pages, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to the view's queue rather than called directly, so requestBanner runs after the
        // current lifecycle pass; addBanner later reads the view's width.
        if (getView() != null) {
            getView().post(bannerCallback);
        }
        // Every resume reloads page 0 with the cache allowed, so a cached copy can appear while a
        // background refresh runs.
        loadData(true, 0, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            getView().removeCallbacks(bannerCallback);
        }
        // Also hides the banner, so a paused fragment never keeps a half-loaded banner visible.
        cancelBannerRequest();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.mainStoreRequest != null) {
            this.mainStoreRequest.cancel(true);
        }
        if (this.backgroundStoreRequest != null) {
            this.backgroundStoreRequest.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter from the grid; onCreateView builds a new adapter for the next view.
        if (this.mGridView != null) {
            this.mGridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    private void cancelBannerRequest() {
        if (this.bannerRequest != null) {
            this.bannerRequest.cancel(true);
        }
        // Removing the listener stops a late image load from making the banner visible again.
        this.bannerImage.removeImageViewListener();
        this.mBannerView
                .setVisibility(View.GONE);
    }

    private final Runnable bannerCallback = new Runnable() {

        @Override
        public void run() {
            requestBanner();
        }
    };

    private void requestBanner() {

        // The posted runnable can run after the fragment is detached, when getActivity and the
        // resources are unavailable.
        if (!isAdded())
            return;

        cancelBannerRequest();
        // The subclass's list gets the platform appended, so getBannerParameters must return a
        // mutable list.
        List<NameValuePair> nvps = getBannerParameters();
        nvps.add(new BasicNameValuePair("platform",
                Constants.PLATFORM.name()));
        String url = StoreUrl.storeUrlFromRelativeUrlStringWithParams(
                "store/banners.json", nvps, getActivity());
        this.bannerRequest = this.bannerDownloadManager.get(url,
                new StoreBannerRequestTask.StoreBannerRequestListener() {

                    @Override
                    public void onError(Exception e) {
                        if (Constants.DO_LOGGING) {
                            Log.e(TAG, "Failure of " + url, e);
                        }
                    }

                    @Override
                    public void onSuccess(StoreBanner response) {

                        if (Constants.DO_LOGGING) {
                            Log.v(TAG, "Success of " + url);
                        }

                        // The callback may arrive after detach, and addBanner needs the view and
                        // resources.
                        if (!isAdded())
                            return;

                        addBanner(response);

                    }
                }, Priority.normal, true, true);
    }

    private void addBanner(StoreBanner response) {

        storeBanner = response;
        // A null response hides the banner, and later clicks are ignored.
        if (storeBanner == null) {
            this.mBannerView.setVisibility(View.GONE);
        } else {

            if (getView() == null) {
                return;
                // Is this possible?
            }

            // The fragment's root width becomes the requested image width, truncated to an int.
            // For example, 1080 px in landscape gives width=1080 and orientation=landscape.
            double bannerWidth = getView().getWidth();

            if (storeBanner.getImageUrl() != null) {

                List<NameValuePair> bannerImageParams = new ArrayList<NameValuePair>(2);
                bannerImageParams.add(new BasicNameValuePair("width", Integer.toString((int) bannerWidth)));
                bannerImageParams.add(new BasicNameValuePair("orientation",
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));

                String bannerImageUrl = StoreUrl.storeUrlFromRelativeUrlStringWithParams(storeBanner
                                .getImageUrl(),
                        bannerImageParams,
                        getActivity());

                bannerImage.loadImageFromUrl(bannerImageUrl,
                        true, false, new RemoteImageViewListener() {

                            @Override
                            public void onImageLoadingError() {
                                mBannerView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onImageLoaded(Bitmap bitmap, boolean fetched) {
                                // The banner is made visible only when a real bitmap arrives, so
                                // it stays hidden for the whole load.
                                if (bitmap != null) {
                                    mBannerView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
            } else {
                // A banner with no image URL stays hidden, although storeBanner still holds it.
                mBannerView.setVisibility(View.GONE);
            }
        }
    }

    public void loadData(boolean useCache, final int page,
                         final boolean forceReload) {
        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Load data of requested for page " + page);
        }
        mMessageLayout.setVisibility(View.GONE);

        final StoreRestDownloadManager dm = StoreRestDownloadManager
                .getInstance(getActivity());

        final String url = StoreUrl.storeUrlFromRelativeUrlStringWithParams(
                getUri(), getParams(page), getActivity());

        // Carries the page to onCreateLoader so the loader builds the same URL that was just
        // fetched.
        final Bundle bundle = new Bundle();
        bundle.putInt("page", page);

        // Cancelling first means a response for an older page never triggers a loader run for the
        // wrong page.
        if (this.mainStoreRequest != null) {
            this.mainStoreRequest.cancel(true);
        }
        this.mainStoreRequest = dm.get(url, null, new StoreRequestTask.StoreRequestListener() {

            @Override
            public void onError(Exception e) {

                if (!isAdded())
                    return;

                if (Constants.DO_LOGGING) {
                    Log.e(TAG, "Failure of " + url, e);
                }

                onErrorCallback(e, false);

                // The full-screen error and retry button appear only when there are no rows to
                // show.
                if (mAdapter.getItemCount() == 0) {
                    mMessageLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mGridViewText.setText(R.string.alert_network_error_msg);
                }

                // error on load data
                if (mAdapter.isLoadingData()) {
                    // TODO replace the toast with the inline footer
                    if (mAdapter.getItemCount() > 0) {
                        Toast.makeText(getActivity(),
                                getString(R.string.loading_more_books_error),
                                Toast.LENGTH_SHORT).show();
                    }
                    // Clearing the flag lets the next near-end scroll try the page again.
                    mAdapter.setIsLoadingData(false);
                }
            }

            @Override
            public void onSuccess(final IgnitedHttpResponse response) {

                if (!isAdded())
                    return;

                if (Constants.DO_LOGGING) {
                    Log.v(TAG, "Success of " + url);
                }

                onSuccessCallback(response, false);

                // Should we reload?
                if (mAdapter.hasItems()) {
                    reload(bundle);
                } else {
                    if (forceReload) {
                        reload(bundle);
                    } else {
                        load(bundle);
                    }
                }

                // A cached answer is shown first, then refreshed in the background at low
                // priority.
                if (response.isCachedResponse()) {

                    if (backgroundStoreRequest != null) {
                        backgroundStoreRequest.cancel(true);
                    }

                    // Passes the cached data along with the request, so the refresh can be
                    // compared with it.
                    backgroundStoreRequest = dm
                            .get(url, response.getCachedResponseData(),
                                    new StoreRequestTask.StoreRequestListener() {

                                        @Override
                                        public void onError(Exception e) {

                                            if (!isAdded())
                                                return;

                                            if (Constants.DO_LOGGING) {
                                                Log.d(TAG, "Failure of refresh " + url);
                                            }
                                            onErrorCallback(e, true);

                                        }

                                        @Override
                                        public void onSuccess(final IgnitedHttpResponse response) {

                                            if (!isAdded())
                                                return;

                                            if (Constants.DO_LOGGING) {
                                                Log.v(TAG, "Success of refresh " + url);
                                            }
                                            onSuccessCallback(response, true);

                                            // The loader is rerun only when the refresh produced
                                            // new, non-cached content, so unchanged data is not
                                            // reloaded.
                                            if (!response.isCachedResponse()) {
                                                if (Constants.DO_LOGGING) {
                                                    Log.i("StoreListfragment", "Reloading data as response was not cached");
                                                }
                                                reload(bundle);
                                            }
                                        }
                                    }, Priority.low, useCache, true);
                }
            }
        }, Priority.normal, useCache, false);
    }

    /**
     * Reconnects to an existing loader 0 when there is one, and creates one otherwise.
     */
    private void load(Bundle bundle) {
        // Prepare the loader. Either re-connect with an existing one, or start
        // a new one.
        getLoaderManager().initLoader(0, bundle, this);
    }

    /**
     * Always discards loader 0 and creates a new one from the bundle's page.
     */
    private void reload(Bundle bundle) {
        getLoaderManager().restartLoader(0, bundle, this);
    }

    void showDetails(int position) {
        // The adapter's item is its cursor moved to row position, which the subclass converts into a
        // Parcelable.
        Cursor cursor = (Cursor) this.mAdapter.getItem(position);
        Parcelable obj = getObjectFromCursor(cursor);

        Intent intent = new Intent();
        intent.setClass(getActivity(), getActivityClass());
        intent.putExtra("item", obj);
        // Subclasses can add extras through extraBundle; the default adds none.
        intent.putExtras(extraBundle());

        startActivity(intent);
    }

    protected Bundle extraBundle() {
        return new Bundle();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // The page comes from the bundle passed by load or reload, or is 0 without one. It
        // rebuilds the same store URL, which is percent-encoded into the provider URI's url query
        // parameter, and the adapter's columns and selection become the projection.
        int page;
        if (bundle == null) {
            page = 0;
        } else {
            page = bundle.getInt("page", 0);
        }

        if (Constants.DO_LOGGING) {
            Log.v(TAG, "Loader crated for page " + page);
        }

        // Content provider URI wrapping the store request URL
        final String url = String.format(Locale.US,
                "content://com.rallavan.androidtiendaalemana.provider.rest/?url=%s",
                Uri.encode(StoreUrl.storeUrlFromRelativeUrlStringWithParams(
                        getUri(), getParams(page), getActivity())));

        // Now create and return a CursorLoader. The Loader will take care of
        // loading the data.
        return new CursorLoader(getActivity(), Uri.parse(url), mAdapter.getColumns(), mAdapter.getSelection(), null, null);
    }

    private List<NameValuePair> getParams(final int page) {
        // Copies the subclass list, so getExtraParams may return an unmodifiable list. For
        // example, page 1 with no extras gives size=30 and page=1.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(getExtraParams());
        nvps.add(new BasicNameValuePair("size", Integer
                .toString(Constants.DEFAULT_LIST_PAGE_SIZE)));
        nvps.add(new BasicNameValuePair("page", Integer
                .toString(page)));
        return nvps;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // On a null cursor, hasMore and the adapter stay as they were, and only a toast reports
        // the failure.
        if (cursor == null) {
            Toast.makeText(getActivity(),
                    getString(R.string.alert_network_error_msg),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // A full page of 30 items means there may be more
        this.hasMore = Constants.DEFAULT_LIST_PAGE_SIZE == cursor.getCount();

        // Any delivered page ends the loading state. A 30-row page leaves hasMore true, so the
        // next near-end scroll asks for page itemCount/30; a 12-row page sets it false and paging
        // stops.
        if (this.mAdapter.isLoadingData()) {
            this.mAdapter.setIsLoadingData(false);
        }

        PagingCursor pagingCursor;

        // No adapter cursor means this is the first page of a new result set.
        if (mAdapter.getCursor() == null) {
            // First call here

            if (cursor.getExtras().getInt("page") != 0) {
                // page doesn't match the requested one this can happen when the
                // user request the next page before the first one is received;
                // start again from the first page
                loadData(true, 0, true);
                // Returns without swapping, so the adapter stays empty until page 0 arrives.
                return;
            }

            pagingCursor = new PagingCursor(cursor);
        } else {
            // The cast holds because every swapCursor call in these classes passes either a
            // PagingCursor or null. A new PagingCursor over the same pages is made, so the
            // swap below is not a no-op and the adapter sees the added or replaced page.
            pagingCursor = new PagingCursor((PagingCursor) mAdapter.getCursor(), cursor);
        }

        // The adapter receives the combined cursor holding all pages loaded so far.
        this.mAdapter.swapCursor(pagingCursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Constants.DO_LOGGING) {
            Log.d(TAG, "Loader reset");
        }
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        this.mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Check for each known menu item
            case android.R.id.home:
                // Up navigation closes the hosting activity.
                getActivity().finish();
                return true;
            default:
                // Not one of ours. Perform default menu processing
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Relative store path used both for the REST request and inside the provider URI.
     */
    protected abstract String getUri();

    /**
     * Filter parameters merged into every page request; the list is copied before use.
     */
    protected abstract List<NameValuePair> getExtraParams();

    /**
     * Must return a mutable list, because requestBanner appends the platform to it.
     */
    protected abstract List<NameValuePair> getBannerParameters();

    /**
     * Item layout resource passed to Adapters.loadCursorAdapter; its columns and selection also
     * shape the CursorLoader query.
     */
    protected abstract int getItemResource();

    /**
     * Receives the adapter cursor already positioned on the tapped row.
     */
    protected abstract Parcelable getObjectFromCursor(Cursor cursor);

    /**
     * Activity started by showDetails, with the object under the "item" extra.
     */
    protected abstract Class<? extends FragmentActivity> getActivityClass();

    /**
     * Override in order to retrieve the headers and inspect for debugging.
     */
    protected void onSuccessCallback(IgnitedHttpResponse response, boolean refresh) {
        // The default implementation do nothing
    }

    /**
     * refresh is true when the error came from the background refresh rather than the main page
     * request.
     */
    protected void onErrorCallback(Exception e, boolean refresh) {
        // The default implementation do nothing
    }

}
