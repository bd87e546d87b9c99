/*
 * Presents a growing list of page cursors as one Cursor by forwarding every Cursor call to a
 * MergeCursor. That MergeCursor is rebuilt from the page list whenever the list changes. Each
 * added page carries its page number in the "page" extra. A number equal to the current page count
 * appends the page; a smaller number replaces the page at that index. The second constructor
 * shares the page list of an existing PagingCursor, so later additions through either object
 * change the list for both, but each object's MergeCursor reflects the list only as it was at that
 * object's last rebuild.
 */
package com.rallavan.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PagingCursor implements Cursor {
	private final static String TAG = PagingCursor.class.getName();

	/**
	 * Index equals page number, and list order is the order rows appear in the merged cursor.
	 */
	private final List<Cursor> cursors;
	/**
	 * Replaced, not updated, when pages change. The position, extras and observers of the previous
	 * MergeCursor do not carry over to the new one.
	 */
	private MergeCursor mergedCursor;

	/**
	 * The first cursor becomes page 0 without any check of its extras.
	 */
	public PagingCursor(Cursor cursor) {
		this.cursors = new ArrayList<Cursor>();
		this.cursors.add(cursor);

		recreateMergedCursor();
	}

	/**
	 * The rebuild after addCursor also covers a page that was rejected or null. This instance then
	 * still gets its own MergeCursor over the shared list.
	 */
	public PagingCursor(PagingCursor pagingCursor, Cursor pageCursor) {
		this.cursors = pagingCursor.cursors;
		addCursor(pageCursor);

		recreateMergedCursor();
	}

	public void addCursor(Cursor cursor) {
		if (cursor == null) {
			if (Constants.DO_LOGGING) {
				Log.w(TAG, "Cursor no added because it is null");
			}
			return;
		}

		// Every page must carry the "page" int extra; without it an IllegalArgumentException is
		// thrown.
		Bundle extras = cursor.getExtras();

		if (!extras.containsKey(Constants.PAGE_PARAMETER)) {
			throw new IllegalArgumentException("Cursor must contain extra " + Constants.PAGE_PARAMETER + " key");
		}

		int pagingPage = extras.getInt(Constants.PAGE_PARAMETER);
		int pagingSize = cursors.size();

		// With pages 0 and 1 present, page 2 is appended, page 1 replaces the existing page, and 3
		// or -1 is logged and dropped. Pages must therefore arrive without gaps.
		if (pagingPage > pagingSize || pagingPage < 0) {
			if (Constants.DO_LOGGING) {
				Log.w(TAG, "Cursor no added to paging cursor, because it is out of bounds. Size is " + pagingSize + " and page " + pagingPage);
			}
			return;
		}

		if (Constants.DO_LOGGING) {
			Log.w(TAG, "Adding cursor at page " + pagingPage);
		}

		// A page right after the last one is appended, an existing page is replaced
		if (pagingPage == pagingSize) {
			cursors.add(cursor);
		} else {
			// Replacing keeps the list size unchanged, so the numbers of later pages stay valid.
			cursors.set(pagingPage, cursor);
		}

		recreateMergedCursor();
	}

	private void recreateMergedCursor() {
		// toArray takes a snapshot; later list changes reach reads only through the next rebuild.
		mergedCursor = new MergeCursor(cursors.toArray(new Cursor[cursors.size()]));
	}

	@SuppressLint("Override")
	public void close() {
		// Closing the MergeCursor closes each page cursor it holds.
		mergedCursor.close();
	}

	@SuppressLint("Override")
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		mergedCursor.copyStringToBuffer(columnIndex, buffer);
	}

	@SuppressLint("Override")
	public void deactivate() {
		mergedCursor.deactivate();
	}

	@SuppressLint("Override")
	public byte[] getBlob(int columnIndex) {
		return mergedCursor.getBlob(columnIndex);
	}

	@SuppressLint("Override")
	public int getColumnCount() {
		return mergedCursor.getColumnCount();
	}

	@SuppressLint("Override")
	public int getColumnIndex(String columnName) {
		return mergedCursor.getColumnIndex(columnName);
	}

	@SuppressLint("Override")
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		return mergedCursor.getColumnIndexOrThrow(columnName);
	}

	@SuppressLint("Override")
	public String getColumnName(int columnIndex) {
		return mergedCursor.getColumnName(columnIndex);
	}

	@SuppressLint("Override")
	public String[] getColumnNames() {
		return mergedCursor.getColumnNames();
	}

	@SuppressLint("Override")
	public int getCount() {
		// Sums the row counts of all pages held by the current merged cursor.
		return mergedCursor.getCount();
	}

	@SuppressLint("Override")
	public double getDouble(int columnIndex) {
		return mergedCursor.getDouble(columnIndex);
	}

	@SuppressLint("Override")
	public Bundle getExtras() {
		// Returns the merged cursor's extras, not the "page" extra of any single page.
		return mergedCursor.getExtras();
	}

	@SuppressLint("Override")
	public float getFloat(int columnIndex) {
		return mergedCursor.getFloat(columnIndex);
	}

	@SuppressLint("Override")
	public int getInt(int columnIndex) {
		return mergedCursor.getInt(columnIndex);
	}

	@SuppressLint("Override")
	public long getLong(int columnIndex) {
		return mergedCursor.getLong(columnIndex);
	}

	@SuppressLint("Override")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Uri getNotificationUri() {
		return mergedCursor.getNotificationUri();
	}

	@SuppressLint("Override")
	public int getPosition() {
		return mergedCursor.getPosition();
	}

	@SuppressLint("Override")
	public short getShort(int columnIndex) {
		return mergedCursor.getShort(columnIndex);
	}

	@SuppressLint("Override")
	public String getString(int columnIndex) {
		return mergedCursor.getString(columnIndex);
	}

	@SuppressLint("Override")
	public int getType(int columnIndex) {
		// Below API 11, FIELD_TYPE_NULL is returned for every column whatever it holds. The
		// separate method keeps the newer call inside code marked for API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return getTypeApi11(columnIndex);
		}

		return Cursor.FIELD_TYPE_NULL;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private int getTypeApi11(int columnIndex) {
		return mergedCursor.getType(columnIndex);
	}

	@SuppressLint("Override")
	public void setExtras(Bundle extras) {
		// Ignored below API 23. Extras set here are also lost on the next rebuild, because
		// addCursor creates a new MergeCursor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setExtrasApi23(extras);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void setExtrasApi23(Bundle extras) {
		mergedCursor.setExtras(extras);
	}

	@SuppressLint("Override")
	public boolean getWantsAllOnMoveCalls() {
		return mergedCursor.getWantsAllOnMoveCalls();
	}

	@SuppressLint("Override")
	public boolean isAfterLast() {
		return mergedCursor.isAfterLast();
	}

	@SuppressLint("Override")
	public boolean isBeforeFirst() {
		return mergedCursor.isBeforeFirst();
	}

	@SuppressLint("Override")
	public boolean isClosed() {
		return mergedCursor.isClosed();
	}

	@SuppressLint("Override")
	public boolean isFirst() {
		return mergedCursor.isFirst();
	}

	@SuppressLint("Override")
	public boolean isLast() {
		return mergedCursor.isLast();
	}

	@SuppressLint("Override")
	public boolean isNull(int columnIndex) {
		return mergedCursor.isNull(columnIndex);
	}

	@SuppressLint("Override")
	public boolean move(int offset) {
		return mergedCursor.move(offset);
	}

	@SuppressLint("Override")
	public boolean moveToFirst() {
		return mergedCursor.moveToFirst();
	}

	@SuppressLint("Override")
	public boolean moveToLast() {
		return mergedCursor.moveToLast();
	}

	@SuppressLint("Override")
	public boolean moveToNext() {
		return mergedCursor.moveToNext();
	}

	@SuppressLint("Override")
	public boolean moveToPosition(int position) {
		// Positions span all pages: with pages of 30 and 10 rows, position 35 is row 5 of page 1.
		return mergedCursor.moveToPosition(position);
	}

	@SuppressLint("Override")
	public boolean moveToPrevious() {
		return mergedCursor.moveToPrevious();
	}

	@SuppressLint("Override")
	public void registerContentObserver(ContentObserver observer) {
		// Registers only on the current merged cursor; after a page is added, a new merged cursor
		// exists and this registration does not move to it.
		mergedCursor.registerContentObserver(observer);
	}

	@SuppressLint("Override")
	public void registerDataSetObserver(DataSetObserver observer) {
		mergedCursor.registerDataSetObserver(observer);
	}

	@SuppressLint("Override")
	public boolean requery() {
		return mergedCursor.requery();
	}

	@SuppressLint("Override")
	public Bundle respond(Bundle extras) {
		return mergedCursor.respond(extras);
	}

	@SuppressLint("Override")
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		mergedCursor.setNotificationUri(cr, uri);
	}

	@SuppressLint("Override")
	public void unregisterContentObserver(ContentObserver observer) {
		mergedCursor.unregisterContentObserver(observer);
	}

	@SuppressLint("Override")
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mergedCursor.unregisterDataSetObserver(observer);
	}

}
