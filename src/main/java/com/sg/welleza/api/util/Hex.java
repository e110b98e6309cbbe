/*
 * Turns bytes into lower-case hex text through BouncyCastle's encoder.
 */
package com.sg.welleza.api.util;

/**
 * Hex encoding.
 */
public class Hex {

    /** Lower-case hex. */
    public static String encode(byte[] data) {
        return new String(org.bouncycastle.util.encoders.Hex.encode(data));
    }
}
