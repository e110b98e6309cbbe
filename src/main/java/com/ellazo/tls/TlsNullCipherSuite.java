/*
 * Passes records through unchanged, as the suite both directions use until ChangeCipherSpec;
 * keying does nothing.
 */
package com.ellazo.tls;

/**
 * TLS_NULL_WITH_NULL_NULL: the records before ChangeCipherSpec, unprotected.
 */
class TlsNullCipherSuite extends TlsCipherSuite {

	protected void initClient(byte[] ms, byte[] cr, byte[] sr) {
	}

	protected void initServer(byte[] ms, byte[] cr, byte[] sr) {
	}

	protected byte[] encodePlaintext(short type, byte[] plaintext, int offset, int len) {
		// Copies the slice, so callers always get a fresh array of exactly len bytes.
		byte[] result = new byte[len];
		System.arraycopy(plaintext, offset, result, 0, len);
		return result;
	}

	protected byte[] decodeCiphertext(short type, byte[] plaintext, int offset, int len, TlsProtocol handler) {
		return encodePlaintext(type, plaintext, offset, len);
	}

	protected short getKeyExchangeAlgorithm() {
		return 0;
	}

	protected short getCipherSuiteAlgorithm() {
		return 0;
	}
}
