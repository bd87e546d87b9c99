/*
 * Passes a column's value through unchanged as text; the resource form falls back to the inherited
 * integer read of the same column.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.transformation;

import android.content.Context;
import android.database.Cursor;

/**
 * Default transformation: the column value as it is.
 */
public class IdentityTransformation extends CursorTransformation {

	public IdentityTransformation(Context context) {
		super(context);
	}

	@Override
	public String transform(Cursor cursor, int columnIndex) {
		return cursor.getString(columnIndex);
	}
}
