/*
 * Stores the transformed column text as the view's tag, for any view type, without changing what
 * the view displays.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

public class TagBinder extends CursorBinder{

	public TagBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        String tag = mTransformation.transform(cursor, columnIndex);
		// This replaces any earlier tag on the view; other code reads it back with getTag.
		view.setTag(tag);
		
		return true;
	}

}
