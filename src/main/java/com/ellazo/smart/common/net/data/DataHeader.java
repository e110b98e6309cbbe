/*
 * Declares the header that precedes each data message: a type, a content length and option bits,
 * with conversion to and from a fixed HEADER_LENGTH-byte form.
 */
package com.ellazo.smart.common.net.data;

public interface DataHeader
{


	public static final int HEADER_LENGTH = 5;
	public static final int TYPE_BINARY = 0;
	public static final int TYPE_STRING = 1;
	
	/**
	 * Flags are bit positions for isOption and setOption, not masks.
	 */
	public static final int FLAG_COMPRESS = 2;
	public static final int FLAG_ENCRYPT  = 3;

	public byte[]		encode();
	public void			decode(byte[] headBytes);
	public void			setLength( int _length );
	public int			getLength();
	public int			getType();
	public boolean		isOption(int option);
	public boolean		isCompress();
	public boolean		isEncrypt();
	public void			setOption(int option, boolean flag);
	public void			setCompress(boolean flag);
	public void			setEncrypt(boolean flag);
	
	public void			setType( int _type );
}
