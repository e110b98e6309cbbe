/*
 * Reads one framed message, a six-byte header followed by exactly the number of body bytes it
 * declares, and wraps both in a NetMessageImpl. Every overload ends in the stream-based method:
 * byte arrays are wrapped in a stream, and a header plus body are first joined back into one
 * array.
 */
package com.ellazo.smart.common.net;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.ellazo.smart.common.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetMessageFactory
{
	public static final Logger log = LogManager.getInstance().getLogger(NetMessageFactory.class);

	/**
	 * Returns a new factory on each call; the factory keeps no state.
	 */
	public static NetMessageFactory getInstance()
	{
		return new NetMessageFactory();
	}
	
	private NetMessageFactory()
	{
		super();
	}

	public NetMessage getNetMessage( byte[] netMsgBytes ) throws IOException
	{
		return this.getNetMessage( netMsgBytes, true );
	}

	public NetMessage getNetMessage( byte[] netMsgBytes, boolean doDecode ) throws IOException
	{
		return this.getNetMessage( new ByteArrayInputStream(netMsgBytes), doDecode );
	}

	public NetMessage getNetMessage( NetHeader netHeader, byte[] body ) throws IOException
	{
		return getNetMessage( netHeader, body, true );
	}

	public NetMessage getNetMessage( NetHeader netHeader, byte[] body, boolean doDecode ) throws IOException
	{
		// The prefix is the array the header was decoded from. A header built empty has a null
		// buffer and cannot be passed here, and setter changes made after decoding are not part of
		// the prefix.
		byte[] headerBytes = ((NetHeaderImpl)netHeader).getBuffer();
		byte[] bodyBytes = new byte[headerBytes.length + (body.length)];
		System.arraycopy(headerBytes, 0, bodyBytes, 0, headerBytes.length);
		System.arraycopy(body, 0, bodyBytes, headerBytes.length, body.length);
		return getNetMessage(new ByteArrayInputStream(bodyBytes), doDecode);
	}

	public NetMessage getNetMessage( InputStream is ) throws IOException
	{
		return this.getNetMessage( is, true );
	}

	public NetMessage getNetMessage( InputStream is, boolean doDecode ) throws IOException
	{
		byte[] headerBytes = new byte[NetHeader.HEADER_LENGTH];
		// Keep reading until all header bytes have arrived or the stream ends.
		int headerLen = StreamUtils.fillBuffer(is, headerBytes);
		if( headerLen < NetHeader.HEADER_LENGTH )
		{
			throw new IOException("cannot read all header bytes");
		}

		NetHeader  netHeader  = new NetHeaderImpl(headerBytes);

		int bodyLength = netHeader.getLength();
		if( bodyLength < 0 )
		{
			throw new IOException("illegal body length: " + bodyLength);
		}

		// read rest of body data
		int chunkSize = Math.min(bodyLength, 4096);
		ByteArrayOutputStream  bos = new ByteArrayOutputStream(chunkSize);
		byte[] dataBuffer = new byte[chunkSize];

		int remaining = bodyLength;
		while( remaining > 0 )
		{
			int readLen = is.read(dataBuffer, 0, Math.min(remaining, dataBuffer.length));
			if( readLen < 0 )
				break;
			bos.write( dataBuffer, 0, readLen );
			remaining -= readLen;
		}

		bos.flush();

		dataBuffer = bos.toByteArray();

		// A stream that ends early leaves the body short and fails here instead of returning a
		// truncated message.
		if( dataBuffer.length < netHeader.getLength() )
		{
			throw new IllegalStateException("cannot read all data!");
		}

		netHeader.isEncrypt();

		return new NetMessageImpl( netHeader, dataBuffer );
	}
}
