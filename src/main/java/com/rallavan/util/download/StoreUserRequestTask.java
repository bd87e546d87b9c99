/*
 * Fetches a StoreUser and reports either the user or a StoreException carrying an HTTP-style
 * status code. It uses the client given at construction or, if that is null, builds one from the
 * Context passed as the first execute argument and releases it afterwards. Statuses 403, 404 and
 * 409 are parsed as server error bodies. Protocol, connection, read and parsing failures map to
 * the response's own code, 503, 503 and 500.
 */
package com.rallavan.util.download;

import android.content.Context;
import android.os.AsyncTask;

import com.rallavan.model.StoreException;
import com.rallavan.model.StoreUser;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.client.HttpResponseException;

import java.io.IOException;
import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreUserRequestTask extends AsyncTask<Object, Void, Object> {

	public static interface StoreUserRequestListener {
		public void onSuccess(StoreUser user);
		public void onError(StoreException exception);
	}
	
	private StoreUserRequestListener mListener;
	private final String url;
	private final IgnitedHttp client;
	
	public StoreUserRequestTask(StoreUserRequestListener listener, String url, IgnitedHttp client) {
		mListener = listener;
		this.url = url;
		this.client = client;
	}
	
	@Override
    protected Object doInBackground(Object... contexts) {
    	Object result = null;
    	IgnitedHttp client = null;
    	try {
    		client = this.client;
    		if (client == null) {
        		Context context = (Context) contexts[0];
        		client = new IgnitedHttp(context, true);
    		}
    		// Unlike the other store tasks, this passes false as the last flag and accepts 403,
    		// 404 and 409 as well as 200, so the branches below can read those bodies.
    		IgnitedHttpResponse response = client.get(url, null, true, true, false).retries(1).expecting(200, 403, 404, 409).send();
    		int sc = response.getStatusCode();
    		if (sc == 200) {
    			result = StoreUser.fromJsonObject(new JSONObject(response.getResponseBodyAsString()).getJSONObject("user"));
    		} else if (sc == 409 || sc == 403 || sc == 404) {
    			result = StoreException.fromJsonObject(new JSONObject(response.getResponseBodyAsString()));
    		} else {
    			// Reached only if the status is outside the four handled codes. This IOException
    			// is not a StoreException, so onPostExecute reports it as a generic 500 error.
    			result = new IOException("Unexpected error code");
    		}
    	} catch (HttpResponseException e) {
    		// HttpResponseException keeps the server's status code. It and ConnectException are
    		// IOException subclasses, so both clauses must stay above the IOException clause to be
    		// reached.
    		result = new StoreException(e.getStatusCode(), "Unexpected response", e);
		} catch (ConnectException e) {
			result = new StoreException(503, "Connection failed", e);
		} catch (IOException e) {
			result = new StoreException(503, "Failed reading network response", e);
		} catch (JSONException e) {
    		result = new StoreException(500, "Failed parsing response", e);
    	} finally {
    		// Only release a client created by this task
    		if (client != null && this.client == null) {
    			client.release();
    		}
    	}
    	return result;
    }
	
	public void removeListener() {
		mListener = null;
	}
	
    @Override
    protected void onPostExecute(Object result) {
    	if (mListener != null) {
	    	if (result instanceof StoreUser) {
	    		mListener.onSuccess((StoreUser) result);
	    	} else if (result instanceof StoreException){
	    		mListener.onError((StoreException) result);
	    	} else {
	    		mListener.onError(new StoreException(500, "Unknown request error"));
	    	}
    	}
    }
	
}
