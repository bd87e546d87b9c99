/*
 * Fetches one StoreAuthor over HTTP on an AsyncTask worker thread and hands it, or the failure, to
 * a listener on the UI thread. doInBackground returns either the parsed author or the caught
 * exception as a plain Object, and onPostExecute picks the listener callback by checking that
 * type. removeListener lets a caller detach, so a result that arrives later is discarded.
 */
package com.rallavan.util.download;

import android.os.AsyncTask;

import com.rallavan.model.StoreAuthor;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import java.io.IOException;

public class StoreAuthorRequestTask extends AsyncTask<Object, Void, Object> {

	public static interface StoreAuthorRequestListener {
		public void onSuccess(StoreAuthor author);
		public void onError(Exception e);
	}
	
	private StoreAuthorRequestListener mListener;
	private final String url;
	private final IgnitedHttp client;
	
	public StoreAuthorRequestTask(StoreAuthorRequestListener listener, String url, IgnitedHttp client) {
		mListener = listener;
		this.url = url;
		this.client = client;
	}
	
	@Override
    protected Object doInBackground(Object... v) {
    	Object result = null;
    	try {
    		IgnitedHttpResponse response = client.get(url, null, true, true, true).retries(1).expecting(200).send();
    		result = StoreAuthor.fromJson(response.getResponseBodyAsString());
    	} catch(Exception e) {
    		result = e;
    	}
    	return result;
    }
	
	public void removeListener() {
		mListener = null;
	}
	
    @Override
    protected void onPostExecute(Object result) {
    	if (mListener != null) {
	    	if (result instanceof StoreAuthor) {
	    		mListener.onSuccess((StoreAuthor) result);
	    	} else if (result instanceof Exception){
	    		mListener.onError((Exception) result);
	    	} else {
	    		// Reached when the result is neither type, for example if StoreAuthor.fromJson
	    		// returned null, because instanceof is false for null.
	    		mListener.onError(new IOException("Unknown request error"));
	    	}
    	}
    }
	
}
