package com.rallavan.androidtiendaalemana.service;

import com.rallavan.model.StoreBook;

/**
 * Requests a client sends to the download service.
 */
public interface IDownloaderService {

    /** Stops the download of the book; a book still waiting in the queue is skipped. */
    void requestAbortDownload(StoreBook book);
}
