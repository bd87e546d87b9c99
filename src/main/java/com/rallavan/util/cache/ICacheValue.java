/*
 * Contract for cached values: Serializable for the disk tier, with getContentLength used as the
 * memory-tier weight.
 */
package com.rallavan.util.cache;

import java.io.Serializable;
import java.util.Date;

public interface ICacheValue extends Serializable {

    int getContentLength();

    String getETag();

    Date getLastModified();

    Date getExpires();

    void setExpires(Date expires);
}
