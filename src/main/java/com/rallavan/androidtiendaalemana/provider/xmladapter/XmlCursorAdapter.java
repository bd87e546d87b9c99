package com.rallavan.androidtiendaalemana.provider.xmladapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.CursorBinder;
import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.PriceBinder;
import com.rallavan.androidtiendaalemana.provider.xmladapter.binder.StringBinder;
import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.IdentityTransformation;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds each cursor row to views through parallel arrays: mOriginalFrom names the columns, mTo the
 * view ids and mBinders the binder, all by the same index. While isLoadingData is set, one extra
 * progress row is shown after the last cursor row.
 */
public class XmlCursorAdapter extends ResourceCursorAdapter {

	protected int[] mFrom;
	String[] mOriginalFrom;
	protected int[] mTo;
	private SimpleCursorAdapter.ViewBinder mViewBinder;
	private SimpleCursorAdapter.CursorToStringConverter mCursorToStringConverter;
	private int mStringConversionColumn = -1;

	private final String[] mColumns;
	private final String mSelection;
	private CursorBinder[] mBinders;
	private final HashMap<String, CursorBinder> mBinderMap;
	private final CursorBinder mDefaultBinder;

	private boolean isLoadingData = false;
	private final View progressView;

	// Key: repositoryId <-> Value: price
	private final Map<String, String> updatedPricesMap = new HashMap<>();

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context where the View associated with this adapter is running
	 * @param layout
	 *            resource identifier of a layout file that defines the views for this list item. Unless you override them later, this will define both the item views and the drop down views.
	 * @param from
	 *            A list of column names representing the data to bind to the UI.
	 * @param to
	 *            A list of view ids representing the views that should display the columns in the "from" parameter. The first N views in this list are given the
	 *            values of the first N columns in the from parameter.
	 * @param selection
	 * @param withId
	 *            Makes column _ID available
	 * @param progressView
	 *            View to be displayed when items are being loaded
	 */
	public XmlCursorAdapter(Context context, int layout, String[] from, int[] to, String selection, HashMap<String, CursorBinder> binders, boolean withId, View progressView) {
		// Starts with no cursor, so column indices stay unresolved until swapCursor or
		// changeCursorAndColumns supplies one.
		super(context, layout, null, 0);

		mTo = to;
		mOriginalFrom = from;
		// With a null cursor this only sets mFrom to null.
		findColumns(null, mOriginalFrom);
		mSelection = selection;

		if (withId) {
			// Projection with _ID first and then the bound columns; null when withId is false.
			mColumns = new String[from.length + 1];
			mColumns[0] = BaseColumns._ID;
			System.arraycopy(from, 0, mColumns, 1, from.length);
		} else mColumns = null;

		// One default binder instance is shared by every column that has no binder of its own,
		// including columns from select items.
		CursorBinder defaultBinder = new StringBinder(context, new IdentityTransformation(context));
		mBinderMap = binders;
		mDefaultBinder = defaultBinder;
		final int n = from.length;
		mBinders = new CursorBinder[n];
		for (int i = 0; i < n; i++) {
			// Binders are looked up by column name, so two entries for the same column get the
			// same binder.
			CursorBinder binder = binders.get(from[i]);
			mBinders[i] = binder != null ? binder : defaultBinder;
		}
		this.progressView = progressView;
	}

	public SimpleCursorAdapter.ViewBinder getViewBinder() {
		return mViewBinder;
	}

	/**
	 * @param viewBinder
	 *            ViewBinder to be stored in this adapter
	 */
	public void setViewBinder(SimpleCursorAdapter.ViewBinder viewBinder) {
		mViewBinder = viewBinder;
	}

	/**
	 * Sets the image for an ImageView, either from a resource id or from a URI.
	 * 
	 * @param v
	 *            ImageView to receive an image
	 * @param value
	 *            a resource id or a URI
	 */
	public void setViewImage(ImageView v, String value) {
		try {
			// A string that parses as an int is used as a resource id; anything else is treated as
			// a URI.
			v.setImageResource(Integer.parseInt(value));
		}
		catch (NumberFormatException nfe) {
			v.setImageURI(Uri.parse(value));
		}
	}

	/**
	 * Sets the text for a TextView.
	 * 
	 * @param v
	 *            TextView to receive text
	 * @param text
	 *            the text to be set for the TextView
	 */
	public void setViewText(TextView v, String text) {
		v.setText(text);
	}

