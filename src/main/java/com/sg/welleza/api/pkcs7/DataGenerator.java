package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.exception.SGPkcs7Exception;

/**
 * Makes a PKCS#7 message from content fed in pieces; what update and doFinal return depends on the
 * message type (the content, its encryption, or nothing), and getEncoded gives the structure.
 */
public interface DataGenerator {

	byte[] update(byte[] in) throws SGPkcs7Exception;

	/**
	 * Only length bytes of in from offset are read; the rest of the array is ignored.
	 */
	byte[] update(byte[] in, int offset, int length) throws SGPkcs7Exception;

	byte[] doFinal() throws SGPkcs7Exception;

	byte[] doFinal(byte[] in) throws SGPkcs7Exception;

	byte[] doFinal(byte[] in, int offset, int length) throws SGPkcs7Exception;

	byte[] getEncoded() throws SGPkcs7Exception;
}
