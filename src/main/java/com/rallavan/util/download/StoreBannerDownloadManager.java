/*
 * Singleton that owns one gzip-enabled IgnitedHttp client and a PriorityThreadPoolExecutor with
 * LIFO queue order, and serves banner requests through them. get() wraps the client, URL and flags
 * into a StoreBannerRequestTask that runs on the pool and reports to a listener. getSync() runs
 * the same kind of GET on the caller's thread and returns the raw response. finalize releases the
 * client and shuts the pool down.
 */
package com.rallavan.util.download;

import android.content.Context;

import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.http.cache.CachedResponseData;
import com.rallavan.util.threads.Priority;
import com.rallavan.util.threads.PriorityThreadPoolExecutor;
import com.rallavan.util.threads.QueueOrder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class StoreBannerDownloadManager {

	private static StoreBannerDownloadManager instance;
	private final IgnitedHttp httpClient;
	private final ExecutorService executor;
	
	private StoreBannerDownloadManager(Context context) {
		this.httpClient = new IgnitedHttp(context, true);
		this.httpClient.setGzipEncodingEnabled(true);
		this.executor = new PriorityThreadPoolExecutor(5, 30, 10, QueueOrder.lifo);
	}
	
	public static synchronized StoreBannerDownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new StoreBannerDownloadManager(context.getApplicationContext());
		}
		return instance;
	}
	
	@Override
	protected void finalize() throws Throwable {
	    httpClient.release();
	    executor.shutdown();
	    super.finalize();
	}
	
	public StoreBannerRequestTask get(String url, StoreBannerRequestTask.StoreBannerRequestListener listener, Priority priority, boolean recursed, boolean bypassStoreAuth) {
		StoreBannerRequestTask task = new StoreBannerRequestTask(listener, priority);
		// The varargs order must match what StoreBannerRequestTask.doInBackground reads: client,
		// URL, bypassStoreAuth, then recursed. This method's own parameters list recursed before
		// bypassStoreAuth, so the swap here is required.
		return (StoreBannerRequestTask) task.executeOnExecutorCustom(executor, httpClient, url, bypassStoreAuth, recursed);	
	}
	
	public IgnitedHttpResponse getSync(String url, CachedResponseData cachedResponse, int retries, boolean recursed, boolean bypassStoreAuth) throws IOException {
		// bypassStoreAuth fills both of the get call's first two flag positions, and the caller
		// chooses the retry count, unlike the fixed single retry used by the task.
		return httpClient.get(url, cachedResponse, bypassStoreAuth, bypassStoreAuth, recursed).retries(retries).expecting(200).send();
	}
}
