/*
 * Downloads the current store banner on a prioritized SupportAsyncTask and reports it to a
 * listener. doInBackground reads its client, URL and two flags from params by position. It treats
 * a 404 as no banner and returns null; otherwise it parses the "banner" object into a StoreBanner,
 * and any exception becomes the result. onPostExecute passes null or a banner to onSuccess and an
 * exception to onError.
 */
package com.rallavan.util.download;

import com.rallavan.model.StoreBanner;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.http.SupportAsyncTask;
import com.rallavan.util.threads.Priority;

import java.io.IOException;

import org.json.JSONObject;

public class StoreBannerRequestTask extends SupportAsyncTask<Object, Void, Object> {

	public static interface StoreBannerRequestListener {
		public void onSuccess(StoreBanner banner);
		public void onError(Exception e);
	}
	
	private final StoreBannerRequestListener mListener;
	
	public StoreBannerRequestTask(StoreBannerRequestListener listener, Priority priority) {
		super(priority);
		mListener = listener;
	}
	
	@Override
    protected Object doInBackground(Object... params) {
    	Object result = null;
    	try {
    		// Positions 0 to 3 are set by StoreBannerDownloadManager.get. A wrong type or too few
    		// params throws ClassCastException or ArrayIndexOutOfBoundsException, which the catch
    		// turns into an error result.
    		IgnitedHttp client = (IgnitedHttp) params[0];
    		String url = (String) params[1];
    		boolean bypassStoreAuth = (Boolean) params[2];
    		boolean recursed = (Boolean) params[3];
    		IgnitedHttpResponse response = client.get(url, null, bypassStoreAuth, bypassStoreAuth, recursed).retries(1).expecting(200, 404).send();
    		// No banner available
    		if (response.getStatusCode() == 404) {
    			return null;
    		}
    		JSONObject banner = new JSONObject(response.getResponseBodyAsString()).getJSONObject("banner");
    		// id is required, and a missing id throws JSONException. A missing imageUrl, link or
    		// text becomes null, and a missing color becomes 0 through optInt.
    		result = new StoreBanner(
    			banner.getLong("id"),
    			banner.has("imageUrl") ? banner.getString("imageUrl") : null,
    			banner.has("link") ? banner.getString("link") : null,
    			banner.has("text") ? banner.getString("text") : null,
    			banner.optInt("backgroundColor"),
    			banner.optInt("textColor")
    		);
    	} catch(Exception e) {
    		result = e;
    	}
    	return result;
    }
	
    @Override
    protected void onPostExecute(Object result) {
    	if (mListener != null) {
	    	if (result == null) {
	    		mListener.onSuccess(null);
	    	} else if (result instanceof StoreBanner) {
	    		mListener.onSuccess((StoreBanner) result);
	    	} else if (result instanceof Exception){
	    		mListener.onError((Exception) result);
	    	} else {
	    		mListener.onError(new IOException("Unknown request error"));
	    	}
    	}
    }
	
}
