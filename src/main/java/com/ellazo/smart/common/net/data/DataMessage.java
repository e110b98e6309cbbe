/*
 * Declares a message pairing a DataHeader with its content bytes, convertible to and from the
 * framed byte form.
 */
package com.ellazo.smart.common.net.data;

import java.io.InputStream;

public interface DataMessage
{



	public int 			length();
	
	public DataHeader	getDataHeader();

	public byte[] 		getContentBytes();

	public InputStream 	getContentInputStream();
	
	public byte[]		encode();
	
	public void			decode(byte[] messageBytes);
	
}
