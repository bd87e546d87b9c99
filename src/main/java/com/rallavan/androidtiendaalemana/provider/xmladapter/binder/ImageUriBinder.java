/*
 * Loads an image view from a URI string that the transformation produces for the bound column.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

public class ImageUriBinder extends CursorBinder {

	public ImageUriBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatImageView)) { 
			return false;
		}

        final String rawData = mTransformation.transform(cursor, columnIndex);
		// Uri.parse does not validate its input; a malformed string only causes trouble when
		// setImageURI tries to resolve it.
		final Uri uri = Uri.parse(rawData);

		final AppCompatImageView imageView = (AppCompatImageView) view;
		
		// The image is loaded on every bind, with no check for an empty or unchanged URI.
		imageView.setImageURI(uri);
		
		return true;
	}

}
