/*
 * Base type for PKCS#7 objects that expose their content and their full encoding.
 */
package com.sg.welleza.api.asn1;

/**
 * SGPKCS7AbstractData class implements PKCS#7.
 *
 */
public abstract class  SGPKCS7AbstractData {
	
	protected byte[] pkcs7Encoded = null;

	public abstract byte[] getContent();
	public abstract byte[] getEncoded();
}
