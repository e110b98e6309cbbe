/*
 * Static Base64 helpers that delegate to common.util.Base64. The String overload encodes the
 * platform-default charset bytes, so non-ASCII text may encode differently from one platform to
 * another.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.common.util.Base64;

/**
 * Base64 of the API; the same thing as common.util.Base64.
 */
public class SGBase64 {

    public static String encode(byte[] data) {
        return Base64.encode(data);
    }

    public static String encode(byte[] data, boolean lineBreak) {
        return Base64.encode(data, lineBreak);
    }

    public static String encode(String data) {
        return Base64.encode(data.getBytes());
    }

    public static byte[] decode(String data) {
        return Base64.decode(data);
    }
}
