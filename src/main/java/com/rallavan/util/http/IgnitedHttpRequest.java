/*
 * Carries one request's settings from IgnitedHttp to send(). send() may first answer from the
 * response cache. Otherwise it runs execute() up to retries + 1 times, stores a fresh 200 in the
 * cache and checks the status. execute() opens an HttpURLConnection, adds conditional headers from
 * a validator, writes any entity body, and reads the status, headers and whole body into a
 * CachedResponseData. A 304 to a conditional request hands back the validator itself as a cached
 * response.
 */
package com.rallavan.util.http;

import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.cache.UriKey;
import com.rallavan.util.http.cache.CachedResponseData;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.HttpResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * One request built by IgnitedHttp. send() retries I/O failures and reports a request that still
 * fails as ConnectException (the last failure as its cause). A status outside the expected set
 * (none given: any status is accepted) is thrown as HttpResponseException; send() cannot declare
 * it, so it is thrown unchecked-style and reaches the callers' catch (HttpResponseException) or
 * catch (Exception).
 */
public class IgnitedHttpRequest {

    /**
     * Used with find, so it picks the value out of a list such as "public, max-age=300".
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)");

    private final IgnitedHttp http;
    private final String method;
    private final String url;
    private final HttpEntity entity;
    private final CachedResponseData cachedData;
    private final boolean skipCacheRead;
    private final boolean revalidate;
    private final boolean useCache;
    /**
     * An empty set means any status is accepted.
     */
    private final Set<Integer> expectedStatusCodes = new HashSet<Integer>();
    /**
     * The number of extra attempts after the first, so the request runs at most retries + 1 times.
     */
    private int retries = Constants.MAX_RETRIES;

    IgnitedHttpRequest(IgnitedHttp http, String method, String url, HttpEntity entity, CachedResponseData cachedData,
                       boolean skipCacheRead, boolean revalidate, boolean useCache) {
        this.http = http;
        this.method = method;
        this.url = url;
        this.entity = entity;
        this.cachedData = cachedData;
        this.skipCacheRead = skipCacheRead;
        this.revalidate = revalidate;
        this.useCache = useCache;
    }

    public IgnitedHttpRequest expecting(Integer... statusCodes) {
        // Calls add up: expecting(200) then expecting(404) accepts both codes.
        expectedStatusCodes.addAll(Arrays.asList(statusCodes));
        return this;
    }

    public IgnitedHttpRequest retries(int retries) {
        this.retries = retries;
        return this;
    }

