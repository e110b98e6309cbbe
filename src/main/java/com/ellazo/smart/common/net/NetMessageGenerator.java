/*
 * Builds outgoing messages step by step. Callers set type and flags on a header the generator
 * owns, add body bytes or encoded data messages to a buffer, then call generate. The header's body
 * length is kept equal to the buffered byte count. generate snapshots header and body but leaves
 * the buffer in place, so later additions extend the next message.
 */
package com.ellazo.smart.common.net;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.ellazo.smart.common.net.data.DataMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class NetMessageGenerator
{
	public static final Logger log = LogManager.getInstance().getLogger(NetMessageGenerator.class);

	private NetHeader  header = null;
	private ByteArrayOutputStream  contentBuffer;

	public NetMessageGenerator()
	{
		// Each generator owns a fresh header; each message it generates gets a copy of it.
		header = NetHeaderFactory.getInstance().getNewNetHeader();
		contentBuffer = new ByteArrayOutputStream();
	}

	public int getType()
	{
		return header.getType();
	}

	public void setType(int type)
	{
		header.setType(type);
	}

	public boolean isCompress()
	{
		return header.isCompress();
	}
	
	public void setCompress( boolean boolValue )
	{
		header.setCompress(boolValue);
	}

	public boolean isEncrypt()
	{
		return header.isEncrypt();
	}
	
	public void setEncrypt( boolean boolValue )
	{
		header.setEncrypt(boolValue);
	}

	public boolean isNext()
	{
		return header.isNext();
	}
	
	public void setNext( boolean boolValue )
	{
		header.setNext(boolValue);
	}
	
	public int getLength()
	{
		return header.getLength();
	}
	
	/**
	 * Any later content change, and the message constructor itself, overwrite this with the actual
	 * body size.
	 */
	public void setLength(int newLength)
	{
		header.setLength(newLength);
	}
	public boolean isOption( int optionIdx )
	{
		return header.isOption(optionIdx);
	}
	
	public void setOption(int optionIdx, boolean boolValue)
	{
		header.setOption(optionIdx, boolValue);
	}	

	private void addContentBytes( byte[] data )
	{
		try
		{
			contentBuffer.write(data);	
			header.setLength( contentBuffer.size());
		}
		catch(IOException ie)
		{

		}
	}

	private void resetContent()
	{
		contentBuffer = new ByteArrayOutputStream(1024);
		header.setLength( 0 );
	}

	/**
	 * Discards earlier content, unlike addDataMessage, which appends.
	 */
	public void setContentData( byte[] data )
	{
		resetContent();
		addContentBytes( data );
	}

	/**
	 * Appends the datagram's encoded bytes after whatever is already buffered, and the header
	 * length becomes the new total.
	 */
	public void addDataMessage( DataMessage datagram )
	{
		addContentBytes( datagram.encode() );
	}	

	public NetMessage generate()
	{
		NetMessage  message;
		header.isEncrypt();
		byte[] contentBytes = contentBuffer.toByteArray();

		// The message takes a copy of the generator's header, so later changes to the generator
		// leave this message's header as it was.
		message = new NetMessageImpl( NetHeaderFactory.getInstance().getNetHeader(header.encode()), contentBytes );

		return message;
	}

	public byte[] generateEncode()
	{
		return generate().encode();
	}
}
