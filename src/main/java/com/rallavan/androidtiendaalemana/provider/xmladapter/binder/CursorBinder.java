/*
 * Base for the row binders in this package. It holds the Context and the CursorTransformation that
 * each subclass uses in setViewValue, the callback SimpleCursorAdapter calls for each view and
 * column.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.support.v4.widget.SimpleCursorAdapter;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

public abstract class CursorBinder implements SimpleCursorAdapter.ViewBinder{

	protected final Context mContext;
	/**
	 * Most subclasses read the bound column as text through this transformation.
	 */
	protected final CursorTransformation mTransformation;
	
	public CursorBinder(Context context, CursorTransformation transformation) {
		mContext = context;
		mTransformation = transformation;
	}

}
