/*
 * Shows an image view when the bound numeric flag is anything but 1, and hides it when the flag is
 * 1.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class ImageInverseVisibilityBinder extends CursorBinder {

	public ImageInverseVisibilityBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatImageView)) { 
			return false;
		}
				
        final String rawData = mTransformation.transform(cursor, columnIndex);
        // parseShort gets untrimmed text, so " 1" throws NumberFormatException. Values such as 0,
        // 2 or -5 all make the view visible.
        final boolean value = (Short.parseShort(rawData) != 1);
        
        if (value) {
        	view.setVisibility(VISIBLE);
        } else {
        	view.setVisibility(GONE);
        }
		
				
		// Both branches return true, so the adapter does not also bind the view itself.
		return true;
	}

}
