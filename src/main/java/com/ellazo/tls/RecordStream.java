/*
 * Frames TLS records over the raw streams. readData reads one record, decodes it with readSuite
 * and passes the plaintext to the protocol. writeMessage encodes with writeSuite and writes header
 * and body in a single write. The protocol classes set the suites and read the hashes directly.
 */
package com.ellazo.tls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The TLS record layer: reads one record at a time and hands its decoded fragment to the protocol,
 * writes messages as records. Handshake messages written are added to the three handshake hashes
 * unless the writer says otherwise.
 */
class RecordStream {

	private TlsProtocol handler;

	private InputStream is;

	private OutputStream os;

	/**
	 * Three copies of one running hash are kept because each doFinal resets its digest: TlsClient
	 * reads hash1 for the server's Finished, hash2 for its own and hash3 for CertificateVerify.
	 */
	CombinedHash hash1 = new CombinedHash();

	CombinedHash hash2 = new CombinedHash();

	CombinedHash hash3 = new CombinedHash();

	TlsCipherSuite readSuite = new TlsNullCipherSuite();

	/**
	 * Both directions start on the same null suite and are switched separately at
	 * ChangeCipherSpec.
	 */
	TlsCipherSuite writeSuite = readSuite;

	RecordStream(TlsProtocol handler, InputStream is, OutputStream os) {
		this.handler = handler;
		this.is = is;
		this.os = os;
	}

	void readData() throws IOException {
		short type = TlsUtils.readUint8(is);
		TlsUtils.checkVersion(is, handler);
		int size = TlsUtils.readUint16(is);
		byte[] buf = new byte[size];
		TlsUtils.readFully(buf, is);
		byte[] result = readSuite.decodeCiphertext(type, buf, 0, size, handler);
		handler.processData(type, result, 0, result.length);
	}

	void writeMessage(short type, byte[] message, int offset, int len) throws IOException {
		writeMessage(type, message, offset, len, true);
	}

	void writeMessage(short type, byte[] message, int offset, int len, boolean updateHash) throws IOException {
		if (type == RecordLayer.RL_HANDSHAKE && updateHash) {
			hash1.update(message, offset, len);
			hash2.update(message, offset, len);
			hash3.update(message, offset, len);
		}
		byte[] ciphertext = writeSuite.encodePlaintext(type, message, offset, len);
		// The header is 5 bytes: type, version and 16-bit length.
		ByteArrayOutputStream record = new ByteArrayOutputStream(ciphertext.length + 5);
		TlsUtils.writeUint8(type, record);
		TlsUtils.writeVersion(record);
		TlsUtils.writeUint16(ciphertext.length, record);
		record.write(ciphertext);
		os.write(record.toByteArray());
		os.flush();
	}

	void close() throws IOException {
		IOException e = null;
		try {
			is.close();
		} catch (IOException ex) {
			e = ex;
		}
		try {
			os.close();
		} catch (IOException ex) {
			e = ex;
		}
		// Both streams are always closed; when both fail, the output stream's exception is thrown.
		if (e != null) {
			throw e;
		}
	}

	void flush() throws IOException {
		os.flush();
	}
}
