package com.rallavan.androidtiendaalemana.provider.xmladapter;

import android.content.Context;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.CursorBinder;

import java.util.HashMap;

/**
 * Adapter for a library book's chapters (lm_chapter over the library provider's chapter rows).
 * args[0] is the StoreBook whose chapters are listed; binding and row handling are those of
 * XmlCursorAdapter.
 */
public class XmlChapterCursorAdapter extends XmlCursorAdapter {

	public XmlChapterCursorAdapter(Context context, int layout, String[] bindItems, int[] views, String where, HashMap<String, CursorBinder> binders, boolean retrieveRowId, View progressView, Object[] args) {
		super(context, layout, bindItems, views, where, binders, retrieveRowId, progressView);
	}
}
