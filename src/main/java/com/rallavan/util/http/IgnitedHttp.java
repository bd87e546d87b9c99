package com.rallavan.util.http;

import android.content.Context;

import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.cache.UriKey;
import com.rallavan.util.http.cache.CachedResponseData;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * Builds HTTP requests (sent with HttpURLConnection) and optionally keeps 200 answers to GET
 * requests in a memory and disk response cache keyed by UriKey.
 */
public class IgnitedHttp {

    final boolean followRedirects;
    boolean gzipEncodingEnabled;
    private MemoryAndDiskLruCache<UriKey, CachedResponseData> responseCache;

    public IgnitedHttp(Context context, boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * Turns on the response cache; diskCacheStorageDevice is MemoryAndDiskLruCache.DISK_CACHE_INTERNAL
     * or DISK_CACHE_SDCARD, name the cache directory.
     */
    public void enableResponseDiskCache(Context context, int diskCacheStorageDevice, String name) {
        responseCache = new MemoryAndDiskLruCache<UriKey, CachedResponseData>(context, name);
        responseCache.enableDiskCache(context, diskCacheStorageDevice);
    }

    /**
     * The response cache, or null when it was never enabled.
     */
    public MemoryAndDiskLruCache<UriKey, CachedResponseData> getResponseCache() {
        return responseCache;
    }

    public void setGzipEncodingEnabled(boolean enabled) {
        this.gzipEncodingEnabled = enabled;
    }

    /**
     * A GET request.
     *
     * @param cachedData      an earlier answer to revalidate (may be null)
     * @param skipCacheRead   do not answer from the response cache, always ask the server
     * @param revalidate      send If-None-Match / If-Modified-Since taken from cachedData, or when it
     *                        is null and useCache is set, from the cached entry; a 304 then gives a
     *                        cached response
     * @param useCache        use the response cache: answer from a fresh entry (unless
     *                        skipCacheRead) and store 200 answers in it
     */
    public IgnitedHttpRequest get(String url, CachedResponseData cachedData, boolean skipCacheRead, boolean revalidate, boolean useCache) {
        return new IgnitedHttpRequest(this, "GET", url, null, cachedData, skipCacheRead, revalidate, useCache);
    }

    /**
     * A HEAD request, conditional when cachedData is given; never cached.
     */
    public IgnitedHttpRequest head(String url, CachedResponseData cachedData) {
        return new IgnitedHttpRequest(this, "HEAD", url, null, cachedData, true, true, false);
    }

    public IgnitedHttpRequest post(String url, HttpEntity entity) {
        return new IgnitedHttpRequest(this, "POST", url, entity, null, true, false, false);
    }

    /**
     * Flushes and closes the response cache.
     */
    public void release() {
        if (responseCache != null) {
            responseCache.release();
        }
    }
}
