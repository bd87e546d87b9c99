/*
 * Sets an image's visibility from a numeric flag and the book status held in the view's tag. The
 * image shows only when the flag is not 1 and the status is NO_DOWNLOAD_REQUIRED. The tag must
 * already hold the current row's status when this binder runs.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.model.StoreBook.Status;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class BookStatusImageInverseVisibilityBinder extends CursorBinder {

	public BookStatusImageInverseVisibilityBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatImageView)) { 
			return false;
		}
				
        final String rawData = mTransformation.transform(cursor, columnIndex);
		// The text is not trimmed before Short.parseShort, so " 1" throws NumberFormatException.
		// Any number other than 1, such as 0, 2 or -1, counts as true.
		final boolean value = (Short.parseShort(rawData) != 1);
        
        if (value) {
			// the status is stored in the tag by DownloadStatusBinder
			Object tag = view.getTag();

			// With no tag the status defaults to NO_DOWNLOAD_REQUIRED, so the image is shown. The
			// cast throws ClassCastException if the tag holds something other than a Status.
			Status status = Status.NO_DOWNLOAD_REQUIRED;
			if(tag != null){
				status = (Status) tag;
			}

			view.setVisibility(Status.NO_DOWNLOAD_REQUIRED == status ? VISIBLE : GONE);

        } else {
        	view.setVisibility(GONE);
        }
		
				
		return true;
	}

}
