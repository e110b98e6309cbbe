/*
 * Static helpers that convert between integers and big-endian byte sequences, compare byte arrays
 * by content, and cut a leading or trailing part from an array. No state is kept; every method
 * works only on its arguments.
 */
package com.ellazo.smart.common.util;

public class ByteUtils {
    public static long bytesToLong(byte[] buff, int offset) {
        long val = 0;
        int i;

        // Reads 8 bytes from offset, most significant first. The & 0xFF keeps a negative byte from
        // sign-extending into the higher bits.
        for (i = 0; i <= 7; i++) {
            val = val << 8;
            val += (buff[i + offset] & 0xFF);
        }
        return val;
    }

    public static void longToBytes(byte[] buff, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            // Writes the highest byte first: 0x0102 becomes six zero bytes followed by 01 02.
            buff[i + offset] = (byte) (value >> (8 * (8 - i - 1)));
        }
    }

    public static final int bytesToInt(byte[] array, int offset, int length) {
        int x = 0;
        length += offset;
        // length is turned into an end index. Bytes beyond the fourth shift the earlier ones out
        // of the int.
        for (; offset < length; offset++) {
            x <<= 8;
            x |= array[offset] & 0xff;
        }
        return x;
    }

    public static final byte[] intToBytes(int value) {
        byte[] buffer = new byte[4];
        intToBytes(value, buffer, 0);
        return buffer;
    }

    public static final void intToBytes(int i, byte[] buffer) {
        intToBytes(i, buffer, 0);
    }

    /**
     * 4 바이트 영역을 0 으로 채운 뒤 값의 유효 바이트만 오른쪽 정렬로 기록한다.
     * @param i
     * @param buffer
     * @param startOffset
     */
    public static final void intToBytes(int i, byte[] buffer, int startOffset) {
        for (int j = startOffset; j < startOffset + 4; j++) {
            buffer[j] = 0x00;
        }
        // Counts the bytes the value needs: 0x123 has hex "123", (3+1)/2 gives 2, so the area ends
        // up as 00 00 01 23. Negative values have 8 hex digits and fill all 4 bytes.
        int size = (Integer.toHexString(i).length() + 1) / 2;

        int newStart = startOffset + 4 - size;
        for (int j = 0; j < size; j++) {
            buffer[newStart + j] = (byte) ( (i >>> (8 * (size - 1 - j))) & 0xff);
        }
    }

    /**
     * @param src
     * @param dest
     * @return
     */
    public static boolean equals(byte[] src, byte[] dest) {
        // Arrays of different length are unequal without comparing content.
        if (src.length != dest.length) {
            return false;
        }
        else {
            for (int i = 0; i < src.length; i++) {
                if (src[i] != dest[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 바이트 배열을 Integer로 변환한다.
     * @param buff 변환할 바이트 배열
     * @return Int
     */
    public static int bytesToInt(byte[] buff, int offset) {
        int val = 0;
        int i;

        for (i = 0; i <= 3; i++) {
            val = val << 8;
            val += (buff[i + offset] & 0xFF);
        }
        return val;
    }
    /**
     * 바이트 배열을 Integer로 변환한다.
     * @param buff 변환할 바이트 배열
     * @return int
     */
    public static int bytesToInt(byte[] buff) {
        int val = 0;
        int i;
        for (i = 0; i < buff.length; i++) {
            val = val << 8;
            val += (buff[i] & 0x00FF);
        }
        return val;
    }


    /**
     * byte[] 에서 원하는 바이트 배열을 반환한다.
     * @param buff byte[]
     * @param sub int
     * @param dirt String
     * @return byte[]
     */
    public static byte[] resultByte(byte[] buff, int sub, String dirt) {
        byte[] x = null;
        if (dirt.equals("start")) {
            // For a 10-byte buff and sub 3, "start" returns the first 7 bytes. When sub is not
            // smaller than the length, or dirt matches neither word, the result is null.
            if (buff != null && buff.length - sub > 0) {
                x = new byte[buff.length - sub];
                System.arraycopy(buff, 0, x, 0, buff.length - sub);
            }
        }
        else if (dirt.equals("end")) {
            if (buff != null && buff.length - sub > 0) {
                // For the same 10 bytes and sub 3, "end" returns the last 3 bytes, indexes 7 to 9.
                x = new byte[sub];
                System.arraycopy(buff, buff.length - sub, x, 0, sub);
            }
        }
        return x;
    }
}
