/*
 * Carries abort-download requests over a Messenger. CreateProxy packs the book under PARAM_BOOK
 * into a message tagged MSG_REQUEST_ABORT_DOWNLOAD. CreateStub's main-looper handler unpacks that
 * message and calls the service. Both sides rely on these two shared constants.
 */
package com.rallavan.androidtiendaalemana.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

/**
 * Carries IDownloaderService calls over a Messenger: CreateProxy gives the client side,
 * CreateStub the Messenger the service hands out when bound.
 */
public class DownloaderServiceMarshaller {

    private static final String TAG = DownloaderServiceMarshaller.class.getName();

    static final int MSG_REQUEST_ABORT_DOWNLOAD = 1;
    static final String PARAM_BOOK = "book";

    private DownloaderServiceMarshaller() {
    }

    public static IDownloaderService CreateProxy(final Messenger messenger) {
        return new IDownloaderService() {
            @Override
            public void requestAbortDownload(StoreBook book) {
                // The message gets no target handler here; messenger.send delivers it to the
                // stub's handler.
                Message message = Message.obtain(null, MSG_REQUEST_ABORT_DOWNLOAD);
                Bundle params = new Bundle();
                params.putParcelable(PARAM_BOOK, book);
                message.setData(params);
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    if (Constants.DO_LOGGING) {
                        Log.w(TAG, "Download service gone", e);
                    }
                }
            }
        };
    }

    /**
     * The Messenger that turns proxy messages back into calls on the service, on the main thread.
     */
    public static Messenger CreateStub(final IDownloaderService service) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages with any other code are ignored.
                if (msg.what == MSG_REQUEST_ABORT_DOWNLOAD) {
                    Bundle params = msg.getData();
                    // Without the app's class loader, the bundle cannot rebuild the StoreBook
                    // parcelable when the book is read.
                    params.setClassLoader(StoreBook.class.getClassLoader());
                    service.requestAbortDownload((StoreBook) params.getParcelable(PARAM_BOOK));
                }
            }
        });
    }
}
