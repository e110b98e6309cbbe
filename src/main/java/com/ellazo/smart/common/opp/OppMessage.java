/*
 * Frames a message as a 4-byte length, a 1-byte flag and a data block, where the length counts the
 * flag plus the data. A message comes from a whole byte array, from a stream read through
 * readFully, or from the constructor. encode writes length+1, the flag and the data back out. The
 * constructor and setData keep length equal to the data size, and encode sizes its buffer from it.
 */
package com.ellazo.smart.common.opp;

import com.sg.welleza.common.util.ByteUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class OppMessage {
    public static final int LENGTH_FIELD_SIZE = 4;
    public static final int FLAG_FIELD_SIZE = 1;
    private int length = 0;
    private byte flag;
    private byte[] data;

    public static OppMessage getInstance(byte[] msg) {
        // length(4 byte) + flag(1 byte)
        if (msg == null || msg.length < 5) throw new IllegalArgumentException("Illegal Data!");

        byte flag = msg[4];
        int len = ByteUtils.bytesToInt(msg, 0, OppMessage.LENGTH_FIELD_SIZE);
        // The length field includes the flag byte, so one is subtracted: a field of 11 means 10
        // data bytes. The check then rejects a negative result or a length the array cannot hold
        // past its 5-byte header.
        len--;
        if (len < 0 || len > msg.length - OppMessage.LENGTH_FIELD_SIZE - OppMessage.FLAG_FIELD_SIZE) {
            throw new IllegalArgumentException("Illegal Data!");
        }

        // Bytes past the declared length are left out of the copy.
        byte[] buff = new byte[len];
        System.arraycopy(msg, OppMessage.LENGTH_FIELD_SIZE + OppMessage.FLAG_FIELD_SIZE, buff, 0, buff.length);

        return new OppMessage(flag, buff);

    }

    /**
     * Big-endian: {0,0,1,2} gives 258. With more than 4 bytes, the earliest ones shift out of the
     * int.
     */
    static int                      bytesToInt(byte[] buff) {
        int val = 0;
        int i;
        for (i = 0; i < buff.length; i++) {
            val = val << 8;
            val += (buff[i] & 0x00FF);
        }
        return val;
    }

    public static OppMessage getInstance(InputStream is) throws IOException {
        OppMessage msg;
        byte[] len = new byte[LENGTH_FIELD_SIZE];

        // The 4 header bytes are read in full, across as many reads as the stream needs.
        if (readFully(len, is) < len.length) throw new IOException("cannot read header data");
        int dataSize = bytesToInt(len);
        // Accepts 1 to 81920 (80*1024), bounding the allocation below. A value of 1 means a flag
        // with empty data.
        if (dataSize <= 0 || dataSize > 80 * 1024) throw new IOException("Data length is too big");

        byte flag = (byte) (is.read() & 0xff);
        // As in the array form, the flag byte is taken out of the count.
        dataSize--;
        byte[] data = new byte[dataSize];
        if (readFully(data, is) < data.length) throw new IOException("cannot read full data");
        msg = new OppMessage(flag, data);
        return msg;
    }

    /**
     * 지정된 길이 만큼 to 까지 읽는다.
     * @param to byte[]
     * @param from InputStream
     * @return int
     */
    protected static int readFully(byte[] to, InputStream from) throws IOException {
        int bytesRead = 0;
        // Loops because one read may return fewer bytes than asked. It returns only once the array
        // is full; end of stream raises EOFException instead.
        while (bytesRead != to.length) {
            int count = from.read(to, bytesRead, to.length - bytesRead);
            if (count == -1) { // EOF
                throw new EOFException();
            }
            bytesRead += count;
        }
        return bytesRead;
    }

    /**
     * @param flag byte
     * @param userData byte[]
     */
    public OppMessage(byte flag, byte[] userData) {
        this.flag = flag;
        this.data = userData;
        // Null data gives length 0.
        this.length = this.data == null ? 0 : this.data.length;
    }

    /**
     * @param data byte[]
     */
    public void setData(byte[] data) {
        this.data = data;
        this.length = this.data == null ? 0 : this.data.length;
    }

    /**
     * @param flag byte
     */
    public void setFlag(byte flag) {
        this.flag = flag;
    }

    /**
     * @return the Data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return the flag
     */
    public byte getFlag() {
        return flag;
    }

    public byte[] encode() {
        byte[] buff = new byte[length + LENGTH_FIELD_SIZE +
                FLAG_FIELD_SIZE];
        // The field holds the data length plus one to count the flag, matching the decrement in
        // both getInstance methods.
        ByteUtils.intToBytes(buff, 0,  length+1);
        buff[LENGTH_FIELD_SIZE] = flag;
        System.arraycopy(data, 0, buff, LENGTH_FIELD_SIZE + FLAG_FIELD_SIZE, data.length);

        return buff;
    }

}
