/*
 * Posts a StoreUser, with an optional profile image, to the server and delivers the user object
 * the server returns. The bitmap is compressed to PNG and handed to StoreUser.toJson, and the
 * resulting JSON is sent as UTF-8 bytes through the client given at construction. A non-200 status
 * or any exception leaves the result null, which onPostExecute reports as onError.
 */
package com.rallavan.util.download;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.rallavan.model.StoreUser;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class StoreUserPostTask extends AsyncTask<Object, Void, StoreUser> {

	public static interface StoreUserPostListener {
		public void onSuccess(StoreUser user);
		public void onError();
	}
	
	private StoreUserPostListener mListener;
	private final String url;
	private final StoreUser newUser;
	private final Bitmap profileImage;
	private final IgnitedHttp client;
	
	public StoreUserPostTask(StoreUserPostListener listener, String url, StoreUser newUser, Bitmap profileImage, IgnitedHttp client) {
		mListener = listener;
		this.url = url;
		this.newUser = newUser;
		this.client = client;
		this.profileImage = profileImage;
	}
	
	@Override
    protected StoreUser doInBackground(Object... v) {
    	StoreUser result = null;
    	ByteArrayOutputStream bos = null;
    	try {
    		byte[] profileBytes = null;
        	if (profileImage != null)  {
	        	bos = new ByteArrayOutputStream();
	    		// PNG is lossless, so Android ignores the quality value 100 here. profileBytes
	    		// stays null when no image was given, and toJson receives that null.
	    		profileImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
	    		profileBytes = bos.toByteArray();
        	}
    		ByteArrayEntity entity = new ByteArrayEntity(newUser.toJson(profileBytes).toString().getBytes("UTF-8"));
    		entity.setContentType("application/octet-stream");
    		IgnitedHttpResponse response = client.post(url, entity).send();
    		if (response.getStatusCode() == 200) {
    			result = StoreUser.fromJsonObject(new JSONObject(response.getResponseBodyAsString()).getJSONObject("user"));
    		}
    	} catch(Exception e) {
    		// Failures are reported as a null result
    	} finally {
    		// The stream is closed on every path that opened it, and an IOException from close is
    		// ignored.
    		if (bos != null) {
    			try { bos.close(); } catch (IOException e) {}
    		}
    	}
    	return result;
    }
	
	public void removeListener() {
		mListener = null;
	}
	
    @Override
    protected void onPostExecute(StoreUser result) {
    	if (mListener != null) {
	    	if (result == null) {
	    		mListener.onError();
	    	} else {
	    		mListener.onSuccess(result);
	    	}
    	}
    }
	
}
