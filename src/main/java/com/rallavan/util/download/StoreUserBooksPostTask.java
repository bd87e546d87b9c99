/*
 * Syncs the local library with the server. It reads the store books held by LibraryManager, posts
 * their collection, modify date, position and repository id as a JSON array, and turns the
 * server's reply into a list of StoreBooks. The Context must be the first execute argument, and
 * the task creates and releases its own IgnitedHttp client. Any failure, including a non-200
 * status, yields null, which onPostExecute reports as onError; removeListener suppresses both
 * callbacks.
 */
package com.rallavan.util.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.rallavan.androidtiendaalemana.provider.LibraryManager;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreUserBooksPostTask extends AsyncTask<Object, Void, List<StoreBook>> {

	private static final String TAG = StoreUserBooksPostTask.class.getName();
	
	public static interface StoreUserBooksPostListener {
		public void onSuccess(List<StoreBook> userBooks);
		public void onError();
	}
	
	private StoreUserBooksPostListener mListener;
	private final String url;
	
	public StoreUserBooksPostTask(StoreUserBooksPostListener listener, String url) {
		mListener = listener;
		this.url = url;
	}
	
	@Override
    protected List<StoreBook> doInBackground(Object... contexts) {
    	IgnitedHttp client = null;
    	try{
    		Context context = (Context) contexts[0];
    		List<StoreBook> existingBooks = LibraryManager.getStoreBooks(context.getContentResolver());
    		JSONArray array = new JSONArray();
            for (StoreBook book : existingBooks) {
            	JSONObject object = new JSONObject();
            	object.put("collection", book.getCollection());
            	object.put("modifyDate", book.getModifyDate());
            	object.put("position", book.getPosition());
            	object.put("repositoryId", book.getRepositoryId());
            	array.put(object);
			}
            // The JSON text is sent as UTF-8 bytes with an octet-stream content type. An empty
            // library still posts "[]".
            ByteArrayEntity entity = new ByteArrayEntity(array.toString().getBytes("UTF-8"));
    		entity.setContentType("application/octet-stream");
    		client = new IgnitedHttp(context, true);
    		IgnitedHttpResponse ighResponse = client.post(url, entity).send();
    		if (ighResponse.getStatusCode() == 200) {
    			List<StoreBook> updatedBooks = new ArrayList<StoreBook>();
    			JSONObject jsonObject = new JSONObject(ighResponse.getResponseBodyAsString());
    			// Expects a reply shaped as userbooks.StoreUserBook[] with a repositoryId in each
    			// entry. Each entry becomes a StoreBook built from that id alone, with false and
    			// two nulls as its other constructor arguments. An empty StoreUserBook array
    			// yields an empty list, which still counts as success.
    			JSONArray jsonArray = jsonObject.getJSONObject("userbooks").getJSONArray("StoreUserBook");
    			JSONObject userBookJson = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    userBookJson = jsonArray.getJSONObject(i);
                    updatedBooks.add(new StoreBook(userBookJson.getString("repositoryId"), false, null, null));
                }
                return updatedBooks;
    		} else {
    			if (Constants.DO_LOGGING) Log.e(TAG, "syncBooksWithServer failed status code is " + ighResponse.getStatusCode());
    		}
    	} catch(Exception e) {
    		if (Constants.DO_LOGGING) Log.e(TAG, "syncBooksWithServer failed", e);
    	} finally {
    		// Runs on every exit path, so a client built here is released whether the post
    		// succeeded, got a bad status or threw.
    		if (client != null) client.release();
    	}
    	return null;
    }
	
	public void removeListener() {
		mListener = null;
	}
	
    @Override
    protected void onPostExecute(List<StoreBook> result) {
    	if (mListener != null) {
	    	if (result == null) {
	    		mListener.onError();
	    	} else {
	    		mListener.onSuccess(result);
	    	}
    	}
    }
	
}
