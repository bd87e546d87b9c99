/*
 * Loads a remote image into a RemoteImageView from a relative URL in the bound column. StoreUrl
 * builds the request with the view's layout width and height as parameters. A null or empty URL
 * hides the view instead.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.util.view.RemoteImageView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class UrlCustomImageBinder extends CursorBinder {

	public UrlCustomImageBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof RemoteImageView)) { 
			return false;
		}
		final String url = mTransformation.transform(cursor, columnIndex);
		final RemoteImageView imageView = (RemoteImageView) view;
		
		// TextUtils.isEmpty covers both null and "". The progress view is switched off as well as
		// the image hidden.
		if (TextUtils.isEmpty(url)) {
			imageView.showProgressView(false);
			imageView.setVisibility(GONE);
		} else {
			imageView.setVisibility(VISIBLE);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			
			// Layout params give the declared size, which can be MATCH_PARENT (-1) or WRAP_CONTENT
			// (-2) rather than pixels; those values are sent unchanged. getLayoutParams is only
			// non-null once the view sits in an inflated layout.
			pairs.add(new BasicNameValuePair("width", Integer.toString(imageView.getLayoutParams().width)));
			pairs.add(new BasicNameValuePair("height", Integer.toString(imageView.getLayoutParams().height)));
			// The width and height become request parameters, so a view declared 120 by 80 pixels
			// sends width=120 and height=80.
			imageView.loadImageFromUrl(StoreUrl.storeUrlFromRelativeUrlStringWithParams(url, pairs, mContext), true, false);
		}
		
		
		return true;
	}

}
