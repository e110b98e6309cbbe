package com.sg.welleza.common.util;

/**
 * Base64 (RFC 4648 alphabet) over BouncyCastle's encoder; api.crypto.SGBase64 is the same thing.
 */
public class Base64 {

    /** One line, no line breaks. */
    public static String encode(byte[] data) {
        return encode(data, false);
    }

    /** With lineBreak, a line break after every 64 characters (PEM lines). */
    public static String encode(byte[] data, boolean lineBreak) {
        String s = new String(org.bouncycastle.util.encoders.Base64.encode(data));
        if (!lineBreak) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 64) {
            // 100 characters give a line of 64 and one of 36, each ending with '\n', the last line
            // too.
            sb.append(s, i, Math.min(s.length(), i + 64)).append('\n');
        }
        return sb.toString();
    }

    /** White space (line breaks of PEM text) is skipped. */
    public static byte[] decode(String data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
