/*
 * Switches an image view's visibility from the bound text: the value none hides it, and every
 * other value shows it.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class TextTypeImageBinder extends CursorBinder{

	public TextTypeImageBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatImageView)) { 
			return false;
		}	
				
        final String textToImage = mTransformation.transform(cursor, columnIndex).trim();
        // The comparison ignores case and surrounding whitespace, so " NONE " hides the view while
        // "None yet" shows it.
        if (textToImage.equalsIgnoreCase("none")) {
        	view.setVisibility(GONE);
        } else {
        	view.setVisibility(VISIBLE);
        }
				
		return true;
	}

}
