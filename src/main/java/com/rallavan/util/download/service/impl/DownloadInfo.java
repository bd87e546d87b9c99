/*
 * Holds the state of one download: its fixed identity (target file, file type, source URI,
 * expected size) and its mutable progress and retry counters. The same state is carried in two
 * forms. One is a database row, read by fromCursor and written by getContentValues under the names
 * in DownloadInfoColumns. The other is a Parcel, which carries only the file type, current bytes,
 * total bytes, file path, URI and failure count. restartTime turns the failure counters, mLastMod
 * and the per-instance random mFuzz into the time at which a failed download may run again.
 */
package com.rallavan.util.download.service.impl;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import com.rallavan.util.download.service.Helpers;

import java.io.File;

/**
 * Mirror class for what we keep in the downloads database. This is used to pass information around
 * within the service.
 */
public class DownloadInfo implements Parcelable {

    /**
     * Android uses this creator to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(final Parcel parcel) { return new DownloadInfo(parcel); }

        @Override
        public DownloadInfo[] newArray(final int size) { return new DownloadInfo[size]; }
    };

    private static final String EMPTY_STRING = "";
    private final FileType fileType;
    private final File file;
    private final String uri;
    private final long totalBytes;
    /**
     * Random offset of 0 to 1000 added to the 1000 base in restartTime, so instances with the same
     * failure count get slightly different backoff delays.
     */
    public int mFuzz;
    /**
     * Base time for both retry branches of restartTime; those results are in the same units as
     * this value.
     */
    public long mLastMod;
    public String mETag;
    public int mNumFailed;
    public int mRetryAfter;
    public int mStatus;
    public int mRedirectCount;
    public long mCurrentBytes;
    public int mControl;
    boolean mInitialized;

    /**
     * These three are set only by fromCursor; otherwise they stay null, and getContentValues puts
     * the null ids as they are.
     */
    private Long bookId;
    private Long chapterId;
    private Long internalId;

    /**
     * Constructor that gets all we need to begin managing a new download.
     */
    public DownloadInfo(final File file, final FileType fileType, final String uri, final long totalBytes) {
        // nextInt(1001) yields 0 through 1000 inclusive.
        this.mFuzz = Helpers.sRandom.nextInt(1001);
        this.file = file;
        this.fileType = fileType;
        this.uri = uri;
        this.totalBytes = totalBytes;
        // Starts every counter at zero and the ETag at an empty string; mFuzz is left as just
        // drawn.
        resetDownload();
    }

    /**
     * Used for parceling so we can pass data across processes in a portable way.
     */
    public DownloadInfo(final Parcel parcel) {
        // Reads must follow the exact order of writeToParcel. Fields not in the parcel keep Java
        // defaults, so mETag is null rather than empty and mFuzz is 0, since resetDownload is not
        // called here.
        this.fileType = FileType.getfromOrdinal(parcel.readInt());
        this.mCurrentBytes = parcel.readLong();
        this.totalBytes = parcel.readLong();
        this.file = new File(parcel.readString());
        this.uri = parcel.readString();
        this.mNumFailed = parcel.readInt();
    }

