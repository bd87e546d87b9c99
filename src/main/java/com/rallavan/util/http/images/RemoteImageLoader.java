package com.rallavan.util.http.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.cache.UriKey;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.threads.PriorityThreadPoolExecutor;
import com.rallavan.util.threads.QueueOrder;
import com.rallavan.util.view.RemoteImageView;
import com.rallavan.util.view.RemoteImageViewListener;

import java.util.concurrent.ExecutorService;

/**
 * Downloads images on a pool and hands the decoded bitmap to a RemoteImageLoaderHandler. With the
 * fast cache the decoded bitmaps are kept in memory (DOWNLOAD_FAST_BITMAP_CACHE entries) and the
 * image bytes in the shared "rest" response cache, so RemoteImageView.clearCache can drop both.
 */
public class RemoteImageLoader {

    private static final String TAG = "RemoteImageLoader";

    private final IgnitedHttp http;
    private final ExecutorService executor;
    private final LruCache<String, Bitmap> fastCache = new LruCache<String, Bitmap>(Constants.DOWNLOAD_FAST_BITMAP_CACHE);

    public RemoteImageLoader(Context context) {
        http = new IgnitedHttp(context, true);
        http.enableResponseDiskCache(context, MemoryAndDiskLruCache.DISK_CACHE_SDCARD, "rest");
        executor = new PriorityThreadPoolExecutor(Constants.DOWNLOAD_IMAGE_POOL_SIZE,
                Constants.DOWNLOAD_IMAGE_POOL_KEEP_ALIVE, Constants.DOWNLOAD_IMAGE_POOL_QUEUE_INITIAL_CAPACITY,
                QueueOrder.lifo);
    }

    /**
     * Loads url for imageView. The result goes to handler (the handler informs the listener) when
     * display is set; otherwise the image is only fetched into the caches. useFastCache reads and
     * fills the memory and disk caches. Returns true when the image was served at once from the
     * memory cache, false when a download was queued.
     */
    public boolean loadImage(final String url, RemoteImageView imageView, final RemoteImageLoaderHandler handler,
                             RemoteImageViewListener listener, final boolean useFastCache, final boolean display) {
        if (useFastCache) {
            Bitmap cached = fastCache.get(url);
            if (cached != null) {
                if (display) {
                    handler.handleImageLoaded(cached, handler.obtainMessage(RemoteImageLoaderHandler.HANDLER_MESSAGE_ID, cached));
                }
                return true;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    byte[] data = http.get(url, null, false, false, useFastCache)
                            .retries(Constants.DOWNLOAD_IMAGE_TIMEOUT_RETRIES).expecting(200).send()
                            .getCachedResponseData().getResponseBody();
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (Exception e) {
                    if (Constants.DO_LOGGING) Log.w(TAG, "Failed loading image " + url, e);
                }
                if (bitmap != null && useFastCache) {
                    fastCache.put(url, bitmap);
                }
                if (display) {
                    handler.sendMessage(handler.obtainMessage(RemoteImageLoaderHandler.HANDLER_MESSAGE_ID, bitmap));
                }
            }
        });
        return false;
    }

    /**
     * Forgets the image at url in the memory bitmap cache and in this loader's response cache.
     */
    public void clearFastImageCache(String url) {
        fastCache.remove(url);
        http.getResponseCache().remove(new UriKey(url));
    }

    public void release() {
        executor.shutdownNow();
        fastCache.evictAll();
        http.release();
    }
}
