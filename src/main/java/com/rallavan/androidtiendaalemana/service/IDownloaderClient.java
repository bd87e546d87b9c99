package com.rallavan.androidtiendaalemana.service;

import android.os.Messenger;

import com.rallavan.model.StoreBook;
import com.rallavan.util.download.service.impl.DownloadInfo;

/**
 * Callbacks of a download client: the connection to the download service and the state and
 * progress of one book's download.
 */
public interface IDownloaderClient {
    // State codes as DownloadNotification shows them (1-19 as in Google's downloader library);
    // those the download service sends:
    int STATE_FETCHING_URL = 2;
    int STATE_CONNECTING = 3;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    int STATE_FAILED_FETCHING_URL = 16;
    int STATE_FAILED_CANCELED = 18;
    int STATE_FAILED = 19;
    /** Waiting for the service to reach the book. */
    int STATE_QUEUED = 20;
    /** The chapter list or the file sizes could not be fetched. */
    int STATE_FAILED_PREPARING_BOOK = 21;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState, StoreBook book, DownloadInfo info);

    void onDownloadProgress(DownloadProgressInfo progress, StoreBook book);

    /** The service was not running, so nothing was bound. */
    void onNoActiveService();
}
