/*
 * Sends an OutputStream's writes to the protocol handler as application data; flush and close go
 * there too.
 */
package com.ellazo.tls;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The application data of a TLS connection as an OutputStream.
 */
class TlsOuputStream extends OutputStream {

	private TlsProtocol handler;

	TlsOuputStream(TlsProtocol handler) {
		this.handler = handler;
	}

	public void write(byte[] buf, int offset, int len) throws IOException {
		handler.writeData(buf, offset, len);
	}

	public void write(int b) throws IOException {
		// Only the low 8 bits of b are sent, as OutputStream requires.
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void close() throws IOException {
		handler.close();
	}

	public void flush() throws IOException {
		handler.flush();
	}
}
