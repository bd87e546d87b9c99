package com.rallavan.util.http;

import com.rallavan.util.Constants;
import com.rallavan.util.http.cache.CachedResponseData;

import java.io.IOException;

/**
 * A completed HTTP answer whose body has been read in full. A cached response is one served from
 * the response cache or confirmed by a 304; it carries the stored status and body.
 */
public class IgnitedHttpResponse {

    public enum ResponseHeader {
        contentRange("Content-Range");

        private final String headerName;

        ResponseHeader(String headerName) {
            this.headerName = headerName;
        }

        public String getHeaderName() {
            return headerName;
        }
    }

    private final CachedResponseData data;
    private final boolean cachedResponse;

    IgnitedHttpResponse(CachedResponseData data, boolean cachedResponse) {
        this.data = data;
        this.cachedResponse = cachedResponse;
    }

    public int getStatusCode() {
        return data.getStatusCode();
    }

    public String getResponseBodyAsString() throws IOException {
        byte[] body = data.getResponseBody();
        return body == null ? null : new String(body, Constants.DEFAULT_ENCODING);
    }

    public boolean isCachedResponse() {
        return cachedResponse;
    }

    /**
     * The answer as a cacheable value, whether or not it came from the cache; pass it to a later
     * get to revalidate.
     */
    public CachedResponseData getCachedResponseData() {
        return data;
    }

    public Object getHeader(ResponseHeader header, Object defaultValue) {
        String value = data.getHeader(header.getHeaderName());
        return value != null ? value : defaultValue;
    }
}
