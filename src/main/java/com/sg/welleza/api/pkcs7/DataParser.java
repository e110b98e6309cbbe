package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.exception.SGPkcs7Exception;

/**
 * Reads a PKCS#7 message fed in pieces; for a detached message setDetachedData takes the structure
 * first and update/doFinal then take the content that travels apart from it.
 */
public interface DataParser {

	void setDetachedData(byte[] pkcs7Data) throws SGPkcs7Exception;

	/**
	 * The offset and length overloads read only that slice of in, as the generator's do.
	 */
	byte[] update(byte[] in) throws SGPkcs7Exception;

	byte[] update(byte[] in, int offset, int length) throws SGPkcs7Exception;

	byte[] doFinal() throws SGPkcs7Exception;

	byte[] doFinal(byte[] in) throws SGPkcs7Exception;

	byte[] doFinal(byte[] in, int offset, int length) throws SGPkcs7Exception;

	byte[] getEncoded() throws SGPkcs7Exception;
}
