package com.rallavan.util.http.cache;

import com.rallavan.util.cache.CacheValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A stored HTTP answer: status, body, response headers and the validators (ETag, Last-Modified)
 * plus expiry kept by CacheValue. Its weight in the memory cache is the body length.
 */
public class CachedResponseData extends CacheValue {

    private static final long serialVersionUID = 3086347741233811734L;

    private final int statusCode;
    private final byte[] responseBody;
    private final HashMap<String, String> headers;

    public CachedResponseData(int statusCode, byte[] responseBody, Map<String, String> headers,
                              String eTag, Date lastModified, Date expires) {
        super(eTag, lastModified, expires);
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.headers = new HashMap<String, String>(headers);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    /**
     * Header value by lower-case name, or null.
     */
    public String getHeader(String name) {
        return headers.get(name.toLowerCase(java.util.Locale.US));
    }

    @Override
    public int getContentLength() {
        return responseBody == null ? 0 : responseBody.length;
    }
}