    /*--------- Implementation of Parcellable ---------*/

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The enum ordinal is written, so reordering FileType changes how parceled and stored
        // values are read back.
        parcel.writeInt(this.fileType.ordinal());
        parcel.writeLong(this.mCurrentBytes);
        parcel.writeLong(this.totalBytes);
        parcel.writeString(this.file.getAbsolutePath());
        parcel.writeString(this.uri);
        parcel.writeInt(this.mNumFailed);
    }

    /*--------- Getters ---------*/

    public FileType getFileType() { return fileType; }

    public File getFile() { return file; }

    public String getUri() { return uri; }

    public long getTotalBytes() { return this.totalBytes; }

    public Long getInternalId() { return internalId; }

    /**
     * Clears progress, status and retry state only; file, URI, total size, ids and mFuzz are
     * untouched.
     */
    public void resetDownload() {
        this.mCurrentBytes = 0;
        this.mETag = EMPTY_STRING;
        this.mLastMod = 0;
        this.mStatus = 0;
        this.mControl = 0;
        this.mNumFailed = 0;
        this.mRetryAfter = 0;
        this.mRedirectCount = 0;
    }

    /**
     * Returns the time when a download should be restarted.
     */
    public long restartTime(long now) {
        // With no recorded failures, the download may restart at the given time.
        if (mNumFailed == 0) return now;

        // A positive retry-after value overrides the exponential backoff and is added directly to
        // mLastMod.
        if (mRetryAfter > 0) return mLastMod + mRetryAfter;

        // The delay doubles with each failure. Example: mFuzz 500 and mNumFailed 3 give 1500 * 30
        // * 4 = 180000 added to mLastMod.
        return mLastMod + (1000 + mFuzz) * 30 * (1 << (mNumFailed - 1));
    }

    /*--------- Utility methods ---------*/

    public static DownloadInfo fromCursor(final Cursor cursor) {
        // The constructor resets the counters and draws a fresh mFuzz; the column reads below then
        // overwrite the counters, so mFuzz is never restored from the row. getColumnIndexOrThrow
        // throws IllegalArgumentException if a column is absent.
        final DownloadInfo downloadInfo = new DownloadInfo(
                new File(cursor.getString(cursor.getColumnIndexOrThrow(DownloadInfoColumns.FILE))),
                FileType.getfromOrdinal(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.FILE_TYPE))),
                cursor.getString(cursor.getColumnIndexOrThrow(DownloadInfoColumns.URI)),
                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns.TOTALBYTES))
        );
        downloadInfo.mETag = cursor.getString(cursor.getColumnIndexOrThrow(DownloadInfoColumns.ETAG));
        downloadInfo.mCurrentBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns.CURRENTBYTES));
        downloadInfo.mLastMod = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns.LASTMOD));
        downloadInfo.mStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.STATUS));
        downloadInfo.mControl = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.CONTROL));
        downloadInfo.mNumFailed = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.NUM_FAILED));
        downloadInfo.mRetryAfter = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.RETRY_AFTER));
        downloadInfo.mRedirectCount = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadInfoColumns.REDIRECT_COUNT));
        // _ID comes from BaseColumns and is the row id of the downloads table.
        downloadInfo.internalId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns._ID));
        downloadInfo.bookId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns.BOOKID));
        downloadInfo.chapterId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadInfoColumns.CHAPTERID));
        return downloadInfo;
    }


    /**
     * Convenience method to convert a DownloadInfo into a ContentValues collection. This is needed
     * every time we want it persisted.
     */
    public ContentValues getContentValues() {
        // Neither _ID nor mFuzz is written, so the row id stays with the database and the fuzz is
        // redrawn on every load.
        final ContentValues values = new ContentValues();
        values.put(DownloadInfoColumns.FILE, file.getAbsolutePath());
        values.put(DownloadInfoColumns.URI, uri);
        values.put(DownloadInfoColumns.TOTALBYTES, totalBytes);
        values.put(DownloadInfoColumns.ETAG, mETag);
        values.put(DownloadInfoColumns.CURRENTBYTES, mCurrentBytes);
        values.put(DownloadInfoColumns.LASTMOD, mLastMod);
        values.put(DownloadInfoColumns.STATUS, mStatus);
        values.put(DownloadInfoColumns.CONTROL, mControl);
        values.put(DownloadInfoColumns.NUM_FAILED, mNumFailed);
        values.put(DownloadInfoColumns.RETRY_AFTER, mRetryAfter);
        values.put(DownloadInfoColumns.REDIRECT_COUNT, mRedirectCount);
        values.put(DownloadInfoColumns.BOOKID, bookId);
        values.put(DownloadInfoColumns.CHAPTERID, chapterId);
        // Stored as the ordinal and decoded by FileType.getfromOrdinal in fromCursor.
        values.put(DownloadInfoColumns.FILE_TYPE, fileType.ordinal());
        return values;
    }

    /**
     * Suppresses the lint warning about verbose logging that is not wrapped in a log-level check.
     */
    @SuppressLint("LogConditional")
    public void logVerboseInfo() {
        Log.v("rallavan:downloader", "Service adding new entry");
        Log.v("rallavan:downloader", "BOOKID: " + bookId);
        Log.v("rallavan:downloader", "FILE: " + file);
        Log.v("rallavan:downloader", "URI     : " + uri);
        Log.v("rallavan:downloader", "CONTROL : " + mControl);
        Log.v("rallavan:downloader", "STATUS  : " + mStatus);
        Log.v("rallavan:downloader", "FAILED_C: " + mNumFailed);
        Log.v("rallavan:downloader", "RETRY_AF: " + mRetryAfter);
        Log.v("rallavan:downloader", "REDIRECT: " + mRedirectCount);
        Log.v("rallavan:downloader", "LAST_MOD: " + mLastMod);
        Log.v("rallavan:downloader", "TOTAL   : " + totalBytes);
        Log.v("rallavan:downloader", "CURRENT : " + mCurrentBytes);
        Log.v("rallavan:downloader", "ETAG    : " + mETag);
    }

    /**
     * Column names shared by fromCursor and getContentValues; _ID is inherited from BaseColumns.
     * Note that NUM_FAILED maps to the column FAILCOUNT.
     */
    public static class DownloadInfoColumns implements BaseColumns {
        public static final String BOOKID = "BOOKID";
        public static final String CHAPTERID = "CHAPTERID";
        public static final String FILE = "FILE";
        public static final String FILE_TYPE = "FILETYPE";
        public static final String URI = "URI";
        public static final String TOTALBYTES = "TOTALBYTES";
        public static final String ETAG = "ETAG";
        public static final String CURRENTBYTES = "CURRENTBYTES";
        public static final String LASTMOD = "LASTMOD";
        public static final String STATUS = "STATUS";
        public static final String CONTROL = "CONTROL";
        public static final String NUM_FAILED = "FAILCOUNT";
        public static final String RETRY_AFTER = "RETRYAFTER";
        public static final String REDIRECT_COUNT = "REDIRECTCOUNT";
    }

    public enum FileType {
        audio, text;

        /**
         * Searches linearly for the matching ordinal; an unknown value such as 2 throws
         * IllegalArgumentException instead of returning null.
         */
        static FileType getfromOrdinal(final int ordinal) {
            for (FileType fileType : values()) {
                if (fileType.ordinal() == ordinal) return fileType;
            }
            throw new IllegalArgumentException("Ordinal does not exist in FileType " + ordinal);
        }
    }
}
