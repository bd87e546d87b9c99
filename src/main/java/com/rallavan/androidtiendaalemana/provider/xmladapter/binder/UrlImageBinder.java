/*
 * Loads a remote image into a RemoteImageView from a relative URL, requesting a size equal to the
 * view's layout width. The view is hidden when the URL is null or empty.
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

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class UrlImageBinder extends CursorBinder {

	public UrlImageBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof RemoteImageView)) { 
			return false;
		}
		final String url = mTransformation.transform(cursor, columnIndex);
		final RemoteImageView imageView = (RemoteImageView) view;
		
		// Unlike UrlCustomImageBinder, this leaves the progress view untouched when hiding.
		if (TextUtils.isEmpty(url)) {
			imageView.setVisibility(GONE);
		} else {
			imageView.setVisibility(VISIBLE);
			// Only the declared layout width is sent, as size: a view declared 96 pixels wide
			// requests size=96, while a MATCH_PARENT width sends -1. getLayoutParams must be
			// non-null, which holds once the view is inside an inflated layout.
			NameValuePair param = new BasicNameValuePair("size", Integer.toString(imageView.getLayoutParams().width));
			imageView.loadImageFromUrl(StoreUrl.storeUrlFromRelativeUrlStringWithParam(url, param, mContext), true, false);
		}
		
		
		return true;
	}

}
