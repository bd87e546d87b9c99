/*
 * Prioritized GET task that returns the raw IgnitedHttpResponse to a listener instead of a parsed
 * model. StoreRestDownloadManager.get supplies the client, URL, cached response and two flags as
 * params. doInBackground sends the request on the pool thread, and onPostExecute reports either
 * the response or the caught exception.
 */
package com.rallavan.util.download;

import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.http.SupportAsyncTask;
import com.rallavan.util.http.cache.CachedResponseData;
import com.rallavan.util.threads.Priority;

import java.io.IOException;

public class StoreRequestTask extends SupportAsyncTask<Object, Void, Object> {

	public static interface StoreRequestListener {
		public void onSuccess(IgnitedHttpResponse response);
		public void onError(Exception e);
	}
	
	private final StoreRequestListener mListener;
	
	public StoreRequestTask(StoreRequestListener listener, Priority priority) {
		super(priority);
		mListener = listener;
	}
	
	@Override
    protected Object doInBackground(Object... params) {
    	Object result = null;
    	try {
    		IgnitedHttp client = (IgnitedHttp) params[0];
    		String url = (String) params[1];
    		// May be null, as on a miss in StoreRestDownloadManager.isCached. It is handed to the
    		// client together with the URL. Positions 0 to 4 must match the order used by
    		// StoreRestDownloadManager.get.
    		CachedResponseData cachedResponse = (CachedResponseData) params[2];
    		boolean bypassStoreAuth = (Boolean) params[3];
    		boolean recursed = (Boolean) params[4];
    		result = client.get(url, cachedResponse, bypassStoreAuth, bypassStoreAuth, recursed).retries(1).expecting(200).send();
    	} catch(Exception e) {
    		result = e;
    	}
    	return result;
    }
	
    @Override
    protected void onPostExecute(Object result) {
    	if (mListener != null) {
	    	if (result instanceof IgnitedHttpResponse) {
	    		mListener.onSuccess((IgnitedHttpResponse) result);
	    	} else if (result instanceof Exception){
	    		mListener.onError((Exception) result);
	    	} else {
	    		mListener.onError(new IOException("Unknown request error"));
	    	}
    	}
    }
	
}
