/*
 * Shows an image view when the trimmed bound text parses as true and hides it otherwise. It is the
 * direct counterpart of ImageInverseVisibilityXmlBinder.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class ImageVisibilityBinder extends CursorBinder {

	public ImageVisibilityBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatImageView)) { 
			return false;
		}
				
        final String rawData = mTransformation.transform(cursor, columnIndex).trim();
        // parseBoolean accepts "true" in any letter case. Every other value, such as "1" or "yes",
        // is false and hides the view.
        final boolean value = Boolean.parseBoolean(rawData);
        
        if (value) {
        	view.setVisibility(VISIBLE);
        } else {
        	view.setVisibility(GONE);
        }
		
				
		// Both branches return true, so the adapter does not also bind the view itself.
		return true;
	}

}
