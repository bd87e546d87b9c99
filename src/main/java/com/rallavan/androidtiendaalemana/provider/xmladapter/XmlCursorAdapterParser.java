/*
 * Builds a cursor adapter from an XML resource: the top-level element supplies the row layout and
 * selection, and its nested select and bind children fill two parallel lists of column names and
 * view ids plus a binder per bound column. parse walks the children, with parseBindTag handing off
 * to findBinder, which in turn reads nested transform and map elements through findTransformation
 * and findMap. Every attribute read goes through mAttrs while the parser rests on the element
 * being handled, so the attribute set must follow the parser's current position. The collected
 * arrays and binders are then passed to the adapter class chosen by the type argument.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.CursorBinder;
import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.DrawableBinder;
import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.ImageBinder;
import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.ImageUriBinder;
import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.StringBinder;
import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.TagBinder;
import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.ExpressionTransformation;
import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.IdentityTransformation;
import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.MapTransformation;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlCursorAdapterParser {

	private final Context mContext;
	private final AttributeSet mAttrs;
	private final XmlPullParser mParser;
	private final Resources mResources;
	/**
	 * Resource id of the XML being parsed, used only to name the resource in error messages.
	 */
	private final int mId;

	private static final String ADAPTER_CURSOR_SELECT = "select";
	private static final String ADAPTER_CURSOR_BIND = "bind";
	private static final String ADAPTER_CURSOR_AS_STRING = "string";
	private static final String ADAPTER_CURSOR_AS_TAG = "tag";
	private static final String ADAPTER_CURSOR_AS_IMAGE = "image";
	private static final String ADAPTER_CURSOR_AS_IMAGE_URI = "image-uri";
	private static final String ADAPTER_CURSOR_AS_DRAWABLE = "drawable";
	private static final String ADAPTER_CURSOR_TRANSFORM = "transform";
	private static final String ADAPTER_CURSOR_MAP = "map";

	/**
	 * Kept in step with mTo: entry i of both lists describes the same column, so every add to one
	 * is paired with an add to the other.
	 */
	private final ArrayList<String> mFrom;
	private final ArrayList<Integer> mTo;

	/**
	 * Keyed by column name, so a column bound twice keeps only the binder of its last bind
	 * element; the adapter falls back to its default string binder for columns with no entry.
	 */
	private final HashMap<String, CursorBinder> mBinders;

	/**
	 * Shared default for bind elements that have no transform or map child.
	 */
	private final CursorTransformation mIdentity;

	// ===========================================================================
	// Constructors
	// ===========================================================================

	public XmlCursorAdapterParser(Context context, XmlPullParser parser, AttributeSet attrs, int id) {
		mContext = context;
		mParser = parser;
		mAttrs = attrs;
		mId = id;

		mResources = mContext.getResources();

		mBinders = new HashMap<>();

		mFrom = new ArrayList<>();
		mTo = new ArrayList<>();

		mIdentity = new IdentityTransformation(mContext);
	}

	// ===========================================================================
	// Methods
	// ===========================================================================

	public XmlCursorAdapter parse(boolean withId, View progressView, Adapters.XMLCursorType type, Object... args) throws IOException, XmlPullParserException {

		// Parse top-level element

		final Resources res = mResources;
		// The layout is required and the selection may be absent, in which case it is null.
		final TypedArray a = res.obtainAttributes(mAttrs, R.styleable.CursorAdapter);

		final String selection = a.getString(R.styleable.CursorAdapter_selection);

		final int layout = a.getResourceId(R.styleable.CursorAdapter_layout, 0);

		// getResourceId returns the default 0 when the attribute is missing or unresolved.
		if (layout == 0) {
			throw new IllegalArgumentException("The layout specified in " + res.getResourceEntryName(mId) + " does not exist");
		}

		a.recycle();

		// Parse nested Bind elements

		final XmlPullParser parser = mParser;

		// Nested end tags report a greater depth, so the loop ends only on the closing tag of the
		// top-level element.
		final int depth = parser.getDepth();
		int eventType;

		select: while ((eventType = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			// Stops the walk if the document ends before the closing tag.
			if (eventType == XmlPullParser.END_DOCUMENT) break select;

			if (eventType != XmlPullParser.START_TAG) continue select;

			final String name = parser.getName();

			// Only bind and select may appear directly under the adapter element; any other name
			// aborts the parse.
			if (ADAPTER_CURSOR_BIND.equals(name)) parseBindTag();
			else if (ADAPTER_CURSOR_SELECT.equals(name)) parseSelectTag();
			else {
				throw new RuntimeException("Unknown tag name " + parser.getName() + " in " + res.getResourceEntryName(mId));
			}
		}

		// Converts the lists into the plain arrays that the adapter constructors take, keeping the
		// same order.
		String[] from = new String[mFrom.size()];
		from = mFrom.toArray(from);

		final int[] to = new int[mTo.size()];
		for (int i = 0; i < to.length; i++) {
			to[i] = mTo.get(i);
		}

		// Only the chapter adapter receives the extra args; the default branch yields a plain
		// XmlCursorAdapter.
		switch (type) {

			case chapter:
				return new XmlChapterCursorAdapter(mContext, layout, from, to, selection, mBinders, withId, progressView, args);
			case storechapter:
				return new XmlStoreChapterCursorAdapter(mContext, layout, from, to, selection, mBinders, withId, progressView);
			default:
				return new XmlCursorAdapter(mContext, layout, from, to, selection, mBinders, withId, progressView);
		}
	}

	/**
	 * Adds a column that is read from the cursor without being shown; the 'column' attribute is
	 * required.
	 */
	private void parseSelectTag() {
		final Resources res = mResources;
		final TypedArray a = res.obtainAttributes(mAttrs, R.styleable.CursorAdapter_SelectItem);

		final String column = a.getString(R.styleable.CursorAdapter_SelectItem_column);
		if (column == null) {
			throw new IllegalArgumentException("A select item in " + res.getResourceEntryName(mId) + " does not have a 'column' attribute");
		}

		a.recycle();

		mFrom.add(column);
		// View.NO_ID matches no view, so the column is fetched and resolved but never bound.
		mTo.add(View.NO_ID);
	}

	/**
	 * The 'from', 'to' and 'as' attributes are all required, and each missing one raises its own
	 * exception.
	 */
	private void parseBindTag() throws IOException, XmlPullParserException {
		final Resources res = mResources;
		final TypedArray a = res.obtainAttributes(mAttrs, R.styleable.CursorAdapter_BindItem);

		final String column = a.getString(R.styleable.CursorAdapter_BindItem_from);
		if (column == null) {
			throw new IllegalArgumentException("A bind item in " + res.getResourceEntryName(mId) + " does not have a 'from' attribute");
		}

		final int id = a.getResourceId(R.styleable.CursorAdapter_BindItem_to, 0);
		if (id == 0) {
			throw new IllegalArgumentException("A bind item in " + res.getResourceEntryName(mId) + " does not have a 'to' attribute");
		}

		final String binderType = a.getString(R.styleable.CursorAdapter_BindItem_as);
		if (binderType == null) {
			throw new IllegalArgumentException("A bind item in " + res.getResourceEntryName(mId) + " does not have an 'as' attribute");
		}

		mFrom.add(column);
		mTo.add(id);

		// findBinder reads the bind element's children and leaves the parser on its end tag, so
		// the outer loop in parse resumes with the next sibling.
		mBinders.put(column, findBinder(binderType));

		a.recycle();
	}

	/**
	 * A transform child replaces the current transformation, while map children accumulate into
	 * one MapTransformation; for example, two map children with fromValue "0" and "1" yield one
	 * transformation with two mappings. A map that follows a non-map transform starts a fresh
	 * MapTransformation, and a transform that follows maps discards them.
	 */
	private CursorBinder findBinder(String binderType) throws IOException, XmlPullParserException {
		final XmlPullParser parser = mParser;

		final Context context = mContext;
		CursorTransformation transformation = mIdentity;
		CursorBinder binder = null;

		final int depth = parser.getDepth();
		int type;

		// For drawables the map values are read as resource ids rather than strings.
		final boolean isDrawable = ADAPTER_CURSOR_AS_DRAWABLE.equals(binderType);

		inner: while ((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (type == XmlPullParser.END_DOCUMENT) break inner;

			if (type != XmlPullParser.START_TAG) continue inner;

			final String name = parser.getName();

			if (ADAPTER_CURSOR_TRANSFORM.equals(name)) {
				transformation = findTransformation();
			} else if (ADAPTER_CURSOR_MAP.equals(name)) {
				if (!(transformation instanceof MapTransformation)) {
					transformation = new MapTransformation(context);
				}
				findMap((MapTransformation) transformation, isDrawable);
			} else {
				throw new RuntimeException("Unknown tag name " + parser.getName() + " in " + context.getResources().getResourceEntryName(mId));
			}
		}

		// The built-in names are checked first; any other 'as' value is treated as a fully
		// qualified class name.
		if (ADAPTER_CURSOR_AS_STRING.equals(binderType)) binder = new StringBinder(context, transformation);
		else if (ADAPTER_CURSOR_AS_TAG.equals(binderType)) binder = new TagBinder(context, transformation);
		else if (ADAPTER_CURSOR_AS_IMAGE.equals(binderType)) binder = new ImageBinder(context, transformation);
		else if (ADAPTER_CURSOR_AS_IMAGE_URI.equals(binderType)) binder = new ImageUriBinder(context, transformation);
		else if (isDrawable) binder = new DrawableBinder(context, transformation);
		else binder = createBinder(binderType, transformation);

		return binder;
	}

	/**
	 * Loads the named class and calls its (Context, CursorTransformation) constructor.
	 */
	private CursorBinder createBinder(String binderType, CursorTransformation transform) {
		final Context context = mContext;

		// A null binder stored in the map makes the adapter use its default string binder for that
		// column.
		if (context.isRestricted()) {
			return null;
		}

		final Class<CursorBinder> rootType = CursorBinder.class;

		try {
			final ClassLoader loader = context.getClassLoader();
			final Class<?> binderClass = Class.forName(binderType, true, loader);

			// A class that is not a CursorBinder also yields null rather than an error.
			if (rootType.isAssignableFrom(binderClass)) {
				final Constructor<?> c = binderClass.getDeclaredConstructor(Context.class, CursorTransformation.class);
				return (CursorBinder) c.newInstance(context, transform);
			}

		}
		catch (Exception e) {
			// A missing class, a missing constructor and an exception thrown inside the
			// constructor are all wrapped with the resource name.
			throw new IllegalArgumentException("Cannot instanciate binder type in " + context.getResources().getResourceEntryName(mId) + ": " + binderType, e);
		}

		return null;
	}

	/**
	 * Adds one fromValue to toValue entry; when valueAsResource is set, toValue must resolve to a
	 * non-zero resource id.
	 */
	private void findMap(MapTransformation transformation, boolean valueAsResource) {
		final Resources res = mResources;
		final TypedArray a = res.obtainAttributes(mAttrs, R.styleable.CursorAdapter_MapItem);

		final String fromValue = a.getString(R.styleable.CursorAdapter_MapItem_fromValue);
		if (fromValue == null) {
			throw new IllegalArgumentException("A map item in " + res.getResourceEntryName(mId) + " does not have a 'fromValue' attribute");
		}

		if (!valueAsResource) {
			final String toValue = a.getString(R.styleable.CursorAdapter_MapItem_toValue);

			if (toValue == null) {
				throw new IllegalArgumentException("A map item in " + res.getResourceEntryName(mId) + " does not have a 'toValue' attribute");
			}

			transformation.addStringMapping(fromValue, toValue);
		} else {
			final int toResource = a.getResourceId(R.styleable.CursorAdapter_MapItem_toValue, 0);

			if (toResource == 0) {
				throw new IllegalArgumentException("A map item in " + res.getResourceEntryName(mId) + " does not have a 'toValue' attribute");
			}

			transformation.addResourceMapping(fromValue, toResource);
		}

		a.recycle();
	}

	/**
	 * Builds the transformation named by a transform element, which needs either a class with a
	 * (Context) constructor or an expression.
	 */
	private CursorTransformation findTransformation() {
		final Resources res = mResources;
		final TypedArray a = res.obtainAttributes(mAttrs, R.styleable.CursorAdapter_TransformItem);

		final String transformationClass = a.getString(R.styleable.CursorAdapter_TransformItem_withClass);
		CursorTransformation transformation = null;

		// withClass takes precedence over withExpression.
		if (transformationClass == null) {
			final String expression = a.getString(R.styleable.CursorAdapter_TransformItem_withExpression);
			transformation = createExpressionTransformation(expression);
		} else if (!mContext.isRestricted()) {

			// A restricted context skips loading, leaving transformation null, which the check
			// below reports as an error.
			final Class<CursorTransformation> rootType = CursorTransformation.class;

			try {
				final ClassLoader loader = mContext.getClassLoader();
				final Class<?> clazz = Class.forName(transformationClass, true, loader);

				// A class that is not a CursorTransformation leaves transformation null and also
				// ends in the exception below.
				if (rootType.isAssignableFrom(clazz)) {
					final Constructor<?> c = clazz.getDeclaredConstructor(Context.class);
					transformation = (CursorTransformation) c.newInstance(mContext);
				}
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Cannot instanciate transform type in " + mContext.getResources().getResourceEntryName(mId) + ": " + transformationClass, e);
			}
		}

		a.recycle();

		if (transformation == null) {
			throw new IllegalArgumentException("A transform item in " + res.getResourceEntryName(mId) + " must have a 'withClass' or 'withExpression' attribute");
		}

		return transformation;
	}

	private CursorTransformation createExpressionTransformation(String expression) {
		return new ExpressionTransformation(mContext, expression);
	}
}
