/*
 * Singleton for REST calls to the store: one IgnitedHttp client with gzip and a response disk
 * cache named "rest", plus a priority thread pool in LIFO order whose sizes come from Constants.
 * Callers can check isCached first, then pass the cached entry into get, which queues a
 * StoreRequestTask, or into getSync, which blocks the caller. getInstance binds the client to the
 * application context on its first call.
 */
package com.rallavan.util.download;

import android.content.Context;

import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.cache.UriKey;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.http.cache.CachedResponseData;
import com.rallavan.util.threads.Priority;
import com.rallavan.util.threads.PriorityThreadPoolExecutor;
import com.rallavan.util.threads.QueueOrder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class StoreRestDownloadManager {

	private static StoreRestDownloadManager instance;
	private final IgnitedHttp httpClient;
	private final ExecutorService executor;
	
	private StoreRestDownloadManager(Context context) {
		this.httpClient = new IgnitedHttp(context, true);
		this.httpClient.enableResponseDiskCache(context, MemoryAndDiskLruCache.DISK_CACHE_SDCARD, "rest");
		this.httpClient.setGzipEncodingEnabled(true);
		this.executor = new PriorityThreadPoolExecutor(Constants.DOWNLOAD_REST_POOL_SIZE, Constants.DOWNLOAD_REST_POOL_KEEP_ALIVE, Constants.DOWNLOAD_REST_POOL_QUEUE_INITIAL_CAPACITY, QueueOrder.lifo);
	}
	
	public static synchronized StoreRestDownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new StoreRestDownloadManager(context.getApplicationContext());
		}
		return instance;
	}
	
	@Override
	protected void finalize() throws Throwable {
	    httpClient.release();
	    executor.shutdown();
	    super.finalize();
	}
	
	public CachedResponseData isCached(String url) {
		MemoryAndDiskLruCache<UriKey, CachedResponseData> cache = httpClient.getResponseCache();
		// Wraps the URL in a UriKey to look up the entry. Returns null when the client has no
		// response cache or the URL is not cached.
		return (cache != null) ? cache.get(new UriKey(url)) : null;
	}
	
	public StoreRequestTask get(String url, CachedResponseData cachedResponse, StoreRequestTask.StoreRequestListener listener, Priority priority, boolean recursed, boolean bypassStoreAuth) {
		StoreRequestTask task = new StoreRequestTask(listener, priority);
		// Arguments go in the order StoreRequestTask.doInBackground reads them, so bypassStoreAuth
		// comes before recursed, the reverse of this method's parameters.
		return (StoreRequestTask) task.executeOnExecutorCustom(executor, httpClient, url, cachedResponse, bypassStoreAuth, recursed);	
	}
	
	public IgnitedHttpResponse getSync(String url, CachedResponseData cachedResponse, int retries, boolean recursed, boolean bypassStoreAuth) throws IOException {
		// bypassStoreAuth fills both of the get call's first two flag positions, as in the task.
		return httpClient.get(url, cachedResponse, bypassStoreAuth, bypassStoreAuth, recursed).retries(retries).expecting(200).send();
	}
}
