/*
 * Shows an approximate page count in a text view and hides the view when the count is zero or
 * negative.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

import java.util.Locale;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class TextPagesBinder extends CursorBinder {

	public TextPagesBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatTextView)) { 
			return false;
		}
        final String rawData = mTransformation.transform(cursor, columnIndex);
        
        // The text is trimmed and parsed with Integer.parseInt, which throws NumberFormatException
        // if it is not a whole number.
        final int pages = Integer.parseInt(rawData.trim());
        
        if(pages > 0){        
        	AppCompatTextView pagesView = (AppCompatTextView) view;
        	// Locale.US keeps the digit format fixed whatever the device locale, so 240 pages
        	// appear as "~240".
        	pagesView.setText(String.format(Locale.US ,"~%d", pages));
        	pagesView.setVisibility(VISIBLE);
        } else {
        	view.setVisibility(GONE);
        }
   	    
		// The hidden case also returns true, so the adapter leaves the view alone.
		return true;
	}
	



}
