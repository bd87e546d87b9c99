/*
 * Shows the same rows as its parent adapter but makes none of them selectable or clickable. The
 * parent's progress row and paging logic are left unchanged.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter;

import android.content.Context;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.CursorBinder;

import java.util.HashMap;

public class XmlStoreChapterCursorAdapter extends XmlCursorAdapter {

	public XmlStoreChapterCursorAdapter(Context context, int layout, String[] bindItems, int[] views, String where, HashMap<String, CursorBinder> binders, boolean retrieveRowId, View progressView) {
		super(context, layout, bindItems, views, where, binders, retrieveRowId, progressView);
	}

	/**
	 * Overrides the parent, which reports false only while data is loading.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
