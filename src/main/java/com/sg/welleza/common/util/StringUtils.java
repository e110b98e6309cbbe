package com.sg.welleza.common.util;

import java.util.Arrays;

/**
 * String helpers; com.ellazo.smart.common.util.StringUtils is the same class.
 */
public class StringUtils {

    /** Lower-case hex, two digits a byte; "" for null. */
    public static String bin2str(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // The 0xf mask after the shift drops sign bits: byte -1 gives "ff", not a negative digit.
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }

    /** Hex dump for logs: upper-case bytes separated by spaces, 16 a line. */
    public static String bin2printstr(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // A line break before every 16th byte, a space between the others: 17 bytes give 16 on
            // the first line and one on the second.
            if (i > 0) sb.append(i % 16 == 0 ? '\n' : ' ');
            // & 0xff formats negative bytes as two digits: -1 gives "FF".
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /** Two digits, zero-padded. */
    public static String d00(int value) {
        // Only 0 to 9 are padded: 5 gives "05", -5 gives "-5", 123 gives "123".
        return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
    }

    /** The text without its CR and LF characters. */
    public static String delCRLF(String s) {
        return s == null ? null : s.replace("\r", "").replace("\n", "");
    }

    /** The text between the first beginMark and the endMark after it (null when a mark is missing). */
    public static String substring(String s, String beginMark, String endMark) {
        // s and both marks must not be null; the end mark is looked for only after the begin mark:
        // ("a[b]c", "[", "]") gives "b".
        int b = s.indexOf(beginMark);
        if (b < 0) return null;
        b += beginMark.length();
        int e = s.indexOf(endMark, b);
        return e < 0 ? null : s.substring(b, e);
    }

    public static boolean equalsBinData(byte[] a, byte[] b) {
        // True when both are null, or both have the same length and bytes.
        return Arrays.equals(a, b);
    }
}
