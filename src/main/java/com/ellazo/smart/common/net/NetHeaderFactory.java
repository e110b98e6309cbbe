/*
 * Builds NetHeader objects from a stream, from raw bytes, or empty, through one shared instance
 * created on first use; each header it returns is a NetHeaderImpl.
 */
package com.ellazo.smart.common.net;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.ellazo.smart.common.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class NetHeaderFactory
{
	public static final Logger log = LogManager.getInstance().getLogger(NetHeaderFactory.class);

	private static NetHeaderFactory instance = null;

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized NetHeaderFactory getInstance()
	{
		if( instance == null )
			instance = new NetHeaderFactory();

		return instance;
	}

	private NetHeaderFactory()
	{
		super();
	}

	// 입력으로 부터 메시지 헤더를 읽어 헤더 객체를 생성한다.
	public NetHeader getNetHeader(InputStream in) throws IOException
	{
		byte[] headerBytes = new byte[NetHeader.HEADER_LENGTH];

		int readLen = StreamUtils.fillBuffer(in, headerBytes);

		// A stream that ends before six bytes arrive gives a short count, which is reported here
		// instead of decoding a partial header.
		if( readLen < NetHeader.HEADER_LENGTH )
		{
			throw new IOException("cannot read NetHeader bytes!!! (" + readLen + ", " + NetHeader.HEADER_LENGTH + ")");
		}

		return new NetHeaderImpl(headerBytes);
	}

	// bytes[]로 부터 메시지 헤더를 해석한여 헤더 객체 생성
	public NetHeader getNetHeader(byte[] headerBytes)
	{
		return new NetHeaderImpl(headerBytes);
	}

	// 새로운 빈 헤더 객체를 생성한다.
	public NetHeader getNewNetHeader()
	{
		return new NetHeaderImpl();
	}
}
