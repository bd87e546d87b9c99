/*
 * Looks up Android resource ids by name through reflection over the generated R inner classes for
 * strings, raw files, drawables, ids and colors. Each getter builds its name-to-id map on its
 * first call, caches it in its own static field and answers later calls from that map. The getters
 * are static synchronized, so they share the class lock and one map cannot be built twice at once.
 * A name that is absent, or a map that failed to build, yields -1.
 */
package com.rallavan.androidtiendaalemana.utils;

import android.support.annotation.NonNull;
import android.util.Log;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.util.Constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public final class AndroidResources {

	private static final String TAG = "AndroidResources";

	/**
	 * Each map stays null until its getter first runs; if building it returned null, the field
	 * stays null, so every later call retries the reflection scan.
	 */
	private static SortedMap<String, Integer> STRING_NAMES;
	private static SortedMap<String, Integer> RAW_NAMES;
	private static SortedMap<String, Integer> DRAWABLE_NAMES;
	private static SortedMap<String, Integer> IDS_NAMES;
	private static SortedMap<String, Integer> COLOR_NAMES;

	private AndroidResources() {
		super();
	}

	public static synchronized int getStringId(@NonNull String name) {

		if (STRING_NAMES == null) {
			STRING_NAMES = mapIdConstants(R.string.class);
		}

		if (STRING_NAMES != null && STRING_NAMES.containsKey(name)) {
			// Example: if R.string holds an int field title with value 42, getStringId("title")
			// returns 42, while getStringId("Title") returns -1 because the TreeMap keys are
			// case-sensitive.
			return STRING_NAMES.get(name);
		}

		if (Constants.DO_LOGGING) {
			Log.e(TAG, "StringId not found for " + name);
		}

		return -1;
	}


	public static synchronized int getRawId(@NonNull String name) {

		if (RAW_NAMES == null) {
			RAW_NAMES = mapIdConstants(R.raw.class);
		}

		if (RAW_NAMES != null && RAW_NAMES.containsKey(name)) {
			return RAW_NAMES.get(name);
		}

		if (Constants.DO_LOGGING) {
			Log.e(TAG, "RawId not found for " + name);
		}

		return -1;
	}

	public static synchronized int getDrawableId(@NonNull String name) {

		if (DRAWABLE_NAMES == null) {
			DRAWABLE_NAMES = mapIdConstants(R.drawable.class);
		}

		if (DRAWABLE_NAMES != null && DRAWABLE_NAMES.containsKey(name)) {
			return DRAWABLE_NAMES.get(name);
		}

		if (Constants.DO_LOGGING) {
			Log.e(TAG, "DrawableId not found for " + name);
		}

		return -1;
	}

	public static synchronized int getResourceId(@NonNull String name) {

		if (IDS_NAMES == null) {
			IDS_NAMES = mapIdConstants(R.id.class);
		}

		if (IDS_NAMES != null && IDS_NAMES.containsKey(name)) {
			return IDS_NAMES.get(name);
		}

		if (Constants.DO_LOGGING) {
			Log.e(TAG, "ResourceId not found for " + name);
		}

		return -1;
	}

	public static synchronized int getColorId(@NonNull String name) {

		if (COLOR_NAMES == null) {
			COLOR_NAMES = mapIdConstants(R.color.class);
		}

		if (COLOR_NAMES != null && COLOR_NAMES.containsKey(name)) {
			return COLOR_NAMES.get(name);
		}

		if (Constants.DO_LOGGING) {
			Log.e(TAG, "ColorId not found for " + name);
		}

		return -1;
	}


	/**
	 * Keeps only public static int fields, keyed by field name. A field whose value cannot be read
	 * is logged and skipped, so the rest of the map still builds. Any other failure returns null
	 * instead of a partial map, and success returns an unmodifiable view.
	 */
	private static SortedMap<String, Integer> mapIdConstants(Class<?> cls) {

		SortedMap<String, Integer> m = new TreeMap<>();

		try {

			for (Field field : cls.getFields()) {

				int mod = field.getModifiers();

				if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) {
					continue;
				}

				if (!field.getType().equals(Integer.TYPE)) {
					continue;
				}

				final String name = field.getName();

				try {

					int value = field.getInt(null);
					m.put(name, value);

				} catch (Throwable t) {

					if (Constants.DO_LOGGING) {

						Log.e(TAG,
								"Failed to access id constant "
										+ cls.getName() + "." + name + "\n" + t);
					}
				}
			}
			return Collections.unmodifiableSortedMap(m);

		} catch (Throwable t) {

			if (Constants.DO_LOGGING) {
				Log.e(TAG, "Unexpected error creating resources map", t);
			}

			return null;
		}
	}


}
