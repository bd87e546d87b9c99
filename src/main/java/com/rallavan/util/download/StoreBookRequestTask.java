/*
 * Fetches one StoreBook over HTTP on an AsyncTask worker thread and delivers it, or the failure,
 * to a listener on the UI thread. The client and URL are fixed at construction. The result travels
 * as a plain Object that onPostExecute dispatches by type, and after removeListener a late result
 * is dropped.
 */
package com.rallavan.util.download;

import android.os.AsyncTask;

import com.rallavan.model.StoreBook;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import java.io.IOException;

import org.json.JSONObject;

public class StoreBookRequestTask extends AsyncTask<Object, Void, Object> {

	public static interface StoreBookRequestListener {
		public void onSuccess(StoreBook book);
		public void onError(Exception e);
	}
	
	private StoreBookRequestListener mListener;
	private final String url;
	private final IgnitedHttp client;
	
	public StoreBookRequestTask(StoreBookRequestListener listener, String url, IgnitedHttp client) {
		mListener = listener;
		this.url = url;
		this.client = client;
	}
	
	@Override
    protected Object doInBackground(Object... v) {
    	Object result = null;
    	try {
    		IgnitedHttpResponse response = client.get(url, null, true, true, true).retries(1).expecting(200).send();
    		// The book is read from the reply's top-level "book" object. If that key is absent,
    		// getJSONObject throws and the exception becomes the result, so the listener gets
    		// onError.
    		result = StoreBook.createFromJSON(new JSONObject(response.getResponseBodyAsString()).getJSONObject("book"));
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
	    	if (result instanceof StoreBook) {
	    		mListener.onSuccess((StoreBook) result);
	    	} else if (result instanceof Exception){
	    		mListener.onError((Exception) result);
	    	} else {
	    		mListener.onError(new IOException("Unknown request error"));
	    	}
    	}
    }
	
}
