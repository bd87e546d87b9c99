package com.rallavan.androidtiendaalemana.provider.xmladapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Loads the cursor adapters described by res/xml/lm_*.xml: a cursor-adapter root with app:layout
 * and app:selection, holding bind and select items.
 */
public class Adapters {

	private static final String ADAPTER_CURSOR = "cursor-adapter";

	/**
	 * Which adapter class the definition builds: chapter and storechapter get their own adapters,
	 * every other list the plain XmlCursorAdapter.
	 */
	public enum XMLCursorType {
		standard, chapter, storechapter
	}

	private Adapters() {
	}

	public static XmlCursorAdapter loadCursorAdapter(Context context, int id, boolean withId, View progressView) {
		return loadCursorAdapter(context, id, withId, progressView, XMLCursorType.standard);
	}

	public static XmlCursorAdapter loadCursorAdapter(Context context, int id, boolean withId, View progressView, XMLCursorType type, Object... args) {
		XmlResourceParser parser = null;
		try {
			parser = context.getResources().getXml(id);

			int eventType;
			while ((eventType = parser.next()) != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
				// Skips to the root element.
			}

			if (eventType != XmlPullParser.START_TAG || !ADAPTER_CURSOR.equals(parser.getName())) {
				throw new IllegalArgumentException("No " + ADAPTER_CURSOR + " root element in " + context.getResources().getResourceEntryName(id));
			}

			return new XmlCursorAdapterParser(context, parser, Xml.asAttributeSet(parser), id).parse(withId, progressView, type, args);
		}
		catch (XmlPullParserException | IOException e) {
			final Resources.NotFoundException rnf = new Resources.NotFoundException("Can't load cursor adapter resource ID " + context.getResources().getResourceEntryName(id));
			rnf.initCause(e);
			throw rnf;
		}
		finally {
			if (parser != null) parser.close();
		}
	}
}
