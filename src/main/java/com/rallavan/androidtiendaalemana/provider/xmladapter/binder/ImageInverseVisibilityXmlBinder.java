/*
 * Sets an image's visibility from a textual boolean, the inverse of ImageVisibilityBinder: the
 * view is hidden only when the trimmed column text reads true.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class ImageInverseVisibilityXmlBinder extends CursorBinder {

	public ImageInverseVisibilityXmlBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatImageView)) { 
			return false;
		}
				
        final String rawData = mTransformation.transform(cursor, columnIndex).trim();
        // Boolean.parseBoolean ignores case and does not throw. "TRUE" hides the view, while
        // "false", "1" or "yes" all show it.
        final boolean value = !Boolean.parseBoolean(rawData);
        
        if (value) {
        	view.setVisibility(VISIBLE);
        } else {
        	view.setVisibility(GONE);
        }
		
				
		// True is returned in both cases, so the adapter does not bind the view itself.
		return true;
	}

}
