/*
 * Holds one immutable, serializable store banner whose identity is its server id alone.
 */
package com.rallavan.model;

import java.io.Serializable;

public class StoreBanner implements Serializable {
    
    private static final long serialVersionUID = -5946333866039864467L;

    private final long serverId;

    private final String imageUrl;
    
    private final String link;
    
    private final String text;
    
    private final int backgroundColor;
    
    private final int textColor;

    public StoreBanner(long serverId, String imageUrl, String link, String text, int backgroundColor, int textColor) {
        this.serverId = serverId;
        this.imageUrl = imageUrl;
        this.link = link;
        this.text = text;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public long getServerId() {
        return serverId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }
    
    public String getText() {
        return text;
    }
    
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }    

    /**
     * Two banners are equal when they have the same class and the same serverId, even if their
     * image, link, text or colors differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StoreBanner other = (StoreBanner) obj;
        if (serverId != other.serverId)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((Long) serverId).hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Renders just the server id in decimal, such as "5".
        return Long.valueOf(serverId).toString();
    }
}
