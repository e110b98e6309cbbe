/*
 * Pairs a header with a body byte array and encodes them back-to-back as one frame. The
 * header-and-body constructor and appendData set the header's length to the body size. The
 * byte-array constructor keeps whatever length the header bytes declared.
 */
package com.ellazo.smart.common.net;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.ellazo.smart.common.net.data.DataMessageFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetMessageImpl implements NetMessage
{
	public static final Logger log = LogManager.getInstance().getLogger(NetMessageImpl.class);

	protected NetHeader header = null;
	protected byte[] contentBytes = null;

	protected NetMessageImpl()
	{
		super();
	}

	public NetMessageImpl(byte[] inBytes)
	{
		 // At least one body byte is required, so a bare 6-byte header is rejected.
		 if( inBytes.length < (NetHeader.HEADER_LENGTH + 1) )
			throw new IllegalArgumentException("illegal data length");
	
		contentBytes = new byte[inBytes.length - NetHeader.HEADER_LENGTH];

		// the header is parsed from the leading bytes only; the body follows it
		header = new NetHeaderImpl(Arrays.copyOf(inBytes, NetHeader.HEADER_LENGTH));
		System.arraycopy(inBytes, NetHeader.HEADER_LENGTH, contentBytes, 0, contentBytes.length);
	}

	public NetMessageImpl( NetHeader header, byte[] body )
	{
		// The body array is kept by reference, not copied, and the passed header's length is
		// overwritten.
		this.header = header;
		contentBytes = body;
		header.setLength(contentBytes.length);
	}

	public void appendData(byte[] data)
	{
		byte[] newBody;

		// A null body occurs only through the protected no-argument constructor.
		if( contentBytes == null )
		{
			newBody = new byte[data.length];
			System.arraycopy(data, 0, newBody, 0, data.length);
		}
		else
		{
			newBody = new byte[contentBytes.length + data.length];
			System.arraycopy(contentBytes, 0, newBody, 0, contentBytes.length);
			System.arraycopy(data, 0, newBody, contentBytes.length, data.length);
		}

		contentBytes = newBody;
		header.setLength(contentBytes.length);
	}

	public byte[] getBodyBytes()
	{
		return contentBytes;
	}

	public InputStream getBodyInputStream()
	{
		return new ByteArrayInputStream( getBodyBytes() );
	}

	public NetHeader getNetHeader()
	{
		return header;
	}

	public byte[] encode()
	{
		if( header == null || getBodyBytes() == null )
		{
			throw new IllegalStateException("not initialized!!");
		}

		byte[] hb = header.encode();
		byte[] rtn = new byte[hb.length + getBodyBytes().length];
	
		System.arraycopy(hb, 0, rtn, 0, hb.length);			
		System.arraycopy(getBodyBytes(), 0, rtn, hb.length, getBodyBytes().length);

		return rtn;
	}

	public List getDataMessage()
	{
		ByteArrayInputStream  bais = new ByteArrayInputStream(contentBytes);
		List  dataList = new ArrayList();

		// reads data messages until the body is exhausted
		try
		{
			// Ends only when the data message factory throws IOException, so an error partway
			// through a message also stops the loop and returns what was read so far.
			while( true )
				dataList.add( DataMessageFactory.getInstance().getDataMessage( bais ) );
		}
		catch (IOException ioe)
		{
		}

		return dataList;
	}

}
