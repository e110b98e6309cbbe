package com.sg.welleza.api.pkcs7;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Buffers of the PKCS#7 file codecs. A file starts with a region of empty.length bytes that holds
 * the 4-byte length and the PKCS#7 structure; the streamed content follows it.
 */
public abstract class FileCommon {

	/** Reads of the input; at most 10000 bytes, the size of the codecs' chunk arrays. */
	protected ByteBuffer readBuffer = ByteBuffer.allocate(10000);

	/** The zero placeholder of the length and structure region. */
	protected byte[] empty = new byte[16384];

	/** Holds the largest write: the placeholder, a structure or an encrypted chunk. */
	protected ByteBuffer writeBuffer = ByteBuffer.allocate(empty.length + 1024);

	/** Flips buffer and fills out from it. */
	protected void readValue(ByteBuffer buffer, byte[] out) {
		((Buffer) buffer).flip();
		// out must be no longer than what was put since the last clear, or get throws
		// BufferUnderflowException.
		buffer.get(out);
	}

	/** Flips buffer and moves len bytes of it into out at offset; returns len. */
	protected int readValue(ByteBuffer buffer, byte[] out, int offset, int len) {
		((Buffer) buffer).flip();
		// Fewer than len bytes put since the last clear makes get throw BufferUnderflowException.
		buffer.get(out, offset, len);
		return len;
	}

	/** Puts value into buffer, ready to be written. */
	protected ByteBuffer copyValue(byte[] value, ByteBuffer buffer) {
		((Buffer) buffer).clear();
		// value longer than buffer's capacity throws BufferOverflowException; writeBuffer holds
		// 16384 + 1024 = 17408 bytes.
		buffer.put(value);
		((Buffer) buffer).flip();
		return buffer;
	}
}
