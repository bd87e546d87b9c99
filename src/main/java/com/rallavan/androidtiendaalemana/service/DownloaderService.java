/*
 * Runs download requests in order on one worker thread: onStartCommand posts each intent with its
 * start id, and the worker re-reads each book's row before downloadBook prepares metadata, sums
 * sizes, fetches every incomplete file with retries and reports progress through the book's
 * DownloadNotification. The main and worker threads share mNotifications (guarded by its own
 * monitor), the synchronized mAborted set and the volatile mCurrentBook and mDestroyed flags.
 * Aborts are polled during fetching rather than interrupting the thread.
 */
package com.rallavan.androidtiendaalemana.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.rallavan.androidtiendaalemana.provider.LibraryManager;
import com.rallavan.androidtiendaalemana.provider.LibraryProvider;
import com.rallavan.androidtiendaalemana.view.DownloadNotification;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.service.Helpers;
import com.rallavan.util.download.service.impl.DownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads the chapters of library books, one book at a time, on a worker thread. Each start
 * intent either names a book (extra "book") or asks for every waiting book. A book waiting in
 * METADATA_DOWNLOAD_REQUIRED first gets its chapter and download rows, then DOWNLOAD_REQUIRED
 * fetches every file of its download rows; it ends in NO_DOWNLOAD_REQUIRED, or NOT_INSTALLED
 * (rows and files removed) when it fails, so the user can start it again.
 */
public class DownloaderService extends Service implements IDownloaderService {

    private static final String TAG = DownloaderService.class.getName();

    static final String EXTRA_BOOK = "book";

    /** Google's downloader status for a completed file, kept in the download row. */
    private static final int STATUS_SUCCESS = 200;
    /**
     * Each incomplete file gets up to three tries; only plain I/O faults are retried, while HTTP
     * status and storage faults stop at once.
     */
    private static final int ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 2000;
    /**
     * Minimum gap between progress reports, which also limits how often the current byte count is
     * written to the download row.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000;
    private static final int TIMEOUT_MS = 30000;

    /** True from a start request until the service is destroyed; read by the client stub. */
    static volatile boolean sRunning;

    /**
     * One notification per queued or running book, keyed by repository id; presence here is what
     * lets requestAbortDownload mark a book.
     */
    private final Map<String, DownloadNotification> mNotifications = new HashMap<String, DownloadNotification>();
    /**
     * Repository ids the user asked to stop; written from the caller's thread and read and cleared
     * by the worker, hence the synchronized set.
     */
    private final Set<String> mAborted = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Repository id of the book the worker is downloading now, or null; onStartCommand reads it so
     * a running book is not shown as queued again.
     */
    private volatile String mCurrentBook;
    /**
     * Set in onDestroy and polled by the worker, so a running transfer stops at its next abort
     * check.
     */
    private volatile boolean mDestroyed;

    private Looper mWorkerLooper;
    private Handler mWorkerHandler;
    private Messenger mMessenger;

    // progress of the book being downloaded (worker thread only)
    private long mTotalBytes;
    /**
     * Bytes counted as done for the whole book, including complete files and partial temp files
     * from earlier runs.
     */
    private long mDoneBytes;
    /**
     * Done bytes when this run began; speed is measured only over bytes fetched since then, so
     * resumed data does not inflate it.
     */
    private long mSessionStartBytes;
    private long mSessionStartTime;
    private long mLastProgressTime;

