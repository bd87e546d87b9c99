/*
 * Loads a remote icon whose requested size follows the view's measured width, so the load waits
 * until layout. setViewValue wraps the load in a Runnable, hands it to the RemoteImageView through
 * setCallback and posts it to the view's queue. When it runs, loadImage reads getWidth and
 * requests the image with that size.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.util.view.RemoteImageView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class UrlHorizontalResizableIconBinder extends CursorBinder {

	public UrlHorizontalResizableIconBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof RemoteImageView)) { 
			return false;
		}
		
		final RemoteImageView imageView = (RemoteImageView) view;
		// The URL is captured in the Runnable, so each queued load uses the URL of the row being
		// bound at that moment.
		final String url = mTransformation.transform(cursor, columnIndex);
		
		// loading is deferred until the view has been laid out and its width is known
		final Runnable loader = new Runnable(){
			@Override
			public void run() {
				loadImage(imageView, url);
			}
			
		};

		// The same loader is handed to the view and also posted. post queues it on the UI thread,
		// so it runs after this binding call has returned.
		imageView.setCallback(loader);
		imageView.post(loader);

		return true;
	}
	
	/**
	 * This reads the measured width, not the layout params. A width of 0 means the view has no
	 * size yet, and then nothing is loaded on that run. A width of 180 requests size=180.
	 */
	private void loadImage(RemoteImageView imageView, String url){
		final List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
		final int width = imageView.getWidth();

		if(width > 0){
			pairs.add(new BasicNameValuePair("size", Integer.toString(width)));
			imageView.loadImageFromUrl(StoreUrl.storeUrlFromRelativeUrlStringWithParams(url, pairs, mContext), true, true);
		}
	}

}
