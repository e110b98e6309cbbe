/*
 * Checks the encoding of data messages. A generated message decodes back, and its header length
 * counts only the content. Generators can be reused without changing the messages they have
 * already made. A NetMessage can be parsed from a stream that returns one byte per read.
 */
package com.ellazo.smart.common.net.data;

import static org.junit.Assert.*;

import com.ellazo.smart.common.net.NetMessage;
import com.ellazo.smart.common.net.NetMessageFactory;
import com.ellazo.smart.common.net.NetMessageGenerator;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class DataMessageImplTest {

    /** An encoded data message decodes back, and its length counts the 5-byte header. */
    @Test
    public void decodeAndLength() {
        byte[] encoded = DataMessageGenerator.generate("abc").encode();
        // Starts from an empty message, whose content decode replaces.
        DataMessage m = new DataMessageImpl(new byte[0]);
        m.decode(encoded);
        assertArrayEquals("abc".getBytes(), m.getContentBytes());
        // The header's length is the content length, 3 for "abc". length() is the size of the
        // whole encoding.
        assertEquals(3, m.getDataHeader().getLength());
        assertEquals(encoded.length, m.length());
    }

    /** A generator used again leaves the message it generated before as it was. */
    @Test
    public void aReusedGeneratorLeavesItsEarlierMessageAlone() {
        NetMessageGenerator gen = new NetMessageGenerator();
        gen.setContentData("abc".getBytes());
        NetMessage first = gen.generate();
        byte[] encoded = first.encode();
        // New content for the generator must not reach the message made from the earlier content.
        gen.setContentData("abcdef".getBytes());
        gen.generate();
        // The first message still encodes to the same bytes after the generator has made a second
        // message.
        assertArrayEquals(encoded, first.encode());
        DataMessageGenerator data = new DataMessageGenerator();
        data.setValue("abc".getBytes());
        DataMessage one = data.generate();
        data.setValue("abcdef".getBytes());
        data.generate();
        // The first data message still reports 3, not the 6 of "abcdef".
        assertEquals(3, one.getDataHeader().getLength());
    }

    /** A socket may hand over a message a few bytes at a time. */
    @Test
    public void netMessageIsReadFromAStreamThatGivesOneByteAtATime() throws Exception {
        NetMessageGenerator gen = new NetMessageGenerator();
        gen.addDataMessage(DataMessageGenerator.generate("abc"));
        // Only the array read is capped at one byte. The single-byte read() passes through
        // unchanged.
        FilterInputStream slow = new FilterInputStream(new ByteArrayInputStream(gen.generateEncode())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // The factory has to keep reading until the whole message has arrived, since each read
        // returns a single byte.
        NetMessage m = NetMessageFactory.getInstance().getNetMessage(slow);
        assertArrayEquals("abc".getBytes(), ((DataMessage) m.getDataMessage().get(0)).getContentBytes());
    }
}
