/*
 * Holds an entity tag and last-modified date, both fixed at construction, and an expiry date that
 * setExpires can change later. Subclasses must still supply getContentLength, which ICacheValue
 * requires.
 */
package com.rallavan.util.cache;

import java.util.Date;

public abstract class CacheValue implements ICacheValue {

    private static final long serialVersionUID = -4655703017973933787L;

    private final String etag;

    private final Date lastModified;

    /**
     * Unlike the other two fields this one is not final, so setExpires can replace it after
     * construction.
     */
    private Date expires;

    protected CacheValue(final String eTag, final Date lastModified, final Date expires) {
        super();
        this.etag = eTag;
        this.lastModified = lastModified;
        this.expires = expires;
    }

    @Override
    public String getETag() {
        return this.etag;
    }

    @Override
    public Date getLastModified() {
        return this.lastModified;
    }

    @Override
    public Date getExpires() {
        return this.expires;
    }

    @Override
    public void setExpires(final Date expires) {
        this.expires = expires;
    }
}
