package com.rallavan.androidtiendaalemana.provider.xmladapter.transformation;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

/**
 * Maps column values to other strings or to resource ids, from the map items of a bind element.
 * An unmapped value is shown as it is, or gives resource 0.
 */
public class MapTransformation extends CursorTransformation {

	private final HashMap<String, String> mStringMappings = new HashMap<>();
	private final HashMap<String, Integer> mResourceMappings = new HashMap<>();

	public MapTransformation(Context context) {
		super(context);
	}

	public void addStringMapping(String from, String to) {
		mStringMappings.put(from, to);
	}

	public void addResourceMapping(String from, int to) {
		mResourceMappings.put(from, to);
	}

	@Override
	public String transform(Cursor cursor, int columnIndex) {
		final String value = cursor.getString(columnIndex);
		final String mapped = mStringMappings.get(value);
		return mapped != null ? mapped : value;
	}

	@Override
	public int transformToResource(Cursor cursor, int columnIndex) {
		final Integer mapped = mResourceMappings.get(cursor.getString(columnIndex));
		return mapped != null ? mapped : 0;
	}
}
