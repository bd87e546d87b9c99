/*
 * Exposes a SQLite library of books, their chapters and their download records as a content
 * provider. Each call runs the incoming URI through sURIMatcher to pick a table. For URIs that
 * carry ids, it builds a WHERE clause with selectionJoin and a matching argument list with
 * selectionArgsJoin, putting the path ids ahead of the caller's own selection. Writes notify
 * observers of the URI used, and query registers that URI on its cursor so it can reload. getUri
 * lets other classes build the same URIs the matcher recognises, and DatabaseHelper creates and
 * migrates the schema.
 */
package com.rallavan.androidtiendaalemana.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.rallavan.util.Constants;

import java.util.ArrayList;
import java.util.Locale;

public class LibraryProvider extends ContentProvider {
    private static final String LOG_TAG = LibraryProvider.class.getName();
    /**
     * Shared by getStringUri and every pattern in the static block, so URIs built by getUri are
     * ones the matcher recognises.
     */
    private static final String AUTHORITY = "com.rallavan.androidtiendaalemana.provider.library";

    private static final String BOOK_TABLE_NAME = "book";
    private static final String CHAPTER_TABLE_NAME = "chapter";
    /**
     * Match code only: getStringUri has no case for it or for BOOK_DOWNLOAD_ID, so passing either
     * to getUri throws IllegalArgumentException.
     */
    private static final int BOOK_CHAPTER_ID = 4;
    private static final int BOOK_DOWNLOAD_ID = 10;
    /**
     * Filled once in the static block at the end of the class; unregistered URIs match
     * UriMatcher.NO_MATCH and reach the default branch of each switch.
     */
    private static final UriMatcher sURIMatcher;
    private static final String DATABASE_NAME = "library.db";
    /**
     * Applied to chapter list queries (BOOK_CHAPTERS, CHAPTERS) only when the caller passes no
     * sort order.
     */
    private static final String DEFAULT_CHAPTER_SORT_ORDER = "position ASC";
    private static final String DOWNLOAD_INFO_TABLE_NAME = "download_info";
    /**
     * Match codes double as the type argument of getUri; each must stay distinct because every
     * switch in the class branches on them.
     */
    public static final int BOOKS = 1;
    public static final int BOOK_ID = 2;
    public static final int BOOK_CHAPTERS = 3;
    public static final int BOOKS_PROGRESS = 11;
    public static final int BOOKS_PROGRESS_ID = 12;
    private static final String BOOKS_BASE_URI = "books";
    /**
     * Format patterns whose %d takes a book id; the result has to line up with the
     * books/#/chapters and books/#/downloads patterns in the matcher.
     */
    private static final String BOOK_CHAPTERS_BASE_URI = "books/%d/chapters";
    private static final String BOOK_DOWNLOADS_BASE_URI = "books/%d/downloads";
    private static final String BOOKS_PROGRESS_BASE_URI = "books/progress";
    public static final int CHAPTERS = 5;
    private static final int CHAPTER_ID = 6;
    private static final String CHAPTERS_BASE_URI = "chapters";
    public static final int DOWNLOADS = 7;
    public static final int DOWNLOAD_ID = 8;
    public static final int BOOK_DOWNLOADS = 9;
    private static final String DOWNLOADS_BASE_URI = "downloads";
    /**
     * Created in onCreate; every operation asks it for the writable database, and the helper hands
     * back the same open instance, so statements issued during applyBatch fall inside its
     * transaction.
     */
    private SQLiteOpenHelper mOpenHelper;

    public LibraryProvider() {
    }

