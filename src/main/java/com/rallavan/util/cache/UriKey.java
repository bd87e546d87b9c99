/*
 * Turns a URI into a flat cache-key string: the encoded path with punctuation collapsed to '+',
 * followed by suffixes for a fixed list of query parameters in a fixed order. Scheme, host and any
 * other parameters are left out, and equality and hashing use that string alone.
 */
package com.rallavan.util.cache;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.net.URI;

public class UriKey implements CharSequence {

    private final String key;

    public UriKey(String url) {
        this(Uri.parse(url));
    }

    public UriKey(URI uri) {
        this(Uri.parse(uri.toString()));
    }

    public UriKey(Uri uri) {
        final String path = uri.getEncodedPath();
        final StringBuilder sb = new StringBuilder();
        // Each run of . : / , % ? & = becomes one '+'. For example, path /img/a.png with
        // size=2&lang=en yields +img+a+png.s2.en. A null encoded path throws NullPointerException
        // here.
        sb.append(path.substring(0,path.length()).replaceAll("[.:/,%?&=]","+").replaceAll("[+]+", "+"));

        String param = uri.getQueryParameter("size");
        if (param != null) {
			sb.append('.').append('s').append(param);
        }

        param = uri.getQueryParameter("page");
        if (param != null) {
            sb.append('.').append('p').append(param);
        }

        param = uri.getQueryParameter("width");
        if (param != null) {
            sb.append('.').append('w').append(param);
        }

		param = uri.getQueryParameter("height");
		if (param != null) {
			sb.append('.').append('h').append(param);
		}

		// country, lang and section append their value with no tag letter, unlike size, page,
		// width and height.
		param = uri.getQueryParameter("country");
		if (param != null) {
			sb.append('.').append(param);
		}

		param = uri.getQueryParameter("lang");
		if (param != null) {
			sb.append('.').append(param);
		}

		// audio and text add only a flag letter and ignore their value, so audio=0 and audio=1
		// give the same key.
		param = uri.getQueryParameter("audio");
		if (param != null) {
			sb.append('.').append('a');
		}

		param = uri.getQueryParameter("text");
		if (param != null) {
			sb.append('.').append('t');
		}

		param = uri.getQueryParameter("section");
		if (param != null) {
			sb.append('.').append(param);
		}

        key = sb.toString();
    }

    @Override
    public char charAt(int index) {
        return key.charAt(index);
    }

    @Override
    public int length() {
        return key.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return key.subSequence(start, end);
    }

    @NonNull
    @Override
    public String toString() {
        return key;
    }

    /**
     * Hash and equality depend only on key, so two URIs differing just in host or in unlisted
     * parameters count as the same key.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UriKey other = (UriKey) obj;
        if (key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!key.equals(other.key)) {
            return false;
        }
        return true;
    }


}
