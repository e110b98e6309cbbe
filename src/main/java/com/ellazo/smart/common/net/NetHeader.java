/*
 * Defines the six-byte header that comes before every network message. The header holds a content
 * type, one byte of option flags and the body length, and has methods to turn it into bytes and
 * back.
 */
package com.ellazo.smart.common.net;

public interface NetHeader
{
	public abstract int getLength();
	public abstract int getType();
	public abstract boolean isOption(int optionIdx);
	public abstract boolean isCompress();
	public abstract boolean isEncrypt();
	public abstract boolean isNext();

	public abstract void setLength(int length);
	public abstract void setOption(int optionIdx, boolean boolValue);
	public abstract void setCompress(boolean boolValue);
	public abstract void setEncrypt(boolean boolValue);
	public abstract void setNext(boolean boolValue);
	public abstract void setType(int type);

	public abstract byte[] getBuffer();

	public abstract byte[] encode();
	public abstract void decode(byte[] data);

	public static final int  HEADER_LENGTH   = 6;

	// Definition of content type
	public static final int  ChangeCipherSpec = 20;
	public static final int  Alert            = 21;
	public static final int  Handshake        = 22;
	public static final int  Application      = 23;

	/**
	 * These are bit positions inside the options byte, not masks: index 5 maps to mask 32, 6 to 64
	 * and 7 to 128.
	 */
	public static final int  FLAG_COMPRESS   = 5;
	public static final int  FLAG_ENCRYPT    = 6;
	public static final int  FLAG_NEXT       = 7;
}
