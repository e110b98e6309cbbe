/*
 * Exposes a connection's decrypted application data as an InputStream, with reads and close
 * delegated to the protocol handler.
 */
package com.ellazo.tls;

import java.io.IOException;
import java.io.InputStream;

/**
 * The application data of a TLS connection as an InputStream.
 */
class TlsInputStream extends InputStream {

	private byte[] buf = new byte[1];

	private TlsProtocol handler;

	TlsInputStream(TlsProtocol handler) {
		this.handler = handler;
	}

	public int read(byte[] buf, int offset, int len) throws IOException {
		return handler.readApplicationData(buf, offset, len);
	}

	public int read() throws IOException {
		if (read(buf, 0, 1) < 0) {
			return -1;
		}
		// Masking returns byte 0xFF as 255, so it is not mistaken for -1, end of stream.
		return buf[0] & 0xff;
	}

	public void close() throws IOException {
		handler.close();
	}
}
