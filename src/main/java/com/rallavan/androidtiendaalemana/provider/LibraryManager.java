/*
 * Keeps the library's books, chapters and downloads in the library content provider and does the
 * network work needed to queue a book for download. A book is first stored with
 * insertBookWithStatus, which gives it the internal id that prepareBookDownload needs as a foreign
 * key. prepareBookDownload fetches the chapter list as JSON, sizes each chapter file with a HEAD
 * request, and writes the chapter and download rows in one batch. The update methods change single
 * columns and, for books, notify the books/progress URI. deleteBook removes local files, then the
 * download and chapter rows, and either deletes the book row or resets it to NOT_INSTALLED.
 */
package com.rallavan.androidtiendaalemana.provider;

import static com.rallavan.util.Constants.DO_LOGGING;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.rallavan.androidtiendaalemana.service.DownloadProgressInfo;
import com.rallavan.androidtiendaalemana.utils.StoreUrl;
import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;
import com.rallavan.util.LocalBook;
import com.rallavan.util.download.service.Helpers;
import com.rallavan.util.download.service.impl.DownloadInfo;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class LibraryManager {

	private static final String TAG = LibraryManager.class.getName();

	private LibraryManager() {
		super();
	}

	/**
	 * Sets the status on the passed object before building its content values, so the new row
	 * stores it, then re-reads that row so the returned book carries fields the provider fills in,
	 * such as the internal id; if the query gives no cursor, the passed object is returned without
	 * reloading.
	 */
	public static StoreBook insertBookWithStatus(Context context, StoreBook storeBook, StoreBook.Status status) throws IOException {
		storeBook.setStatus(status);
		Uri storeBookUri = context.getContentResolver().insert(LibraryProvider.getUri(LibraryProvider.BOOKS, 0L), storeBook.getContentValues());
		// A null URI means the provider did not insert the row, which is reported as an
		// IOException.
		if (storeBookUri == null) {
			throw new IOException("Failed inserting book");
		}
		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(storeBookUri, null, null, null, null);

			if (cursor == null) {
				return storeBook;
			} else {
				cursor.moveToFirst();
				return StoreBook.fromCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Fetches the chapter list and stores the chapters and their pending
	 * audio/text downloads for the given book.
	 */
	public static boolean prepareBookDownload(Context context, StoreBook storeBook) {
		// Starts true, and only a Throwable inside the try turns it false, so callers get a flag
		// rather than an exception.
		boolean result = true;

		// Thrown before the try, so it reaches the caller instead of becoming false; the id is
		// needed as bookId on every chapter and download row.
		if (storeBook.getInternalId() == null) {
			throw new IllegalStateException("Store book not from database");
		}
		IgnitedHttp http = null;
		try {
			// One client serves the chapter request and every HEAD request, and the finally block
			// releases it.
			http = new IgnitedHttp(context, true);

			List<Chapter> chapters = getChapters(context, http, storeBook);
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			if (DO_LOGGING) {
				Log.d(TAG, "adding storeBook " + storeBook);
			}

			int idx = 0;
			Long bookId = storeBook.getInternalId();
			// With two chapters where the first has audio and text, the operations are 0 chapter,
			// 1 audio, 2 text, 3 chapter, so the second chapter's downloads reference index 3.
			for (Chapter chapter : chapters) {
				if (DO_LOGGING) {
					Log.d(TAG, "adding chapter " + chapter);
				}

				ContentValues chapterValues = chapter.getContentValues();
				chapterValues.put("bookId", bookId);

				// The chapter's downloads back-reference the result of this insert operation.
				idx = operations.size();
				operations.add(ContentProviderOperation.newInsert(LibraryProvider.getUri(LibraryProvider.CHAPTERS, 0L)).withValues(chapterValues).build());

				// Audio and text are checked separately: a chapter with both gets two download
				// rows, and one with neither still gets its chapter row.
				if (chapter.isAudio()) {
					if (DO_LOGGING) {
						Log.d(TAG, "adding download audio for " + chapter);
					}
					insertDownload(context, operations, bookId, idx, StoreUrl.getChapterAudioUri(context, chapter.getChapterId(), storeBook), LocalBook.getInstance(context).getBookAudioFileForAppStoreId(storeBook.getRepositoryId(), chapter.getChapterId()), DownloadInfo.FileType.audio, http);
				}
				if (chapter.isText()) {
					if (DO_LOGGING) {
						Log.d(TAG, "adding download text for " + chapter);
					}
					// The text URL is built from the chapter position, while the audio URL and
					// both local files use the chapter id.
					insertDownload(context, operations, bookId, idx, StoreUrl.getChapterTextUri(context, chapter.getPosition(), storeBook), LocalBook.getInstance(context).getBookTextFileForAppStoreId(storeBook.getRepositoryId(), chapter.getChapterId()), DownloadInfo.FileType.text, http);
				}
			}

			// Nothing is written until the chapter request and all HEAD requests have succeeded,
			// so a network or JSON failure leaves no chapter or download rows behind.
			ContentProviderResult[] insertResult = context.getContentResolver().applyBatch("com.rallavan.androidtiendaalemana.provider.library", operations);

			if (DO_LOGGING) {
				Log.d(TAG, "add book with chapter returned num results: " + insertResult.length);
			}
		} catch (Throwable fault) {
			result = false;
			if (DO_LOGGING) {
				Log.e(TAG, "Error preparing book", fault);
			}
		} finally {
			if (http != null) {
				http.release();
			}
		}

		return result;
	}

	/**
	 * Queues one download row for the file, sized by a HEAD request. idx is the index in operations
	 * of the chapter's insert, whose new row id becomes CHAPTERID.
	 */
	private static int insertDownload(Context context, ArrayList<ContentProviderOperation> operations, Long bookId, int idx, String uri, File file, DownloadInfo.FileType fileType, IgnitedHttp http) throws IOException {
		// A failed HEAD request or missing header throws IOException, which aborts the whole
		// preparation in prepareBookDownload.
		long contentrangeSize = contentrangeSize(http, uri);

		DownloadInfo downloadInfo = new DownloadInfo(file, fileType, uri, contentrangeSize);

		ContentValues downloadInfoValues = downloadInfo.getContentValues();
		downloadInfoValues.put("BOOKID", bookId);

		// CHAPTERID is filled from the result of the operation at idx, which is the new chapter
		// row's id.
		operations.add(ContentProviderOperation.newInsert(LibraryProvider.getUri(LibraryProvider.DOWNLOADS, 0L)).withValues(downloadInfoValues).withValueBackReference("CHAPTERID", idx).build());

		return ++idx;
	}

	public static int updateDownload(ContentResolver contentResolver, DownloadInfo downloadInfo) {
		// Writes every value of the download to the row with its internal id and returns the
		// number of rows changed, zero if no such row exists.
		return contentResolver.update(LibraryProvider.getUri(LibraryProvider.DOWNLOAD_ID, downloadInfo.getInternalId()), downloadInfo.getContentValues(), null, null);
	}

	public static void updateBookStatus(final ContentResolver contentResolver, StoreBook storeBook, StoreBook.Status status) {
		ContentValues values = new ContentValues();
		// Status is stored as the enum ordinal, so reordering the Status constants changes what
		// stored rows mean.
		values.put("status", status.ordinal());
		int numUpdated = contentResolver.update(LibraryProvider.getUri(LibraryProvider.BOOK_ID, storeBook.getInternalId()), values, null, null);
		// The in-memory book changes only if a row was updated, which keeps it in step with the
		// database.
		if (numUpdated > 0) {
			storeBook.setStatus(status);
		}

		contentResolver.notifyChange(Uri.parse("content://com.rallavan.androidtiendaalemana.provider.rest/?url=%s"), null);
		// The library grid watches books/progress, which the update of books/<id> does not reach.
		contentResolver.notifyChange(LibraryProvider.getUri(LibraryProvider.BOOKS_PROGRESS, 0L), null);
	}

	public static void updateBookIsRead(final ContentResolver contentResolver, StoreBook storeBook, boolean isRead) {
		ContentValues values = new ContentValues();
		// The flag is stored as a short 1 or 0.
		values.put("isRead", isRead ? (short) 1 : (short) 0);
		int numUpdated = contentResolver.update(LibraryProvider.getUri(LibraryProvider.BOOK_ID, storeBook.getInternalId()), values, null, null);
		if (numUpdated > 0) {
			storeBook.setIsRead(isRead);
		}
		// The change is signalled even when no row was updated.
		contentResolver.notifyChange(LibraryProvider.getUri(LibraryProvider.BOOKS_PROGRESS, 0L), null);
	}

	public static void updateDownloadCurrentBytes(ContentResolver contentResolver, DownloadInfo downloadInfo) {
		ContentValues values = new ContentValues();
		// Only the CURRENTBYTES column is written, leaving the rest of the row as it is, unlike
		// updateDownload.
		values.put("CURRENTBYTES", downloadInfo.mCurrentBytes);
		contentResolver.update(LibraryProvider.getUri(LibraryProvider.DOWNLOAD_ID, downloadInfo.getInternalId()), values, null, null);
	}

	public static String getStoreBookStatusForRepositoryIdAsString(ContentResolver contentResolver, String repositoryId) {
		Cursor cursor = null;
		try {
			// Only the status column is read, and if several rows share the repositoryId the first
			// one wins.
			cursor = contentResolver.query(LibraryProvider.getUri(LibraryProvider.BOOKS, 0L), new String[] { "status" }, "repositoryId = ?", new String[] { repositoryId }, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Contract with caller: always return String of Status value
				return cursor.getString(0);
			}
			// With no cursor or no matching row, the UNKNOWN ordinal is returned as text, keeping
			// the String contract.
			return Integer.toString(StoreBook.Status.UNKNOWN.ordinal());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	public static StoreBook getStoreBookFromRepositoryId(ContentResolver contentResolver, String repositioryId) {
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(LibraryProvider.getUri(LibraryProvider.BOOKS, 0L), null, "repositoryId = ?", new String[] { repositioryId }, null);
			// Returns null when no book has that repositoryId.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			return StoreBook.fromCursor(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static List<StoreBook> getStoreBooks(ContentResolver contentResolver) {
		Cursor cursor = null;
		try {
			// The caller gets an empty list, not null, when the cursor is null or has no rows.
			List<StoreBook> results = new LinkedList<StoreBook>();

			cursor = contentResolver.query(LibraryProvider.getUri(LibraryProvider.BOOKS, 0L), null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					results.add(StoreBook.fromCursor(cursor));
				}
			}

			return results;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static void deleteBooksWithSyncSource(Context context, String syncSource) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(LibraryProvider.getUri(LibraryProvider.BOOKS, 0L), null, "syncSource = ?", new String[] { syncSource }, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					// Each book has its own try, so one failed deletion does not stop the rest;
					// books are deleted outright rather than marked not installed.
					try {
						deleteBook(context, StoreBook.fromCursor(cursor), false);
					} catch (Exception fault) {
						if (DO_LOGGING) {
							Log.e(TAG, "Could not delete book", fault);
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static long contentrangeSize(IgnitedHttp http, String uri) throws IOException {
		if (DO_LOGGING) {
			Log.v(TAG, "Head request for content range" + uri);
		}

		// The HEAD request must answer 200 and is retried up to three times.
		IgnitedHttpResponse headResponse = http.head(uri, null).expecting(HttpURLConnection.HTTP_OK).retries(3).send();
		Object contentRange = headResponse.getHeader(IgnitedHttpResponse.ResponseHeader.contentRange, null);
		if (contentRange == null) {
			throw new IOException("Audio head request did not include Content-Range header");
		} else {
			String contentRangeStr = (String) contentRange;
			// For a header such as bytes 0-0/12345 the text after the last slash, 12345, is
			// parsed; with no slash the whole string is parsed, and a non-numeric total throws
			// NumberFormatException, which prepareBookDownload also turns into false.
			int lastIdx = contentRangeStr.lastIndexOf('/');
			return Long.parseLong(contentRangeStr.substring(lastIdx + 1));
		}
	}

	private static List<Chapter> getChapters(Context context, IgnitedHttp http, StoreBook storeBook) throws JSONException, IOException {
		if (DO_LOGGING) {
			Log.v(TAG, "Chapters request for " + storeBook);
		}
		// Requests store/chapters/<repositoryId>.json, resolved against the store base URL, and
		// expects a 200 reply with up to three retries.
		IgnitedHttpResponse response = http.get(StoreUrl.storeUrlFromRelativeUrlString(String.format(Locale.US, "store/chapters/%s.json", storeBook.getRepositoryId()), context), null, true, true, false).expecting(HttpURLConnection.HTTP_OK).retries(3).send();

		// The body must have a chapters object holding a StoreBookChapter array; a missing key
		// throws JSONException.
		JSONObject chaptersObj = new JSONObject(response.getResponseBodyAsString()).getJSONObject("chapters");

		JSONArray chapters = chaptersObj.getJSONArray("StoreBookChapter");

		// Chapters keep the order of the JSON array, which is the order their rows are inserted.
		List<Chapter> chapterList = new ArrayList<Chapter>(chapters.length());
		for (int idx = 0; idx < chapters.length(); idx++) {
			chapterList.add(Chapter.createFromJSON(chapters.getJSONObject(idx)));
		}

		return chapterList;
	}

	public static void deleteBook(Context context, StoreBook storeBook, boolean markNotInstalled) throws Exception {
		Cursor downloadsCursor = null;
		try {
			// Lists the download rows for this book's internal id, so its files can be found
			// before the rows are removed.
			downloadsCursor = context.getContentResolver().query(LibraryProvider.getUri(LibraryProvider.BOOK_DOWNLOADS, storeBook.getInternalId()), null, null, null, null);
			if (downloadsCursor != null && downloadsCursor.moveToFirst()) {
				while (!downloadsCursor.isAfterLast()) {
					DownloadInfo downloadInfo = DownloadInfo.fromCursor(downloadsCursor);
					File file = downloadInfo.getFile();
					// When a file cannot be deleted now, deleteOnExit schedules its removal when
					// the process exits.
					if (file.exists()) {
						if (!file.delete()) {
							file.deleteOnExit();
						}
					}
					// The partial-download temp file derived from the target file is removed as
					// well.
					File tempFile = Helpers.generateTempSaveFileName(file);
					if (tempFile.exists()) {
						if (!tempFile.delete()) {
							tempFile.deleteOnExit();
						}
					}
					downloadsCursor.moveToNext();
				}

				// The book folder is only attempted when at least one download row exists;
				// File.delete fails on a non-empty folder, which falls back to deleteOnExit.
				File bookFolder = LocalBook.getInstance(context).bookFilesFolder(storeBook.getRepositoryId());
				if (!bookFolder.delete()) {
					if (DO_LOGGING) {
						Log.e(TAG, "Colud not delete book folder, will try on exit.");
					}
					bookFolder.deleteOnExit();
				}
			}
		} finally {
			if (downloadsCursor != null) {
				downloadsCursor.close();
			}
		}

		// Rows are removed only after the file loop: downloads first, then chapters, then the book
		// row.
		ArrayList<ContentProviderOperation> delOps = new ArrayList<ContentProviderOperation>();

		// delete downloads
		delOps.add(ContentProviderOperation.newDelete(LibraryProvider.getUri(LibraryProvider.BOOK_DOWNLOADS, storeBook.getInternalId())).build());

		// delete chapters
		delOps.add(ContentProviderOperation.newDelete(LibraryProvider.getUri(LibraryProvider.BOOK_CHAPTERS, storeBook.getInternalId())).build());

		// don't delete book only set NOT_INSTALLED
		if (markNotInstalled) {
			// Progress values built from zeros and the NOT_INSTALLED status keep the book row
			// listed with no progress.
			ContentValues values = new DownloadProgressInfo(0L, 0L, 0L, 0.0f).getContentValues();
			values.put("status", StoreBook.Status.NOT_INSTALLED.ordinal());

			delOps.add(ContentProviderOperation.newUpdate(LibraryProvider.getUri(LibraryProvider.BOOK_ID, storeBook.getInternalId())).withValues(values).build());
		} else {
			delOps.add(ContentProviderOperation.newDelete(LibraryProvider.getUri(LibraryProvider.BOOK_ID, storeBook.getInternalId())).build());
		}

		context.getContentResolver().applyBatch("com.rallavan.androidtiendaalemana.provider.library", delOps);

		// The in-memory status is set only after the batch returns; a failing batch throws out of
		// this method.
		if (markNotInstalled) {
			storeBook.setStatus(StoreBook.Status.NOT_INSTALLED);
		}

		context.getContentResolver().notifyChange(Uri.parse("content://com.rallavan.androidtiendaalemana.provider.rest/?url=%s"), null);
		// The library grid watches books/progress, which the batch on books/<id> does not reach.
		context.getContentResolver().notifyChange(LibraryProvider.getUri(LibraryProvider.BOOKS_PROGRESS, 0L), null);
	}
}
