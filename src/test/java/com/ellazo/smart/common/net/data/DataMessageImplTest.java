package com.ellazo.smart.common.net.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class DataMessageImplTest {

    /** An encoded data message decodes back, and its length counts the 5-byte header. */
    @Test
    public void decodeAndLength() {
        byte[] encoded = DataMessageGenerator.generate("abc").encode();
        DataMessage m = new DataMessageImpl(new byte[0]);
        m.decode(encoded);
        assertArrayEquals("abc".getBytes(), m.getContentBytes());
        assertEquals(3, m.getDataHeader().getLength());
        assertEquals(encoded.length, m.length());
    }
}
