/*
 * Reads a framed message, a five-byte header then as many content bytes as the header's length,
 * from a stream or byte array; the array overloads wrap the range in a stream and share that path.
 */
package com.ellazo.smart.common.net.data;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.ellazo.smart.common.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataMessageFactory
{
	public static final Logger log = LogManager.getInstance().getLogger(DataMessageFactory.class);	

	private static DataMessageFactory instance = null;

	static synchronized public DataMessageFactory getInstance()
	{
		if(instance == null)
		{
			instance = new DataMessageFactory();
		}
		
		return instance;
	}
	
	private DataMessageFactory()
	{
		
	}
	
	public DataMessage getDataMessage(DataHeader header, byte[] data)
	{
		// DataMessageImpl resets the header's length to data.length, overriding any value already
		// set.
		return new DataMessageImpl(header, data);
	}
	
	public DataMessage getDataMessage(byte[] buff) throws IOException
	{
		return getDataMessage(buff, 0, buff.length);
	}
	
	public DataMessage getDataMessage(byte[] buff, int offset) throws IOException
	{
		return getDataMessage(buff, offset, buff.length - offset);
	}

	public DataMessage getDataMessage(byte[] buff, int offset, int len) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(buff, offset, len);
		
		// Bytes past the declared content length in the given range are left unread and ignored.
		return getDataMessage(bais);
	}
	
	public DataMessage getDataMessage(InputStream in) throws IOException
	{
		byte[] headBuff = new byte[DataHeader.HEADER_LENGTH];
		
		int numRead = StreamUtils.fillBuffer(in, headBuff);
		if(numRead < DataHeader.HEADER_LENGTH)
		{
			throw new IOException( "cannot read all header bytes" );
		}
		
		DataHeader dhead = new DataHeaderImpl(headBuff);
		
		// Rejects lengths above 102400 before allocating the content buffer.
		if( dhead.getLength() > 102400 )
		{
			throw new IOException( "Illegal data size, size=" + dhead.getLength() );
		}
		
		byte[] dbuff = new byte[dhead.getLength()];
		
		numRead = StreamUtils.fillBuffer(in, dbuff);
		// Short content, such as a stream that closes mid-message, is an IOException, not a
		// truncated message.
		if(numRead < dhead.getLength())
		{
			throw new IOException( "cannot read all content bytes" );
		}
		
		return new DataMessageImpl(dhead, dbuff);
	}	
}