    /**
     * Builds the content URI string for a match code. Types that address a single book, download
     * or progress row, or a book's children, read the id from ids[0]; the rest ignore ids.
     */
    private static String getStringUri(int type, Long... ids) {
        String pathUri;
        switch (type) {
            case LibraryProvider.BOOKS:
                pathUri = LibraryProvider.BOOKS_BASE_URI;
                break;

            case LibraryProvider.BOOK_ID:
                // ids[0] must be present here and in each id case below; calling without one
                // throws ArrayIndexOutOfBoundsException, and a null id is written as the text
                // null.
                pathUri = LibraryProvider.BOOKS_BASE_URI + "/" + ids[0];
                break;

            case LibraryProvider.BOOK_CHAPTERS:
                // Locale.US keeps %d in ASCII digits; under a locale with other digits the path
                // would not match the # wildcard in sURIMatcher.
                pathUri = String.format(Locale.US, LibraryProvider.BOOK_CHAPTERS_BASE_URI, ids[0]);
                break;

            case LibraryProvider.CHAPTERS:
                pathUri = LibraryProvider.CHAPTERS_BASE_URI;
                break;

            case LibraryProvider.BOOK_DOWNLOADS:
                pathUri = String.format(Locale.US, LibraryProvider.BOOK_DOWNLOADS_BASE_URI, ids[0]);
                break;

            case LibraryProvider.DOWNLOADS:
                pathUri = LibraryProvider.DOWNLOADS_BASE_URI;
                break;

            case LibraryProvider.DOWNLOAD_ID:
                pathUri = LibraryProvider.DOWNLOADS_BASE_URI + "/" + ids[0];
                break;

            case BOOKS_PROGRESS:
                pathUri = LibraryProvider.BOOKS_PROGRESS_BASE_URI;
                break;

            case BOOKS_PROGRESS_ID:
                pathUri = LibraryProvider.BOOKS_PROGRESS_BASE_URI + "/" + ids[0];
                break;

            default:
                // Reached for BOOK_CHAPTER_ID, CHAPTER_ID, BOOK_DOWNLOAD_ID and any unknown value.
                throw new IllegalArgumentException("Type cannot be resolved to an uri: " + type);
        }

        return String.format(Locale.US, "content://" + AUTHORITY + "/%s", pathUri);
    }

    /**
     * Parses the string from getStringUri, so the same id rules and exceptions apply.
     */
    public static Uri getUri(int type, Long... id) {
        return Uri.parse(getStringUri(type, id));
    }

    /**
     * Runs all operations of the batch in one database transaction, so a failure partway through
     * undoes the rows already written by earlier operations.
     */
    @Override
    @NonNull
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentProviderResult[] result;
        db.beginTransaction();
        try {
            // The base class calls insert, update or delete for each operation on this thread;
            // those fetch the same database, so their statements join this transaction.
            result = super.applyBatch(operations);
            // Skipped when any operation throws; endTransaction below then rolls back the whole
            // batch before the exception propagates.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Deletes rows from the table the URI names; URIs with ids restrict the caller's selection to
     * those ids. Returns the number of rows SQLite removed.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (sURIMatcher.match(uri)) {
            case BOOKS:
                count = db.delete(BOOK_TABLE_NAME, selection, selectionArgs);
                break;

            case BOOK_ID:
                // For books/15 with selection "isRead = ?" and args {"1"} this runs "_id = ?  AND
                // (isRead = ?)" with {"15", "1"}.
                count = db.delete(
                        BOOK_TABLE_NAME,
                        selectionJoin(
                                new String[]{"_id"},
                                selection),
                        selectionArgsJoin(
                                new String[]{Long.toString(ContentUris.parseId(uri))},
                                selectionArgs));
                break;

            case BOOK_CHAPTERS:
                // The path segments of books/7/chapters are [books, 7, chapters], so get(1) is the
                // book id, passed as text.
                count = db.delete(
                        CHAPTER_TABLE_NAME,
                        selectionJoin(
                                new String[]{"bookId"},
                                selection
                        ),
                        selectionArgsJoin(
                                new String[]{uri.getPathSegments().get(1)},
                                selectionArgs));
                break;

            case BOOK_DOWNLOADS:
                count = db.delete(
                        DOWNLOAD_INFO_TABLE_NAME,
                        selectionJoin(
                                new String[]{"bookId"},
                                selection
                        ),
                        selectionArgsJoin(
                                new String[]{uri.getPathSegments().get(1)},
                                selectionArgs));
                break;

            // For books/7/chapters/3, get(1) gives 7 and parseId reads the last segment, 3, so the
            // clause binds bookId = 7 then _id = 3 in that order.
            case BOOK_CHAPTER_ID:
                count = db.delete(
                        CHAPTER_TABLE_NAME,
                        selectionJoin(
                                new String[]{"bookId", "_id"},
                                selection
                        ),
                        selectionArgsJoin(
                                new String[]{uri.getPathSegments().get(1),
                                        Long.toString(ContentUris.parseId(uri))},
                                selectionArgs));
                break;

            case CHAPTERS:
                // With a null selection this clears every chapter row.
                count = db.delete(CHAPTER_TABLE_NAME, selection, selectionArgs);
                break;

            case CHAPTER_ID:
                count = db.delete(
                        CHAPTER_TABLE_NAME,
                        selectionJoin(
                                new String[]{"_id"},
                                selection
                        ),
                        selectionArgsJoin(
                                new String[]{Long.toString(ContentUris.parseId(uri))},
                                selectionArgs));
                break;

            default:
                throw new UnsupportedOperationException(
                        "Uri does not support query operation " + uri);
        }
        // The notification goes out even when no row was deleted.
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Puts the id values taken from the path first and the caller's arguments after, matching the
     * order in which selectionJoin emits placeholders: path columns before the caller's selection.
     */
    private String[] selectionArgsJoin(String[] args, String[] extra) {
        // With no caller arguments the path values come back as they are, without a copy.
        if (extra == null) {
            return args;
        }
        String[] newArgs = new String[args.length + extra.length];
        System.arraycopy(args, 0, newArgs, 0, args.length);
        System.arraycopy(extra, 0, newArgs, args.length, extra.length);
        return newArgs;
    }

    /**
     * Gives the equality clause alone, e.g. {"bookId", "_id"} becomes "bookId = ?  AND _id = ? ".
     */
    public String columnsAndSelection(String columns[]) {
        return selectionJoin(columns, null);
    }

    /**
     * Builds a WHERE clause with one "= ?" placeholder per column, joined by AND, then appends the
     * caller's selection. columns must hold at least one name because columns[0] is read
     * unconditionally; an empty array throws ArrayIndexOutOfBoundsException.
     */
    private String selectionJoin(String[] columns, String selection) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(columns[0]);
        whereClause.append(" = ? ");
        for (int i = 1; i < columns.length; i++) {
            whereClause.append(" AND ");
            whereClause.append(columns[i]);
            whereClause.append(" = ? ");
        }
        // Null or empty selection: only the id equality is returned.
        if (TextUtils.isEmpty(selection)) {
            return whereClause.toString();
        }
        // The caller's clause is wrapped in parentheses so an OR inside it cannot escape the id
        // filter: "a = 1 OR b = 2" becomes "_id = ?  AND (a = 1 OR b = 2)".
        whereClause.append(" AND (");
        whereClause.append(selection);
        whereClause.append(')');
        return whereClause.toString();
    }

