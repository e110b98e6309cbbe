/*
 * Holds the header fields as plain values and converts them to and from the six-byte form: type in
 * byte 0, option flags in byte 1, body length from byte 2 onward. Setters change only the fields.
 * The array last passed to decode is what getBuffer returns, so it keeps the decoded bytes until
 * decode runs again.
 */
package com.ellazo.smart.common.net;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.ellazo.smart.common.util.ByteUtils;
import com.ellazo.smart.common.util.StringUtils;

public class NetHeaderImpl implements NetHeader
{
	public static final Logger log = LogManager.getInstance().getLogger(NetHeaderImpl.class);

	private int     length = 0;
	private int     type = 0;
	private byte    options = 0;

	private byte[]  headerBytes = null;

	/**
	 * Leaves the raw buffer null, so getBuffer returns null until decode is called.
	 */
	public NetHeaderImpl()
	{
		headerBytes = null;
	}

	public NetHeaderImpl(byte[] data)
	{
		decode(data);
	}

	public void setLength(int len)
	{
		this.length = len;
	}

	public int getLength()
	{
		return length;
	}

	public int getType()
	{
		return type;
	}

	public boolean isOption(int optionIdx)
	{
		if( optionIdx > 7 )
			throw new IllegalArgumentException("Invalid option position!!");

		// Builds a one-bit mask, e.g. index 6 gives 2^6 = 64. The byte is widened to int before
		// masking, and bit 7 still tests true because -128 & 128 is 128.
		int compValue = (optionIdx == 0)?1:(int)Math.pow(2, optionIdx);

		return (options & compValue)>0;
	}

	public boolean isCompress()
	{
		return this.isOption(NetHeader.FLAG_COMPRESS);
	}

	public boolean isEncrypt()
	{
		return this.isOption(NetHeader.FLAG_ENCRYPT);
	}

	public boolean isNext()
	{
		return this.isOption(NetHeader.FLAG_NEXT);
	}

	public void setOption(int optionIdx, boolean boolValue)
	{
		if( optionIdx > 7 )
			throw new IllegalArgumentException("Invalid option position!!");

		if( boolValue )
		{
			options |= (optionIdx == 0)?1:(int)Math.pow(2, optionIdx);
		}
		else
		{
			// Clears one bit by ANDing with the inverted mask, e.g. index 5 gives 32 ^ 0xFF = 223.
			options &= ((optionIdx == 0)?1:(int)Math.pow(2, optionIdx)) ^ 0xFF;
		}
	}

	public void setCompress(boolean boolValue)
	{
		this.setOption( NetHeader.FLAG_COMPRESS, boolValue );
	}

	public void setEncrypt(boolean boolValue)
	{
		this.setOption( NetHeader.FLAG_ENCRYPT, boolValue );
	}

	public void setNext(boolean boolValue)
	{
		this.setOption( NetHeader.FLAG_NEXT, boolValue );
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public byte[] getBuffer()
	{
		return headerBytes;
	}

	public byte[] encode()
	{
		byte[] data = new byte[NetHeader.HEADER_LENGTH];

		data[0] = (byte)type;
		data[1] = options;

		ByteUtils.intToBytes( length, data, 2 );

		if( log.isDebugEnabled() )
		{
			log.debug("Encoded NetHeader: " + StringUtils.bin2printstr(data));
		}

		return data;
	}

	public void decode(byte[] bytes)
	{
		this.headerBytes = bytes;
		if( bytes.length != NetHeader.HEADER_LENGTH )
		{
			throw new IllegalArgumentException("Illegal header bytes:  length="+bytes.length);
		}

		// Read as a signed byte, so type values above 127 come back negative.
		type = bytes[0];
		options = bytes[1];

		length  = ByteUtils.bytesToInt(bytes, 2, 4);

		if( log.isDebugEnabled() )
		{
			log.debug("Decoded NetHeader: " + StringUtils.bin2printstr(bytes));
		}
	}
}
