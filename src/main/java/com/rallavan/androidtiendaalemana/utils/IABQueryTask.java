/*
 * Runs an in-app price query off the main thread at normal priority and reports the outcome to an
 * optional listener. execute must receive the IabHelper first and the SKU list second.
 * doInBackground returns either the price map or the caught exception, and onPostExecute routes
 * that object to onSuccess or onError.
 */
package com.rallavan.androidtiendaalemana.utils;

import com.rallavan.util.http.SupportAsyncTask;
import com.rallavan.util.threads.Priority;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class IABQueryTask extends SupportAsyncTask<Object, Void, Object> {

    private final IABQueryListener mListener;

    public interface IABQueryListener {

        void onSuccess(Map<String, String> skuDetails);

        void onError(Exception error);
    }

    public IABQueryTask(IABQueryListener listener) {
        super(Priority.normal);
        mListener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {

        try {
            IabHelper iab = (IabHelper) params[0];
            List<String> skus = (List<String>) params[1];

            return iab.getPriceDetails(skus);

        } catch (Exception e) {
            return e;
        }

    }

    @Override
    protected void onPostExecute(Object result) {

        if (null == mListener) {

            return;
        }

        if (result instanceof Map) {
            mListener.onSuccess((Map<String, String>) result);

        } else if (result instanceof Exception) {

            mListener.onError((Exception) result);

        } else {

            // Reached when the query returned null or an object that is neither a Map nor an
            // Exception.
            mListener.onError(new IOException("Unknown sku details query error"));
        }

    }
}
