/*
 * Copies the transformed text of the bound column into a text view. Any view that is not an
 * AppCompatTextView is declined, so the adapter binds it itself.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

public class StringBinder extends CursorBinder {
	
	public StringBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatTextView)) { 
			return false;
		}
        // The text is shown as returned, without trimming; a null result leaves the text view
        // empty.
        String rawData = mTransformation.transform(cursor, columnIndex);

        AppCompatTextView text = (AppCompatTextView) view;
        text.setText(rawData);
		
		return true;
	}
}
