/*
 * Builds data messages from a header plus a content buffer. The type, flag and option setters pass
 * straight to the header, while setValue, appendValue and reset keep the header length equal to
 * the buffer's byte count. generate rebuilds a header from the encoded one and pairs it with a
 * copy of the buffer's bytes. The static helpers do all of this in one call.
 */
package com.ellazo.smart.common.net.data;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DataMessageGenerator
{
	static final Logger log = LogManager.getInstance().getLogger(DataMessageGenerator.class);	

	private DataHeader header = null;
	/**
	 * Stays null until reset, setValue or appendValue runs, so one of them must come before
	 * generate.
	 */
	private ByteArrayOutputStream contentBuffer = null;
	
	public DataMessageGenerator()
	{
		header = DataHeaderFactory.getInstance().getNewDataHeader();
	}
	
	public int getType()
	{
		return header.getType();
	}

	public void setType( int _type )
	{
		header.setType(_type);
	}
	
	public boolean isCompress()
	{
		return header.isCompress();
	}

	public void setCompress(boolean flag)
	{
		header.setCompress(flag);
	}

	public boolean isEncrypt()
	{
		return header.isEncrypt();
	}

	public void setEncrypt(boolean flag)
	{
		header.setEncrypt(flag);
	}

	
	public int getLength()
	{
		return header.getLength();
	}
	
	public boolean isOption(int option)
	{
		return header.isOption(option);
	}
	
	public void setOption(int option, boolean flag)
	{
		header.setOption(option, flag);
	}
	
	/**
	 * Replaces earlier content, so the header length becomes value's length, for example 5 bytes
	 * gives 5.
	 */
	public void setValue(byte[] value)
	{
		this.reset();
		
		try
		{
			contentBuffer.write(value);
			
			header.setLength(contentBuffer.size());
		}
		catch(IOException e)
		{
			
		}
	}
	
	public void reset()
	{
		contentBuffer = new ByteArrayOutputStream(); 
		header.setLength(0);
	}
	
	/**
	 * Adds to the current content, so 3 bytes and then 4 bytes give a header length of 7.
	 */
	public void appendValue(byte[] value)
	{
		try
		{
			if(contentBuffer == null)
				contentBuffer = new ByteArrayOutputStream();
			
			contentBuffer.write(value);
			
			header.setLength(contentBuffer.size());
		}
		catch(IOException e)
		{
			
		}
	}
	
	public DataMessage generate()
	{
		return new DataMessageImpl(DataHeaderFactory.getInstance().getDataHeader(header.encode()), contentBuffer.toByteArray());
	}

	public byte[] generateEncode()
	{
		return generate().encode();
	}
	
	public static DataMessage generate(String value)
	{
		byte[] dataBytes = null;

		try
		{
			// Falls back to the platform default charset.
			dataBytes = value.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			dataBytes = value.getBytes();
		}
		
		return generate(dataBytes);
	}
	
	public static DataMessage generate(byte[] value)
	{
		DataMessageGenerator generator = new DataMessageGenerator();
		generator.setValue(value);
		
		return generator.generate();
	}
	
	
}
