package com.ellazo.tls;

import java.io.IOException;

/**
 * The record protection of a cipher suite, keyed from the master secret and both randoms.
 */
public abstract class TlsCipherSuite {

	/**
	 * ms is the 48-byte master secret; cr and sr are the 32-byte client and server randoms.
	 */
	protected abstract void initClient(byte[] ms, byte[] cr, byte[] sr);

	protected abstract void initServer(byte[] ms, byte[] cr, byte[] sr);

	/**
	 * Returns a new array holding the record fragment to send.
	 */
	protected abstract byte[] encodePlaintext(short type, byte[] plaintext, int offset, int len);

	protected abstract byte[] decodeCiphertext(short type, byte[] plaintext, int offset, int len,
			TlsProtocol handler) throws IOException;

	protected abstract short getKeyExchangeAlgorithm();

	protected abstract short getCipherSuiteAlgorithm();
}