	/**
	 * Return an index of column to get a {@link String} conversion of the cursor.
	 * 
	 * @see #convertToString(android.database.Cursor)
	 * @see #setStringConversionColumn(int)
	 * @see #getCursorToStringConverter()
	 * 
	 * @return a column index to convert cursor to {@link String}
	 */
	public int getStringConversionColumn() {
		return mStringConversionColumn;
	}

	/**
	 * Defines the index of the column in the cursor used to get a {@link String} representation of that cursor. The content of that column is
	 * used by convertToString(Cursor) as long as no CursorToStringConverter was set.
	 * Otherwise, CursorToStringConverter.convertToString(android.database.Cursor) is used.
	 * 
	 * By default, this column is -1, and the conversion of the superclass is used.
	 * 
	 * @see #getStringConversionColumn()
	 * @see #getCursorToStringConverter()
	 */
	public void setStringConversionColumn(int stringConversionColumn) {
		mStringConversionColumn = stringConversionColumn;
	}

	/**
	 * If specified, the CursorToStringConverter is used to compute the {@link String} representation of a given cursor in convertToString(Cursor).
	 * 
	 * @see #getStringConversionColumn()
	 * @see #setStringConversionColumn(int)
	 * 
	 * @return a non-null CursorToStringConverter, or null if no CursorToStringConverter was set.
	 */
	public SimpleCursorAdapter.CursorToStringConverter getCursorToStringConverter() {
		return mCursorToStringConverter;
	}

	/**
	 * Defines the CursorToStringConverter used by convertToString(Cursor) to get a {@link String} representation of a cursor. If set, it takes precedence over the conversion column.
	 * 
	 * @see #getCursorToStringConverter()
	 * @see #convertToString(android.database.Cursor)
	 * @see #setStringConversionColumn(int)
	 * @see #getStringConversionColumn()
	 */
	public void setCursorToStringConverter(SimpleCursorAdapter.CursorToStringConverter cursorToStringConverter) {
		mCursorToStringConverter = cursorToStringConverter;
	}

	/**
	 * Returns a {@link String} representation of the content of the given cursor.
	 * 
	 * Uses the CursorToStringConverter if set, otherwise the conversion column if it is greater than -1,
	 * otherwise the conversion of the superclass.
	 * 
	 * @see #setStringConversionColumn(int)
	 * @see #getStringConversionColumn()
	 * @see #setCursorToStringConverter(SimpleCursorAdapter.CursorToStringConverter)
	 * @see #getCursorToStringConverter()
	 */
	@Override
	public CharSequence convertToString(Cursor cursor) {
		// Precedence: the converter, then the conversion column, then the superclass.
		if (mCursorToStringConverter != null) return mCursorToStringConverter.convertToString(cursor);
		else if (mStringConversionColumn > -1) return cursor.getString(mStringConversionColumn);
		return super.convertToString(cursor);
	}

	/**
	 * Resolves each column name to its index in the cursor. Throws IllegalArgumentException if the
	 * cursor lacks a column. Reuses mFrom when the length is unchanged.
	 */
	private void findColumns(Cursor c, String[] bindItems) {

		if (c != null) {
			int i;
			int amount = bindItems.length;
			if (mFrom == null || mFrom.length != amount) mFrom = new int[amount];
			for (i = 0; i < amount; i++) {
				mFrom[i] = c.getColumnIndexOrThrow(bindItems[i]);
			}
		} else mFrom = null;
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// Indices must be resolved before the superclass swaps and notifies, because bindView
		// reads mFrom.
		findColumns(cursor, mOriginalFrom);
		return super.swapCursor(cursor);
	}

	public void changeCursorAndColumns(Cursor cursor, String[] bindItems, int[] newViews) {
		mOriginalFrom = bindItems;
		mTo = newViews;
		// The binders follow the new columns, looked up by name as in the constructor.
		mBinders = new CursorBinder[bindItems.length];
		for (int i = 0; i < bindItems.length; i++) {
			CursorBinder binder = mBinderMap.get(bindItems[i]);
			mBinders[i] = binder != null ? binder : mDefaultBinder;
		}
		// Same order as swapCursor: resolve columns before the cursor change triggers a rebind.
		findColumns(cursor, mOriginalFrom);
		super.changeCursor(cursor);
	}

	public void clearPricesMap() {
		updatedPricesMap.clear();
	}

