/*
 * Gives clients of the download service three entry points: a static call that queues one book or
 * wakes the service for books left waiting, a stub that binds to the running service and hands its
 * Messenger to the client, and a proxy that turns client callbacks into Messages. The message
 * codes and PARAM_ keys are package-visible so the receiving side unpacks the same Bundles. The
 * stub binds only while DownloaderService.sRunning is set, which startDownloadServiceIfRequired
 * sets before starting the service.
 */
package com.rallavan.androidtiendaalemana.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.rallavan.androidtiendaalemana.provider.LibraryManager;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.service.impl.DownloadInfo;

/**
 * Client side of the download service: starting it, binding it (CreateStub) and forwarding
 * client callbacks to a Messenger (CreateProxy).
 */
public class DownloaderClientMarshaller {

    private static final String TAG = DownloaderClientMarshaller.class.getName();

    /**
     * Message codes the proxy sends; each one pairs with the Bundle keys below that its callback
     * fills.
     */
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    static final int MSG_ONDOWNLOADPROGRESS = 11;
    static final int MSG_ONSERVICECONNECTED = 12;
    static final String PARAM_NEW_STATE = "newState";
    static final String PARAM_BOOK = "book";
    static final String PARAM_INFO = "info";
    static final String PARAM_PROGRESS = "progress";
    static final String PARAM_MESSENGER = "messenger";

    private DownloaderClientMarshaller() {
    }

    /**
     * With a book, queues that book's download. With null, starts the service when any library
     * book still waits for its download (after a restart, or when the app was killed mid-way).
     * Queries the provider, so callers off the main thread are preferred for null.
     *
     * @return true when the service was started
     */
    public static boolean startDownloadServiceIfRequired(Context context, StoreBook book) {
        // For null the library is scanned, and the service is started only if at least one book is
        // in a waiting status, so a start with nothing pending starts no service.
        if (book == null) {
            boolean waiting = false;
            for (StoreBook storeBook : LibraryManager.getStoreBooks(context.getContentResolver())) {
                if (DownloaderService.isWaiting(storeBook)) {
                    waiting = true;
                    break;
                }
            }
            if (!waiting) {
                return false;
            }
        }
        Intent intent = new Intent(context, DownloaderService.class);
        if (book != null) {
            intent.putExtra(DownloaderService.EXTRA_BOOK, (Parcelable) book);
        }
        // Set before startService so a stub connecting right after this call already sees the
        // service as running and binds, instead of reporting no active service.
        DownloaderService.sRunning = true;
        context.startService(intent);
        return true;
    }

    public static IStub CreateStub(IDownloaderClient client, Context context) {
        return new Stub(client, context);
    }

    /**
     * Forwards client callbacks as messages to the given Messenger.
     */
    public static IDownloaderClient CreateProxy(final Messenger messenger) {
        return new IDownloaderClient() {
            @Override
            public void onServiceConnected(Messenger m) {
                Bundle params = new Bundle();
                params.putParcelable(PARAM_MESSENGER, m);
                send(MSG_ONSERVICECONNECTED, params);
            }

            @Override
            public void onDownloadStateChanged(int newState, StoreBook book, DownloadInfo info) {
                Bundle params = new Bundle();
                params.putInt(PARAM_NEW_STATE, newState);
                params.putParcelable(PARAM_BOOK, book);
                params.putParcelable(PARAM_INFO, info);
                send(MSG_ONDOWNLOADSTATE_CHANGED, params);
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress, StoreBook book) {
                Bundle params = new Bundle();
                params.putParcelable(PARAM_PROGRESS, progress);
                params.putParcelable(PARAM_BOOK, book);
                send(MSG_ONDOWNLOADPROGRESS, params);
            }

            @Override
            public void onNoActiveService() {
                // Only the stub itself reports this; nothing crosses the Messenger.
            }

            // A RemoteException means the receiving Messenger's process is gone; the message is
            // dropped and only logged, so callbacks never throw to their caller.
            private void send(int what, Bundle params) {
                Message message = Message.obtain(null, what);
                message.setData(params);
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    if (Constants.DO_LOGGING) {
                        Log.w(TAG, "Download client gone", e);
                    }
                }
            }
        };
    }

    private static class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Context mContext;
        /**
         * Whether bindService succeeded, so disconnect only unbinds a connection that was actually
         * made.
         */
        private boolean mBound;

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The service's binder is wrapped in a Messenger so the client can send commands
                // back to the service.
                mClient.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Stub(IDownloaderClient client, Context context) {
            mClient = client;
            mContext = context;
        }

        @Override
        public void connect(Context c) {
            // The bind uses BIND_AUTO_CREATE, which would create an idle service, so the sRunning
            // check keeps a client from starting it; when the service is not running or the bind
            // fails, the client gets onNoActiveService.
            if (DownloaderService.sRunning) {
                mBound = c.bindService(new Intent(mContext, DownloaderService.class), mConnection, Context.BIND_AUTO_CREATE);
                if (mBound) {
                    return;
                }
            }
            mClient.onNoActiveService();
        }

        @Override
        public void disconnect(Context c) {
            // Cleared after unbinding, so a second disconnect does nothing.
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }
    }
}
