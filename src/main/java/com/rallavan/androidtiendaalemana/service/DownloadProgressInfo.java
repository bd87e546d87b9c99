/*
 * Carries one book's download totals, progress, remaining time and speed between the downloader,
 * its notification and clients. It crosses process boundaries as a Parcelable whose write order
 * (total, progress, remaining time as longs, then speed as a float) must match the read order in
 * CREATOR. It maps to and from the book's progress columns through the same four column names,
 * used by both getContentValues and fromCursor.
 */
package com.rallavan.androidtiendaalemana.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Overall progress of one book's download, kept in the book's progress columns.
 */
public class DownloadProgressInfo implements Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other silently swaps values between fields.
     */
    public static final Parcelable.Creator<DownloadProgressInfo> CREATOR = new Parcelable.Creator<DownloadProgressInfo>() {
        @Override
        public DownloadProgressInfo createFromParcel(Parcel parcel) {
            return new DownloadProgressInfo(parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readFloat());
        }

        @Override
        public DownloadProgressInfo[] newArray(int size) {
            return new DownloadProgressInfo[size];
        }
    };

    private static final String TOTAL_BYTES = "totalBytes";
    private static final String CURRENT_BYTES = "currentBytes";
    private static final String TIME_REMAINING = "timeRemaining";
    private static final String CURRENT_SPEED = "currentSpeed";

    public long mOverallTotal;
    public long mOverallProgress;
    /** Milliseconds. */
    public long mTimeRemaining;
    /** Bytes per millisecond (about KB/s). */
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }

    /**
     * Column values for the book's progress row, keyed by the same names fromCursor reads, so a
     * stored row reads back into the same four fields.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(TOTAL_BYTES, mOverallTotal);
        values.put(CURRENT_BYTES, mOverallProgress);
        values.put(TIME_REMAINING, mTimeRemaining);
        values.put(CURRENT_SPEED, mCurrentSpeed);
        return values;
    }

    /** Reads the progress columns of the book row the cursor is on; absent columns read as 0. */
    public static DownloadProgressInfo fromCursor(Cursor cursor) {
        return new DownloadProgressInfo(getLong(cursor, TOTAL_BYTES), getLong(cursor, CURRENT_BYTES),
                getLong(cursor, TIME_REMAINING), (float) getDouble(cursor, CURRENT_SPEED));
    }

    /**
     * getColumnIndex gives -1 for a column the cursor lacks; that becomes 0 rather than an
     * exception, so cursors with a partial projection still read.
     */
    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0L : cursor.getLong(index);
    }

    private static double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0d : cursor.getDouble(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(mOverallTotal);
        parcel.writeLong(mOverallProgress);
        parcel.writeLong(mTimeRemaining);
        parcel.writeFloat(mCurrentSpeed);
    }
}
