package com.rallavan.util;

/**
 * Base64 with the standard alphabet, padded and without line breaks, through android.util.Base64
 * (java.util.Base64 needs API 26).
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encodeBytes(byte[] source) {
        return android.util.Base64.encode(source, android.util.Base64.NO_WRAP);
    }
}
