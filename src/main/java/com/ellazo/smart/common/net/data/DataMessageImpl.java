/*
 * Pairs a header with content bytes and frames them as header bytes followed directly by content;
 * decode splits a framed array back apart.
 */
package com.ellazo.smart.common.net.data;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class DataMessageImpl implements DataMessage
{
	public static final Logger log = LogManager.getInstance().getLogger(DataMessageImpl.class);	
	
	private DataHeader header = null;
	private byte[] contentBytes = null;
	
	public DataMessageImpl(DataHeader head, byte[] buff)
	{
		this.header = head;
		this.contentBytes = buff;
		// Keeps the header consistent with the content by mutating the caller's header object; a
		// null buff fails here with NullPointerException.
		this.header.setLength(buff.length);
	}
	
	public DataMessageImpl(byte[] all)
	{
		// Treats the whole array as binary content under a new TYPE_BINARY header.
		this(DataHeaderFactory.getInstance().getNewDataHeader(all), all);
	}

	
	@Override
	public byte[] getContentBytes()
	{
		return contentBytes;
	}

	@Override
	public InputStream getContentInputStream()
	{
		return new ByteArrayInputStream(getContentBytes());
	}
	
	@Override
	public DataHeader getDataHeader()
	{
		return header;
	}
	
	@Override
	public int length()
	{
		int header_len = DataHeader.HEADER_LENGTH;
		int data_len = 0;
		
		if( contentBytes != null )
			data_len = contentBytes.length;

		// Example: 10 content bytes give 15; with no content, just 5.
		return (header_len + data_len);
	}
	
	
	@Override
	public byte[] encode()
	{
		if (header == null || getContentBytes() == null)
        {
			throw new IllegalStateException("not initialized!!");
        }
		
		// The header is encoded at call time, so it reflects any option changes made after
		// construction.
		byte[] headerBuff = header.encode();
		byte[] bytes = new byte[headerBuff.length + getContentBytes().length];

        System.arraycopy(headerBuff, 0, bytes, 0, headerBuff.length);
        System.arraycopy(getContentBytes(), 0, bytes, headerBuff.length, getContentBytes().length);
		
		return bytes;
	}

	@Override
	public void decode(byte[] messageBytes)
	{
		if( messageBytes.length < DataHeader.HEADER_LENGTH )
			throw new IllegalArgumentException("illegal data length");
		
		// Content is everything after the first five bytes, whatever length the header itself
		// declares; exactly five bytes give empty content.
		contentBytes = new byte[messageBytes.length - DataHeader.HEADER_LENGTH];

		header = new DataHeaderImpl(Arrays.copyOf(messageBytes, DataHeader.HEADER_LENGTH));
				
		System.arraycopy(messageBytes, DataHeader.HEADER_LENGTH, contentBytes, 0, contentBytes.length);
	}

}
