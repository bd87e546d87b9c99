/*
 * Decodes an image stored as a blob in the bound column and shows the resulting bitmap in an image
 * view.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

public class ImageBinder extends CursorBinder {

	public ImageBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatImageView)) { 
			return false;
		}

        // The blob is read straight from the cursor; the transformation is not used.
        final byte[] rawData = cursor.getBlob(columnIndex);
		// decodeByteArray returns null when the bytes cannot be decoded as an image, and
		// setImageBitmap(null) then clears the view.
		final Bitmap bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.length);
		
		final AppCompatImageView imageView = (AppCompatImageView) view;
		imageView.setImageBitmap(bitmap);
		
		return true;
	}

}
