package com.rallavan.androidtiendaalemana.provider.xmladapter.transformation;

import android.content.Context;
import android.database.Cursor;

/**
 * Turns the value of a cursor column into the text or the resource id a binder shows.
 * Subclasses named by a transform item's withClass need a public (Context) constructor.
 */
public abstract class CursorTransformation {

	protected final Context mContext;

	public CursorTransformation(Context context) {
		mContext = context;
	}

	/**
	 * Text for the column at columnIndex of the cursor's current row.
	 */
	public abstract String transform(Cursor cursor, int columnIndex);

	/**
	 * Resource id for the column at columnIndex of the cursor's current row; 0 means none.
	 */
	public int transformToResource(Cursor cursor, int columnIndex) {
		return cursor.getInt(columnIndex);
	}
}