	public void addNewPrices(Map<String, String> prices) {
		// An empty map changes nothing, so it skips the redraw.
		if (prices.size() > 0) {
			updatedPricesMap.putAll(prices);
			notifyDataSetChanged();
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The tag is the View[] set by generateViewHolder. An entry is null when its view id is
		// not found in the layout, and that column is skipped. Relies on mTo, mFrom and mBinders
		// having matching lengths.
		final View[] holder = (View[]) view.getTag();
		final int count = mTo.length;
		final int[] from = mFrom;
		final CursorBinder[] binders = mBinders;

		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			if (v != null) {
				binders[i].setViewValue(v, cursor, from[i]);

				// Price might not be loaded yet; check updated prices map
				if (binders[i] instanceof PriceBinder) {
					// Assumes every view bound by a PriceBinder is an AppCompatTextView.
					final AppCompatTextView priceTextView = (AppCompatTextView) v;
					// Empty text means the cursor held no price yet. The price is then looked up
					// in the map by the row's "/repositoryId" column, which must exist or this
					// throws.
					final boolean isPriceNotLoaded = TextUtils.isEmpty(priceTextView.getText());
					if (isPriceNotLoaded) {
						final String repositoryId = cursor.getString(cursor.getColumnIndexOrThrow("/repositoryId"));
						final String loadedPrice = updatedPricesMap.get(repositoryId);
						if (loadedPrice != null) priceTextView.setText(loadedPrice);
					}
				}
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return generateViewHolder(super.newView(context, cursor, parent));
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return generateViewHolder(super.newDropDownView(context, cursor, parent));
	}

	private View generateViewHolder(View view) {
		final int[] tos = mTo;
		final int len = tos.length;
		final View[] holder = new View[len];
		for (int i = 0; i < len; i++) {
			holder[i] = view.findViewById(tos[i]);
		}
		view.setTag(holder);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The extra last position has no cursor row, so the progress view is returned without
		// asking the superclass.
		if (isPositionOfProgressElement(position)) return progressView;

		return super.getView(position, convertView, parent);
	}

	public String getSelection() {
		return mSelection;
	}

	public String[] getColumns() {
		return mColumns;
	}

	@Override
	public int getCount() {
		int count = 0;
		// Cursor rows plus one progress row while loading. For example, 20 rows while loading
		// gives 21.
		if (getCursor() != null) count += getCursor().getCount();

		if (isLoadingData) count++;

		return count;
	}

	@Override
	public boolean isEmpty() {
		// Never empty while loading, because the progress row is shown.
		return getCount() == 0 && !isLoadingData;
	}

	public int getItemCount() {
		// Only cursor rows, without the progress row.
		return super.getCount();
	}

	public boolean hasItems() {
		// BaseAdapter.isEmpty calls the overridden getCount, so the progress row counts here.
		// While loading this returns true even with no cursor rows.
		return !super.isEmpty();
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPositionOfProgressElement(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !isLoadingData;
	}

	private boolean isPositionOfProgressElement(int position) {
		// The progress row sits just past the last cursor row, at index super.getCount().
		return isLoadingData && position == super.getCount();
	}

	@Override
	public int getItemViewType(int position) {

		if (isPositionOfProgressElement(position)) {
			// Keeps the progress view out of view recycling, so it is never passed back as
			// convertView for a data row.
			return Adapter.IGNORE_ITEM_VIEW_TYPE;
		}

		return 0;
	}

	public boolean shouldRequestNextPage(int visibleThreshold, int firstVisibleItem, int totalItemCount) {

		// The list's total includes the progress row, so it is removed before comparing.
		if (isLoadingData) totalItemCount--;

		// Fires only on an exact match. For example, threshold 5, total 20 and first visible 15
		// give 20 - 15 = 5, so the next page is requested. A scroll that jumps past that offset
		// does not fire.
		final boolean isBelowTheLastItem = totalItemCount > 0 && (totalItemCount - firstVisibleItem) == visibleThreshold;
		// No new page is requested while a load is in progress.
		return !isLoadingData && isBelowTheLastItem;
	}

	public void setIsLoadingData(boolean isLoadingData) {
		setIsLoadingData(isLoadingData, true);
	}

	public void setIsLoadingData(boolean isLoadingData, boolean notify) {
		this.isLoadingData = isLoadingData;
		// Pass false to batch several changes before notifying.
		if (notify) {
			notifyDataSetChanged();
		}
	}

	public boolean isLoadingData() {
		return isLoadingData;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not the _ID column.
		return position;
	}

	public static interface ViewBinder {
		public boolean setViewValue(View view, Cursor cursor, int columnIndex);
	}

	public static interface CursorToStringConverter {
		CharSequence convertToString(Cursor cursor);
	}

}