    public IgnitedHttpResponse send() throws ConnectException {
        // The cache is also null when useCache is set but enableResponseDiskCache was never
        // called; then there is no lookup and no store.
        final MemoryAndDiskLruCache<UriKey, CachedResponseData> cache = useCache ? http.getResponseCache() : null;
        final UriKey key = cache != null ? new UriKey(url) : null;
        CachedResponseData validator = revalidate ? cachedData : null;
        // The cache is read either to answer from it, or only to borrow a validator. Example:
        // skipCacheRead true, revalidate true and cachedData null reads the entry just for its
        // ETag and Last-Modified.
        if (cache != null && (!skipCacheRead || (revalidate && validator == null))) {
            CachedResponseData entry = cache.get(key);
            if (!skipCacheRead && entry != null
                    && (entry.getExpires() == null || entry.getExpires().after(new Date()))) {
                return checkStatus(new IgnitedHttpResponse(entry, true));
            }
            if (revalidate && validator == null) {
                validator = entry;
            }
        }

        IgnitedHttpResponse response = null;
        IOException failure = null;
        // With retries 3, attempts 0 to 3 run, sleeping before attempts 1, 2 and 3, until one
        // returns a response.
        for (int attempt = 0; response == null && attempt <= retries; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(Constants.RETRY_SLEEP_TIME_MILLIS);
                } catch (InterruptedException e) {
                    // An interrupt ends the retries. send() then throws the last failure, or
                    // "Request interrupted" when no attempt has failed yet.
                    break;
                }
            }
            try {
                response = execute(validator);
            } catch (IOException e) {
                failure = e;
            }
        }
        if (response != null) {
            // Only a 200 fetched from the network is stored. A cached answer or a 304 is not
            // stored again, so a 304 leaves the stored entry's expiry unchanged.
            if (cache != null && !response.isCachedResponse() && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                cache.put(key, response.getCachedResponseData());
            }
            // checkStatus runs outside the retry loop, so an unexpected status is thrown at once
            // and never retried.
            return checkStatus(response);
        }
        // A ConnectException from the last attempt is rethrown as it is; any other IOException,
        // such as a read timeout, is wrapped so send() can declare only ConnectException.
        if (failure instanceof ConnectException) {
            throw (ConnectException) failure;
        }
        ConnectException connectException = new ConnectException(failure != null ? failure.getMessage() : "Request interrupted");
        connectException.initCause(failure);
        throw connectException;
    }

    private IgnitedHttpResponse checkStatus(IgnitedHttpResponse response) {
        int status = response.getStatusCode();
        if (!expectedStatusCodes.isEmpty() && !expectedStatusCodes.contains(status)) {
            // Instantiating T as RuntimeException lets the compiler accept throwing the checked
            // HttpResponseException without declaring it.
            IgnitedHttpRequest.<RuntimeException>throwUnchecked(
                    new HttpResponseException(status, "Unexpected status code " + status + " for " + url));
        }
        return response;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        // The cast to a type variable is erased and checks nothing at run time, so the original
        // exception object is thrown.
        throw (T) t;
    }

    private IgnitedHttpResponse execute(CachedResponseData validator) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(Constants.DEFAULT_WAIT_FOR_CONNECTION_TIMEOUT);
            connection.setReadTimeout(Constants.DEFAULT_SOCKET_TIMEOUT);
            connection.setInstanceFollowRedirects(http.followRedirects);
            // HttpURLConnection's own caching is turned off; caching is handled only by the
            // response cache above.
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            if (http.gzipEncodingEnabled) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (validator != null) {
                if (validator.getETag() != null) {
                    connection.setRequestProperty("If-None-Match", validator.getETag());
                }
                if (validator.getLastModified() != null) {
                    // setIfModifiedSince makes the connection send an If-Modified-Since header
                    // with this time.
                    connection.setIfModifiedSince(validator.getLastModified().getTime());
                }
            }
            if (entity != null) {
                // Output must be enabled before getOutputStream, and the body is written before
                // getResponseCode sends the request.
                connection.setDoOutput(true);
                Header contentType = entity.getContentType();
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType.getValue());
                }
                OutputStream out = connection.getOutputStream();
                try {
                    entity.writeTo(out);
                } finally {
                    out.close();
                }
            }

            final int status = connection.getResponseCode();
            // A 304 to a request with no validator falls through and is returned as a normal
            // uncached response with status 304.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && validator != null) {
                return new IgnitedHttpResponse(validator, true);
            }

            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    // Names are lower-cased and only the last value of a repeated header is kept;
                    // the null key skipped here is the status line.
                    headers.put(header.getKey().toLowerCase(Locale.US), header.getValue().get(header.getValue().size() - 1));
                }
            }

            byte[] body = new byte[0];
            if (!"HEAD".equals(method)) {
                // Error statuses are read from getErrorStream, which can be null; the body then
                // stays empty.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in != null) {
                    // The body is decompressed only when the server answered with Content-Encoding
                    // gzip.
                    if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                        in = new GZIPInputStream(in);
                    }
                    body = readFully(in);
                }
            }

            // getLastModified returns 0 when the header is absent.
            long lastModified = connection.getLastModified();
            return new IgnitedHttpResponse(new CachedResponseData(status, body, headers,
                    connection.getHeaderField("ETag"), lastModified != 0 ? new Date(lastModified) : null,
                    expiresOf(connection)), false);
        } finally {
            // The body is already read in full, so disconnecting here loses nothing.
            connection.disconnect();
        }
    }

    /**
     * Expiry from Cache-Control max-age, else from the Expires header; null when neither is sent.
     */
    private static Date expiresOf(HttpURLConnection connection) {
        String cacheControl = connection.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            Matcher m = MAX_AGE.matcher(cacheControl);
            if (m.find()) {
                // max-age wins over Expires: max-age=300 gives now + 300 * 1000 ms.
                return new Date(System.currentTimeMillis() + Long.parseLong(m.group(1)) * 1000L);
            }
        }
        long expiration = connection.getExpiration();
        // getExpiration returns 0 when there is no Expires header.
        return expiration != 0 ? new Date(expiration) : null;
    }

    private static byte[] readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            return bos.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
