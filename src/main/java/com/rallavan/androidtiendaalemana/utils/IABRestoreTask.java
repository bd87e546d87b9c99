/*
 * Restores purchases in the background through an IabHelper passed as the first execute argument,
 * with an optional String as the second, and hands the result to an optional listener.
 */
package com.rallavan.androidtiendaalemana.utils;

import android.os.AsyncTask;

public class IABRestoreTask extends AsyncTask<Object, Void, Object> {

    private final IABRestoreListener mListener;

    public interface IABRestoreListener {

        void onRestoreComplete(IabResult result);
    }

    public IABRestoreTask(IABRestoreListener listener) {
        mListener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {

        try {

            IabHelper iab = (IabHelper) params[0];

            return iab.restorePurchases(params[1] == null ? null : (String) params[1]);

        } catch (Throwable t) {

            // Any failure, including a wrong or missing argument, becomes an IabResult with code
            // -1008, so the listener still gets a result instead of an exception.
            return new IabResult(-1008, "Error restoring purchases");

        }

    }

    @Override
    protected void onPostExecute(Object result) {

        if (null != mListener) {

            mListener.onRestoreComplete((IabResult) result);
        }

    }
}