    /**
     * A book waits in either of the two statuses that still need work: metadata preparation or
     * file download.
     */
    static boolean isWaiting(StoreBook book) {
        return book.getStatus() == StoreBook.Status.METADATA_DOWNLOAD_REQUIRED
                || book.getStatus() == StoreBook.Status.DOWNLOAD_REQUIRED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;
        // A single worker thread, so requests, and the books within them, are handled strictly one
        // after another.
        HandlerThread thread = new HandlerThread("DownloaderService");
        thread.start();
        mWorkerLooper = thread.getLooper();
        mWorkerHandler = new Handler(mWorkerLooper) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    handleIntent((Intent) msg.obj);
                } finally {
                    // stopSelf with the message's start id stops the service only if no later
                    // start request has arrived, and runs even when handleIntent throws.
                    stopSelf(msg.arg1);
                }
            }
        };
        mMessenger = DownloaderServiceMarshaller.CreateStub(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The book is parsed again on the worker; here it only lifts an earlier abort and shows
        // the book as queued.
        StoreBook book = intent == null ? null : (StoreBook) intent.getParcelableExtra(EXTRA_BOOK);
        if (book != null) {
            // A new request for the book undoes an earlier abort.
            mAborted.remove(book.getRepositoryId());
            if (!book.getRepositoryId().equals(mCurrentBook)) {
                getNotification(book).onDownloadStateChanged(IDownloaderClient.STATE_QUEUED, book, null);
            }
        }
        // The intent and start id ride in the message's obj and arg1, read back in handleMessage.
        mWorkerHandler.sendMessage(mWorkerHandler.obtainMessage(0, startId, 0, intent));
        // Not sticky: a killed service is not restarted with its intents, and waiting books can be
        // picked up again by startDownloadServiceIfRequired with null.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Set before quitting the looper so a running transfer sees it at its next check;
        // Looper.quit drops the pending messages, so queued requests are discarded.
        mDestroyed = true;
        mWorkerLooper.quit();
        sRunning = false;
        super.onDestroy();
    }

    @Override
    public void requestAbortDownload(StoreBook book) {
        // Only a queued or running book is marked; the library also asks this for books that
        // are not downloading at all.
        synchronized (mNotifications) {
            if (mNotifications.containsKey(book.getRepositoryId())) {
                mAborted.add(book.getRepositoryId());
            }
        }
    }

    private boolean isAborted(StoreBook book) {
        // Shutdown counts as an abort for the transfer loop, but stopped() tells the two apart so
        // only a user abort resets the book.
        return mDestroyed || mAborted.contains(book.getRepositoryId());
    }

    /**
     * Created on first use and reused, so a book queued twice shares one notification.
     */
    private DownloadNotification getNotification(StoreBook book) {
        synchronized (mNotifications) {
            DownloadNotification notification = mNotifications.get(book.getRepositoryId());
            if (notification == null) {
                notification = new DownloadNotification(this, book);
                mNotifications.put(book.getRepositoryId(), notification);
            }
            return notification;
        }
    }

    private void dropNotification(StoreBook book) {
        synchronized (mNotifications) {
            mNotifications.remove(book.getRepositoryId());
        }
    }

    // ---------- worker thread ----------

    private void handleIntent(Intent intent) {
        // Without a book, every waiting library book is queued and shown as queued up front, in
        // the library's order.
        StoreBook requested = intent == null ? null : (StoreBook) intent.getParcelableExtra(EXTRA_BOOK);
        List<StoreBook> books = new ArrayList<StoreBook>();
        if (requested != null) {
            books.add(requested);
        } else {
            for (StoreBook book : LibraryManager.getStoreBooks(getContentResolver())) {
                if (isWaiting(book)) {
                    books.add(book);
                    getNotification(book).onDownloadStateChanged(IDownloaderClient.STATE_QUEUED, book, null);
                }
            }
        }
        for (StoreBook book : books) {
            if (mDestroyed) {
                return;
            }
            // The row, not the passed copy, tells whether the book still waits: an earlier
            // request may have downloaded it, or the user may have deleted it.
            StoreBook current = LibraryManager.getStoreBookFromRepositoryId(getContentResolver(), book.getRepositoryId());
            // A skipped book also loses its abort mark and notification, so a later request for it
            // starts fresh.
            if (current == null || !isWaiting(current) || isAborted(current)) {
                mAborted.remove(book.getRepositoryId());
                dropNotification(book);
                continue;
            }
            DownloadNotification notification = getNotification(current);
            mCurrentBook = current.getRepositoryId();
            try {
                downloadBook(current, notification);
            } finally {
                mCurrentBook = null;
                mAborted.remove(current.getRepositoryId());
                dropNotification(current);
            }
        }
    }

    private void downloadBook(StoreBook book, DownloadNotification notification) {
        ContentResolver resolver = getContentResolver();
        if (book.getStatus() == StoreBook.Status.METADATA_DOWNLOAD_REQUIRED) {
            notification.onDownloadStateChanged(IDownloaderClient.STATE_FETCHING_URL, book, null);
            // prepareBookDownload stores the chapter and download rows; the status moves to
            // DOWNLOAD_REQUIRED only after it succeeds, so a restart resumes at the file stage.
            if (!LibraryManager.prepareBookDownload(this, book)) {
                // Nothing was stored; the user starts it again from the library.
                notification.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_PREPARING_BOOK, book, null);
                LibraryManager.updateBookStatus(resolver, book, StoreBook.Status.NOT_INSTALLED);
                return;
            }
            LibraryManager.updateBookStatus(resolver, book, StoreBook.Status.DOWNLOAD_REQUIRED);
            // Checked between the two stages so a cancel during metadata preparation clears what
            // was just stored.
            if (stopped(book, notification)) {
                return;
            }
        }

        // Rows come in _id order, which is the order the files are fetched.
        List<DownloadInfo> downloads = getDownloads(book);
        mTotalBytes = 0;
        mDoneBytes = 0;
        // Totals come from every row: complete files count in full and partial temp files count
        // their length, e.g. files of 100 and 50 bytes, the first complete and 20 bytes in the
        // second's temp file, give total 150 and done 120.
        for (DownloadInfo info : downloads) {
            mTotalBytes += info.getTotalBytes();
            if (isComplete(info)) {
                mDoneBytes += info.getTotalBytes();
            } else {
                File tempFile = Helpers.generateTempSaveFileName(info.getFile());
                if (tempFile.exists()) {
                    mDoneBytes += tempFile.length();
                }
            }
        }
        mSessionStartBytes = mDoneBytes;
        mSessionStartTime = SystemClock.elapsedRealtime();
        // Backdated by one interval so the first progress check after connecting reports at once.
        mLastProgressTime = mSessionStartTime - PROGRESS_INTERVAL_MS;
        notification.onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING, book, null);

        // 0 means no failure; otherwise it holds the failure state sent to the notification.
        int failedState = 0;
        // DOWNLOADING is announced only for the first file that connects, through fetch's announce
        // argument.
        boolean downloading = false;
        for (DownloadInfo info : downloads) {
            if (isComplete(info)) {
                continue;
            }
            IOException fault = null;
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                try {
                    fault = null;
                    fetch(book, info, notification, !downloading);
                    downloading = true;
                    break;
                } catch (HttpStatusException | StorageException e) {
                    fault = e;
                    break;
                } catch (IOException e) {
                    fault = e;
                    // An abort reaches here as an IOException from fetch and is not retried.
                    if (isAborted(book)) {
                        break;
                    }
                    // Other I/O faults wait and resume from the temp file on the next try; after
                    // three faults the file counts as failed.
                    SystemClock.sleep(RETRY_DELAY_MS);
                }
            }
            // Checked after each file, so a user cancel or a shutdown ends the book before any
            // failure handling.
            if (stopped(book, notification)) {
                return;
            }
            if (fault != null) {
                if (Constants.DO_LOGGING) {
                    Log.e(TAG, "Download failed " + info.getUri(), fault);
                }
                // Storage faults report a general failure, network and HTTP faults a fetch
                // failure; the first failed file ends the whole book.
                failedState = fault instanceof StorageException ? IDownloaderClient.STATE_FAILED : IDownloaderClient.STATE_FAILED_FETCHING_URL;
                break;
            }
        }

        // A failure resets the book, removing its partial files, so the next try starts from
        // metadata.
        if (failedState != 0) {
            notification.onDownloadStateChanged(failedState, book, null);
            resetBook(book);
            return;
        }
        // Forced so the final totals are sent even if the last report went out under a second ago.
        reportProgress(book, notification, true);
        LibraryManager.updateBookStatus(resolver, book, StoreBook.Status.NO_DOWNLOAD_REQUIRED);
        notification.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED, book, null);
    }

    private static boolean isComplete(DownloadInfo info) {
        // A row counts as done only when its status is success and its file is still on disk, so a
        // deleted file is fetched again.
        return info.mStatus == STATUS_SUCCESS && info.getFile().exists();
    }

    private List<DownloadInfo> getDownloads(StoreBook book) {
        List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
        Cursor cursor = getContentResolver().query(LibraryProvider.getUri(LibraryProvider.BOOK_DOWNLOADS, book.getInternalId()), null, null, null, DownloadInfo.DownloadInfoColumns._ID + " ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    downloads.add(DownloadInfo.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return downloads;
    }

    /**
     * Fetches one file into its temp file, resuming from the temp file's length, then renames it
     * to the file the chapter is read from.
     */
    private void fetch(StoreBook book, DownloadInfo info, DownloadNotification notification, boolean announce) throws IOException {
        File file = info.getFile();
        File tempFile = Helpers.generateTempSaveFileName(file);
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new StorageException("Cannot create " + folder);
        }
        // Bytes already in the temp file from an earlier try or run; a nonzero count becomes a
        // Range request, e.g. 4096 bytes on disk asks for bytes=4096-.
        long have = tempFile.exists() ? tempFile.length() : 0L;

        HttpURLConnection connection = (HttpURLConnection) new URL(info.getUri()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            boolean append;
            // 206 means the server honoured the range, so the new bytes are appended to the temp
            // file.
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                append = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                // The server sent the whole file again.
                append = false;
                // Bytes counted from the old temp file come back off the book's progress before
                // the full body overwrites it.
                mDoneBytes -= have;
                have = 0;
            } else if (code == 416 && have > 0 && have == info.getTotalBytes()) {
                // The temp file is already whole.
                append = true;
            } else {
                // Any other status, including 416 when the temp file is not exactly the expected
                // size, is a non-retryable HTTP failure.
                throw new HttpStatusException(code, info.getUri());
            }
            // A new ETag replaces the stored one; a response without one keeps the old value.
            if (connection.getHeaderField("ETag") != null) {
                info.mETag = connection.getHeaderField("ETag");
            }
            if (announce) {
                notification.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING, book, info);
            }

            // A 416 with a whole temp file skips reading and goes straight to the rename.
            if (code != 416) {
                InputStream in = connection.getInputStream();
                OutputStream out;
                try {
                    // Failing to open the temp file is a storage fault; the input is closed first
                    // so the response stream is not left open.
                    out = new FileOutputStream(tempFile, append);
                } catch (IOException e) {
                    in.close();
                    throw new StorageException(e.getMessage());
                }
                try {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // The abort is checked once per 16 KB buffer, so a cancel or shutdown
                        // stops the transfer within one read.
                        if (isAborted(book)) {
                            throw new IOException("Aborted");
                        }
                        try {
                            out.write(buffer, 0, read);
                        } catch (IOException e) {
                            // Write errors become StorageException so they are not retried as
                            // network faults.
                            throw new StorageException(e.getMessage());
                        }
                        have += read;
                        mDoneBytes += read;
                        info.mCurrentBytes = have;
                        // The current byte count is written to the download row only when a
                        // progress report actually went out, at most once a second.
                        if (reportProgress(book, notification, false)) {
                            LibraryManager.updateDownloadCurrentBytes(getContentResolver(), info);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } finally {
            connection.disconnect();
        }

        // A late abort leaves the temp file unrenamed, so the file is never marked complete.
        if (isAborted(book)) {
            throw new IOException("Aborted");
        }
        // An old target file is deleted first; a failed delete or rename is a storage fault, and
        // the rename happens only after the whole body is in.
        if (file.exists() && !file.delete() || !tempFile.renameTo(file)) {
            throw new StorageException("Cannot rename " + tempFile + " to " + file);
        }
        // Marking the row successful here is what isComplete later checks, together with the file
        // on disk.
        info.mCurrentBytes = have;
        info.mStatus = STATUS_SUCCESS;
        info.mLastMod = System.currentTimeMillis();
        LibraryManager.updateDownload(getContentResolver(), info);
    }

    /**
     * Sends the book's progress to its notification, which also stores it in the book's progress
     * row; at most once a second unless forced. Returns whether it was sent.
     */
    private boolean reportProgress(StoreBook book, DownloadNotification notification, boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!force && now - mLastProgressTime < PROGRESS_INTERVAL_MS) {
            return false;
        }
        mLastProgressTime = now;
        // At least 1 ms, so a report right after the session starts cannot divide by zero.
        long elapsed = Math.max(1L, now - mSessionStartTime);
        // Bytes per ms over this session only, e.g. 500000 bytes fetched in 2000 ms give 250.
        float speed = (float) (mDoneBytes - mSessionStartBytes) / elapsed;
        // Outstanding bytes over that speed, e.g. 1000000 bytes left at 250 give 4000 ms; with no
        // speed yet it is 0.
        long remaining = speed > 0 ? (long) ((mTotalBytes - mDoneBytes) / speed) : 0L;
        notification.onDownloadProgress(new DownloadProgressInfo(mTotalBytes, mDoneBytes, remaining, speed), book);
        return true;
    }

    /**
     * True when the book's work must end here. A book the user removed while it was downloading
     * is reported cancelled, and rows or files written after that removal are cleared again. When
     * the service itself is going away the book keeps its status and resumes on the next start.
     */
    private boolean stopped(StoreBook book, DownloadNotification notification) {
        if (mAborted.contains(book.getRepositoryId())) {
            notification.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_CANCELED, book, null);
            resetBook(book);
            return true;
        }
        // Shutdown ends the book without a reset, so its rows and temp files stay for the next
        // start.
        return mDestroyed;
    }

    /**
     * Removes the book's chapter and download rows and files and marks it NOT_INSTALLED, so a tap
     * in the library prepares it from scratch.
     */
    private void resetBook(StoreBook book) {
        try {
            // If deleteBook throws, the book is at least marked NOT_INSTALLED so the library can
            // offer it again.
            LibraryManager.deleteBook(this, book, true);
        } catch (Exception e) {
            if (Constants.DO_LOGGING) {
                Log.e(TAG, "Could not reset book " + book, e);
            }
            LibraryManager.updateBookStatus(getContentResolver(), book, StoreBook.Status.NOT_INSTALLED);
        }
        // Notifies observers of the book progress uri so progress views refresh after the reset.
        getContentResolver().notifyChange(LibraryProvider.getUri(LibraryProvider.BOOKS_PROGRESS, 0L), null);
    }

    /**
     * Marks a non-retryable HTTP status, so downloadBook stops retrying and reports a fetch
     * failure.
     */
    private static class HttpStatusException extends IOException {
        HttpStatusException(int code, String uri) {
            super("HTTP " + code + " for " + uri);
        }
    }

    /**
     * Marks a local file-system fault, which downloadBook neither retries nor reports as a fetch
     * failure, but as STATE_FAILED.
     */
    private static class StorageException extends IOException {
        StorageException(String message) {
            super(message);
        }
    }
}
