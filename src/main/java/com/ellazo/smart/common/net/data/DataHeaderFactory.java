/*
 * Builds DataHeader instances, all backed by DataHeaderImpl, either by decoding header bytes from
 * a stream or array or by creating a fresh header whose type and length come from content to be
 * sent.
 */
package com.ellazo.smart.common.net.data;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.ellazo.smart.common.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class DataHeaderFactory
{
	public static final Logger log = LogManager.getInstance().getLogger(DataHeaderFactory.class);	

	private static DataHeaderFactory instance = null;

	/**
	 * Lazily creates the shared instance; synchronized so racing first calls get one object.
	 */
	static synchronized public DataHeaderFactory getInstance()
	{
		if(instance == null)
		{
			instance = new DataHeaderFactory();
		}
		
		return instance;
	}
	
	
	private DataHeaderFactory()
	{
		
	}
	
	
	public DataHeader getDataHeader(InputStream in) throws IOException
	{
		byte[] headBuff = new byte[DataHeader.HEADER_LENGTH];
		
		// A stream that ends before five bytes arrive yields an IOException rather than a partly
		// filled header.
		int numRead = StreamUtils.fillBuffer(in, headBuff);
		if(numRead < DataHeader.HEADER_LENGTH)
		{
			throw new IOException( "cannot read NetHeader bytes!!!" );
		}
		
		return new DataHeaderImpl(headBuff);
	}

	public DataHeader getDataHeader(byte[] buff)
	{
		return new DataHeaderImpl(buff);
	}
	
	public DataHeader getNewDataHeader()
	{
		return new DataHeaderImpl();
	}
	
	public DataHeader getNewDataHeader(int _type)
	{
		DataHeader dm = new DataHeaderImpl();
		dm.setType(_type);
		
		return dm;
	}	

	public DataHeader getNewDataHeader(byte[] bytes)
	{
		DataHeader dm = new DataHeaderImpl();
		
		dm.setType(DataHeader.TYPE_BINARY);
		dm.setLength(bytes.length);
		
		return dm;
	}

	public DataHeader getNewDataHeader(String msg)
	{
		DataHeader dm = new DataHeaderImpl();
		
		dm.setType(DataHeader.TYPE_STRING);
		// Length counts encoded bytes in the platform default charset, so non-ASCII text can give
		// more than msg.length(); the string itself is not stored.
		dm.setLength(msg.getBytes().length);
		
		return dm;
	}

}