    /**
     * Maps each match code to a MIME type, dir for collection URIs and item for single-row URIs.
     * BOOKS_PROGRESS and BOOKS_PROGRESS_ID have no case here and throw, as do unknown URIs.
     */
    @Override
    public String getType(@NonNull Uri uri) {

        switch (sURIMatcher.match(uri)) {
            case BOOKS:
                return "vnd.android.cursor.dir/vnd.com.rallavan.provider.book";

            case BOOK_ID:
                return "vnd.android.cursor.item/vnd.com.rallavan.provider.book";

            case BOOK_CHAPTERS:
            case CHAPTERS:
                return "vnd.android.cursor.dir/vnd.com.rallavan.provider.chapter";

            case BOOK_CHAPTER_ID:
            case CHAPTER_ID:
                return "vnd.android.cursor.item/vnd.com.rallavan.provider.chapter";

            case DOWNLOADS:
            case BOOK_DOWNLOADS:
                return "vnd.android.cursor.dir/vnd.com.rallavan.provider.download";

            case DOWNLOAD_ID:
            case BOOK_DOWNLOAD_ID:
                return "vnd.android.cursor.item/vnd.com.rallavan.provider.download";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row and returns its URI, formed by appending the new row id to the collection
     * URI.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String table;

        // Only the three plain collection URIs accept inserts; nested ones such as
        // books/7/chapters do not, so the caller must put bookId into values itself.
        switch (sURIMatcher.match(uri)) {
            case BOOKS:
                table = BOOK_TABLE_NAME;
                break;

            case CHAPTERS:
                table = CHAPTER_TABLE_NAME;
                break;

            case DOWNLOADS:
                table = DOWNLOAD_INFO_TABLE_NAME;
                break;

            default:
                throw new UnsupportedOperationException(
                        "Uri does not support insert operation " + uri);
        }

        // SQLiteDatabase.insert returns -1 when the row could not be written, for example a book
        // whose repositoryId already exists under the unique index; that case ends in the
        // SQLException below.
        long rowId = db.insert(table, null, values);
        if (rowId > 0) {
            // An insert into books that gets id 15 returns the books URI with /15 appended.
            Uri rowUri = ContentUris.withAppendedId(uri, rowId);
            Context context = getContext();
            if (context != null) {
                // Observers hear about the collection URI, not the new row's URI, which is the URI
                // list queries register on their cursors.
                context.getContentResolver().notifyChange(uri, null);
            }
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Only builds the helper; the database file is opened or created on the first
     * getWritableDatabase call. Returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns a cursor over the table the URI names, narrowed by any ids in the path, and
     * registers the URI on it for change notifications.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor c = null;
        switch (sURIMatcher.match(uri)) {
            case BOOKS:
            // books/progress reads the same book table as books, with the caller's selection and
            // order passed through unchanged.
            case BOOKS_PROGRESS:
                c = db.query(
                        BOOK_TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case BOOK_ID:
                c = db.query(
                        BOOK_TABLE_NAME,
                        projection,
                        selectionJoin(
                                new String[]{"_id"},
                                selection),
                        selectionArgsJoin(
                                new String[]{Long.toString(ContentUris.parseId(uri))},
                                selectionArgs
                        ),
                        null,
                        null,
                        sortOrder);
                // Logs only the id part of the clause, not the caller's selection.
                if (Constants.DO_LOGGING) {
                    Log.v(LOG_TAG, "Query on table " + BOOK_TABLE_NAME +
                            " with where clause " + "_id" + "=" +
                            Long.toString(ContentUris.parseId(uri)));
                }
                break;

            case BOOK_CHAPTER_ID:
                c = db.query(
                        CHAPTER_TABLE_NAME,
                        projection,
                        selectionJoin(
                                new String[]{"bookId", "_id"},
                                selection),
                        selectionArgsJoin(
                                new String[]{uri.getPathSegments().get(1),
                                        Long.toString(ContentUris.parseId(uri))},
                                selectionArgs),
                        null,
                        null,
                        sortOrder);
                break;

            case BOOK_CHAPTERS:
                // Chapters come back ordered by position unless the caller asks for another order.
                c = db.query(
                        CHAPTER_TABLE_NAME,
                        projection,
                        selectionJoin(
                                new String[]{"bookId"},
                                selection),
                        selectionArgsJoin(
                                new String[]{uri.getPathSegments().get(1)},
                                selectionArgs),
                        null,
                        null,
                        TextUtils.isEmpty(sortOrder) ? DEFAULT_CHAPTER_SORT_ORDER : sortOrder);
                break;

            case CHAPTERS:
                c = db.query(
                        CHAPTER_TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        TextUtils.isEmpty(sortOrder) ? DEFAULT_CHAPTER_SORT_ORDER : sortOrder);
                break;

            case CHAPTER_ID:
                c = db.query(
                        CHAPTER_TABLE_NAME,
                        projection,
                        selectionJoin(
                                new String[]{"_id"},
                                selection),
                        selectionArgsJoin(
                                new String[]{Long.toString(ContentUris.parseId(uri))},
                                selectionArgs),
                        null,
                        null,
                        sortOrder);
                break;

            case DOWNLOAD_ID:
                c = db.query(
                        DOWNLOAD_INFO_TABLE_NAME,
                        projection,
                        selectionJoin(
                                new String[]{"_id"},
                                selection),
                        selectionArgsJoin(
                                new String[]{Long.toString(ContentUris.parseId(uri))},
                                selectionArgs),
                        null,
                        null,
                        sortOrder);
                break;

            case BOOK_DOWNLOADS:
                // SQLite column names are case-insensitive, so BOOKID here is the same column as
                // bookId in delete.
                c = db.query(
                        DOWNLOAD_INFO_TABLE_NAME,
                        projection,
                        selectionJoin(
                                new String[]{"BOOKID"},
                                selection),
                        selectionArgsJoin(
                                new String[]{uri.getPathSegments().get(1)},
                                selectionArgs),
                        null,
                        null,
                        sortOrder);
                break;

            // DOWNLOADS, BOOK_DOWNLOAD_ID and BOOKS_PROGRESS_ID have no query case and land here
            // as well.
            default:
                throw new UnsupportedOperationException(
                        "Uri does not support query operation " + uri);
        }

        Context context = getContext();
        // The notification URI makes the cursor reload when insert, update or delete notify the
        // same URI.
        if (context != null && c != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Updates the single row named by the URI's id, further narrowed by the caller's selection,
     * and returns the number of rows changed; collection URIs are rejected.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sURIMatcher.match(uri)) {
            case BOOK_ID:
                count = db.update(
                        BOOK_TABLE_NAME,
                        values,
                        selectionJoin(
                                new String[]{"_id"},
                                selection),
                        selectionArgsJoin(
                                new String[]{Long.toString(ContentUris.parseId(uri))},
                                selectionArgs
                        )
                );
                break;

            // Same book row and clause as BOOK_ID; only the URI handed to notifyChange differs, so
            // observers of the progress URI hear the change.
            case BOOKS_PROGRESS_ID:
                count = db.update(
                        BOOK_TABLE_NAME,
                        values,
                        selectionJoin(
                                new String[]{"_id"},
                                selection),
                        selectionArgsJoin(
                                new String[]{Long.toString(ContentUris.parseId(uri))},
                                selectionArgs
                        )
                );
                break;

            case DOWNLOAD_ID:
                count = db.update(
                        DOWNLOAD_INFO_TABLE_NAME,
                        values,
                        selectionJoin(
                                new String[]{"_id"},
                                selection),
                        selectionArgsJoin(
                                new String[]{Long.toString(ContentUris.parseId(uri))},
                                selectionArgs));
                break;


            default:
                throw new UnsupportedOperationException(
                        "Uri does not support query operation " + uri);
        }
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Owns the schema: onConfigure runs on every open, onCreate on a new file, and onUpgrade when
     * the stored version is lower than Constants.DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, Constants.DATABASE_VERSION);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            // Off by default in SQLite; without it the ON DELETE CASCADE clauses below do nothing.
            db.setForeignKeyConstraintsEnabled(true);
        }

        /**
         * Creates all three tables at the current version, including every column onUpgrade adds,
         * so a fresh install runs no migration steps.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLite derives column affinity from the declared type name, so LONG and SHORT
            // columns get NUMERIC affinity and FLOAT gets REAL; whole numbers still store as
            // integers.
            db.execSQL(
                    "CREATE TABLE " + BOOK_TABLE_NAME + " (" +
                            "_id INTEGER PRIMARY KEY, " +
                            "title TEXT, " +
                            "author INTEGER, " +
                            "description TEXT, " +
                            "repositoryId TEXT, " +
                            "iconUrl TEXT, " +
                            "isAudio SHORT, " +
                            "isFree SHORT, " +
                            "isNewIcon SHORT, " +
                            "isPromoIcon SHORT, " +
                            "textType TEXT, " +
                            "language TEXT, " +
                            "price TEXT, " +
                            "isRead SHORT, " +
                            "totalBytes LONG, " +
                            "currentBytes LONG, " +
                            "timeRemaining LONG, " +
                            "currentSpeed FLOAT, " +
                            "status INTEGER, " +
                            "collection TEXT, " +
                            "modifyDate LONG, " +
                            "position LONG, " +
                            "syncSource TEXT, " +
                            "signature TEXT " +
                            ");"
            );
            // Each repositoryId may appear in at most one book row, and a second insert with the
            // same value fails; NULLs are exempt because SQLite treats them as distinct.
            db.execSQL("CREATE UNIQUE INDEX repositoryUIndex ON "
                    + BOOK_TABLE_NAME + "(repositoryId);");
            // Supports selections on book status.
            db.execSQL("CREATE INDEX statusIndex ON "
                    + BOOK_TABLE_NAME + "(status);");

            // Each chapter points at its book, and deleting the book removes its chapters; the
            // cascade relies on the foreign keys enabled in onConfigure.
            db.execSQL(
                    "CREATE TABLE " + CHAPTER_TABLE_NAME + " (" +
                            "_id INTEGER PRIMARY KEY, " +
                            "iconUrl TEXT, " +
                            "chapterId TEXT, " +
                            "position INTEGER, " +
                            "title TEXT, " +
                            "subtitle TEXT, " +
                            "author TEXT, " +
                            "summary TEXT, " +
                            "isAudio SHORT, " +
                            "isText SHORT, " +
                            "isPdf SHORT, " +
                            "isAlwaysRead SHORT, " +
                            "duration INTEGER, " +
                            "pages INTEGER, " +
                            "bookId LONG REFERENCES " + BOOK_TABLE_NAME + " ON DELETE CASCADE" +
                            ");"
            );
            // Index on the foreign key, serving the bookId lookups in query and delete and the
            // cascade deletes.
            db.execSQL("CREATE INDEX fkCBookIndex ON "
                    + CHAPTER_TABLE_NAME + "(bookId);");

            // Download rows reference both a chapter and a book, so deleting either one cascades
            // to them.
            db.execSQL(
                    "CREATE TABLE " + DOWNLOAD_INFO_TABLE_NAME + " (" +
                            "_id INTEGER PRIMARY KEY, " +
                            "FILE TEXT, " +
                            "URI TEXT, " +
                            "ETAG STRING, " +
                            "REDIRECTCOUNT INTEGER, " +
                            "RETRYAFTER INTEGER, " +
                            "FAILCOUNT INTEGER, " +
                            "CONTROL INTEGER, " +
                            "STATUS INTEGER, " +
                            "LASTMOD LONG, " +
                            "CURRENTBYTES LONG, " +
                            "TOTALBYTES LONG, " +
                            "FILETYPE INTEGER, " +
                            "CHAPTERID LONG REFERENCES " + CHAPTER_TABLE_NAME + " ON DELETE CASCADE, " +
                            "BOOKID LONG REFERENCES " + BOOK_TABLE_NAME + " ON DELETE CASCADE" +
                            ");");
            db.execSQL("CREATE INDEX fkDBookIndex ON "
                    + DOWNLOAD_INFO_TABLE_NAME + "(BOOKID);");
            db.execSQL("CREATE INDEX fkDChapterIndex ON "
                    + DOWNLOAD_INFO_TABLE_NAME + "(CHAPTERID);");
        }

        /**
         * The steps are cumulative: each block runs when the old version is below its threshold,
         * so upgrading from 5 applies the changes for 6, 7 and 8 in that order. Existing rows are
         * kept.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Constants.DO_LOGGING) {
                Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
            }

            // Adds isRead and marks every existing book as read.
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD isRead SHORT;");
                db.execSQL("UPDATE " + BOOK_TABLE_NAME + " SET isRead = 1;");
            }

            // Adds the page count and sets it to 0 for existing chapters.
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE " + CHAPTER_TABLE_NAME +
                        " ADD pages INTEGER;");
                db.execSQL("UPDATE " + CHAPTER_TABLE_NAME +
                        " SET pages = 0;");
            }

            // Adds the sync fields; existing books get position 0 and modifyDate 0, while the
            // other new columns stay NULL.
            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD collection TEXT;");
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD modifyDate LONG;");
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD position LONG;");
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD syncSource TEXT;");
                db.execSQL("ALTER TABLE " + BOOK_TABLE_NAME + " ADD signature TEXT;");
                db.execSQL("UPDATE " + BOOK_TABLE_NAME + " SET position = 0;");
                db.execSQL("UPDATE " + BOOK_TABLE_NAME + " SET modifyDate = 0;");
                // Indexes for syncSource and collection lookups.
                db.execSQL("CREATE INDEX syncSourceIndex ON "
                        + BOOK_TABLE_NAME + "(syncSource);");
                db.execSQL("CREATE INDEX collectionIndex ON "
                        + BOOK_TABLE_NAME + "(collection);");
            }
        }
    }

    static {
        // The root code NO_MATCH (-1) is what match returns for any URI not registered below.
        sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI, BOOKS);
        // # matches digits only, so books/progress never matches books/# and is registered
        // separately further down.
        sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI + "/#", BOOK_ID);
        sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI + "/#/"
                + CHAPTERS_BASE_URI, BOOK_CHAPTERS);
        sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI + "/#/"
                + CHAPTERS_BASE_URI + "/#", BOOK_CHAPTER_ID);
        sURIMatcher.addURI(AUTHORITY, CHAPTERS_BASE_URI, CHAPTERS);
        sURIMatcher.addURI(AUTHORITY, CHAPTERS_BASE_URI + "/#", CHAPTER_ID);
        sURIMatcher.addURI(AUTHORITY, DOWNLOADS_BASE_URI, DOWNLOADS);
        sURIMatcher.addURI(AUTHORITY, DOWNLOADS_BASE_URI + "/#", DOWNLOAD_ID);
        sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI + "/#/" +
                DOWNLOADS_BASE_URI, BOOK_DOWNLOADS);
        sURIMatcher.addURI(AUTHORITY, BOOKS_BASE_URI + "/#/" +
                        DOWNLOADS_BASE_URI + "/#",
                BOOK_DOWNLOAD_ID);
        sURIMatcher.addURI(AUTHORITY, BOOKS_PROGRESS_BASE_URI, BOOKS_PROGRESS);
        sURIMatcher.addURI(AUTHORITY, BOOKS_PROGRESS_BASE_URI + "/#", BOOKS_PROGRESS_ID);
    }
}
