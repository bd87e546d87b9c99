/*
 * Extends the store list with book-specific behaviour: it opens book details, adds audio and text
 * filters to each request, and on Android shows in-app billing prices on the loaded items. An
 * IabHelper lives from onCreateView to onDestroyView, and a single-thread executor lives from
 * onStart to onStop. Each time the base class delivers a page cursor, onLoadFinished collects that
 * page's repository ids, applies the helper's cached prices at once, and queues an IABQueryTask on
 * the executor whose result is merged into the adapter. The two filter flags survive recreation
 * through the saved-instance bundle and drive both the menu check marks and the request
 * parameters.
 */
package com.rallavan.androidtiendaalemana.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.utils.IABQueryTask;
import com.rallavan.androidtiendaalemana.utils.IabHelper;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An abstract fragment for implementing different views over bestsellers,
 * categories and recommendations.
 */
public abstract class AbstractBookListFragment extends AbstractStoreListFragment {

    private static final String TAG = AbstractBookListFragment.class
            .getName();
    /**
     * Non-null only between onStart and onStop; onLoadFinished tests it and skips the price query
     * while the fragment is stopped.
     */
    private ExecutorService executor;
    /**
     * Created only on the Android platform, so every use of it sits behind the same platform
     * check.
     */
    private IabHelper iabHelper;
    /**
     * Filter flags, both false by default, in which case getExtraParams adds no filter parameters.
     */
    private boolean isAudio;
    private boolean isText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Subscribe
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // for prices on books
        if (Constants.PLATFORM == Constants.Platform.android) {
            // Guards against a second helper; onDestroyView disposes the helper and nulls it, so
            // the next view creates and sets up a fresh one.
            if (iabHelper == null) {
                iabHelper = new IabHelper(getActivity());
                iabHelper.startSetup(null);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.executor != null) {
            // shutdownNow attempts to stop a running price query, and nulling the field makes
            // onLoadFinished skip queries until onStart creates a new executor.
            this.executor.shutdownNow();
            this.executor = null;
        }
    }

    @Override
    public void onStart() {
        if (this.executor == null) {
            // Created before delegating, so the executor already exists when onResume's loadData
            // leads to onLoadFinished.
            this.executor = Executors.newSingleThreadExecutor();
        }
        super.onStart();
    }

    @Override
    protected Class<? extends FragmentActivity> getActivityClass() {
        return BookDetailsFragment.BookDetailsActivity.class;
    }

    @Override
    protected Parcelable getObjectFromCursor(Cursor cursor) {
        return StoreBook.fromXmlCursor(cursor);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        if (Constants.PLATFORM == Constants.Platform.android) {
            if (cursor != null) {
                if (this.executor != null) {
                    // Collects the "/repositoryId" column of every row in the delivered cursor,
                    // which is the page just loaded; getColumnIndexOrThrow throws if the item
                    // layout's projection lacks that column.
                    final List<String> skuList = new ArrayList<String>();
                    if (cursor.moveToFirst()) {
                        do {
                            skuList.add(cursor.getString(cursor
                                    .getColumnIndexOrThrow("/repositoryId")));
                        } while (cursor.moveToNext());

                        // Cached prices are applied right away so rows are not left without prices
                        // while the query runs; the asynchronous result later goes through the
                        // same addNewPrices call.
                        mAdapter.addNewPrices(iabHelper.getCachedPriceDetails(skuList));
                        new IABQueryTask(new IABQueryTask.IABQueryListener() {

                            @Override
                            public void onSuccess(Map<String, String> priceMap) {
                                mAdapter.addNewPrices(priceMap);
                            }

                            @Override
                            public void onError(Exception e) {
                                // A failed query is only logged, so rows keep whatever cached
                                // prices were applied.
                                if (Constants.DO_LOGGING) {
                                    Log.e(TAG, "Error quering price", e);
                                }
                            }
                        }).executeOnExecutorCustom(this.executor, this.iabHelper, skuList);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Prices are dropped together with the cursor so they do not stay attached to rows of a
        // different result.
        mAdapter.clearPricesMap();
        super.onLoaderReset(loader);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the filters saved in onSaveInstanceState, so a recreated fragment requests
            // the same filtered list.
            isAudio = savedInstanceState.getBoolean("isAudio");
            isText = savedInstanceState.getBoolean("isText");
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuHelper.inflate((AppCompatActivity) getActivity(), menu, null, true, true);
        MenuHelper.inflateMyBooks(getActivity(), menu);
        MenuHelper.inflateUserAccount(this, menu);
        inflater.inflate(R.menu.filter, menu);
        MenuHelper.inflatePreferences(getActivity(), menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gives the account helper the result before the normal fragment handling runs.
        MenuHelper.onUserAccountActivityResult(getActivity(), requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isAudio", isAudio);
        outState.putBoolean("isText", isText);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // R.menu.filter, inflated in onCreateOptionsMenu, must contain both items, otherwise
        // findItem returns null here.
        menu.findItem(R.id.include_audio).setChecked(isAudio);
        menu.findItem(R.id.include_text).setChecked(isText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Check for each known menu item
            case R.id.include_audio:
                item.setChecked(!item.isChecked());
                isAudio = item.isChecked();
                // Dropping the cursor matters because onLoadFinished starts a new paging cursor
                // only when the adapter has none, so the filtered result replaces the old list
                // rather than being appended to it. forceReload then makes loadData restart the
                // loader, so the new parameters are actually queried.
                mAdapter.swapCursor(null);
                loadData(true, 0, true);
                return true;
            case R.id.include_text:
                item.setChecked(!item.isChecked());
                isText = item.isChecked();
                mAdapter.swapCursor(null);
                loadData(true, 0, true);
                return true;
            default:
                // Not one of ours. Perform default menu processing
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected List<NameValuePair> getExtraParams() {

        // Returns a new list on each call. For example, with both flags set, the request gains
        // text=true and audio=true, and the base class appends size and page.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);

        if (isText) {
            nvps.add(new BasicNameValuePair("text", Boolean.TRUE
                    .toString()));
        }
        if (isAudio) {
            nvps.add(new BasicNameValuePair("audio", Boolean.TRUE
                    .toString()));
        }
        return nvps;
    }

    @Override
    public int getItemResource() {
        return R.xml.lm_book;
    }

}
