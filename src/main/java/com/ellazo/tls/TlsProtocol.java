package com.ellazo.tls;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.tls.ByteQueue;

/**
 * Base for the TLS endpoint. It routes incoming records by content type into per-type queues and
 * keeps the closed and failed flags that gate all later reads and writes.
 */
public abstract class TlsProtocol implements RecordLayer, HandShakeProtocol,
		Alert {

	private static final String TLS_ERROR_MESSAGE = "Internal TLS error";
	static final Logger log = LogManager.getInstance().getLogger(
			TlsProtocol.class);

	private static final BigInteger ONE = BigInteger.valueOf(1);

	private static final BigInteger TWO = BigInteger.valueOf(2);

	private static final byte[] emptybuf = new byte[0];

	protected ByteQueue applicationDataQueue = new ByteQueue();

	protected ByteQueue changeCipherSpecQueue = new ByteQueue();

	protected ByteQueue alertQueue = new ByteQueue();

	protected ByteQueue handshakeQueue = new ByteQueue();

	protected TlsInputStream tlsInputStream = null;

	protected TlsOuputStream tlsOutputStream = null;

	private boolean closed = false;

	private boolean failedWithError = false;

	protected boolean appDataReady = false;

	protected SecureRandom random;

	protected short connection_state = 0;

	protected RecordStream rs;

	protected byte[] clientRandom;

	protected byte[] serverRandom;

	protected byte[] ms;

	/**
	 * Creates its own SecureRandom. The other constructor uses the caller's instance as given.
	 */
	public TlsProtocol(InputStream inputStream, OutputStream outputStream) {
		this.random = new SecureRandom();
		this.rs = new RecordStream(this, inputStream, outputStream);
	}

	public TlsProtocol(InputStream inputStream, OutputStream outputStream,
			SecureRandom sr) {
		this.random = sr;
		this.rs = new RecordStream(this, inputStream, outputStream);
	}

	protected void processData(short protocol, byte[] buf, int offset, int len)
			throws IOException {

		/*
		 * Have a look at the protocol type, and add it the corresponding
		 * queue
		 */
		switch (protocol) {
		// Each byte in this queue is checked on its own by processChangeCipherSpec.
		case 20:
			changeCipherSpecQueue.addData(buf, offset, len);
			processChangeCipherSpec();
			break;
		case 21:
			alertQueue.addData(buf, offset, len);
			processAlert();
			break;
		case 22:
			handshakeQueue.addData(buf, offset, len);
			processHandshake();
			break;
		case 23:
			// failWithError with level 2 always throws, so application data that arrives before
			// the handshake finishes is never queued.
			if (!this.appDataReady) {
				this.failWithError((short) 2, (short) 10);
			}
			applicationDataQueue.addData(buf, offset, len);
			processApplicationData();
			break;
		default:
			/*
			 * Unknown protocols are ignored.
			 */
			break;
		}
	}

	private void processApplicationData() {
		/*
		 * There is nothing we need to do here.
		 */
	}

	private void processHandshake() throws IOException {
		doHandshake();
	}

	private void processAlert() throws IOException {
		if (log.isDebugEnabled())
			log.debug("do processAlert()");

		// Alerts are taken two bytes at a time. A single trailing byte stays queued until the next
		// alert record completes it.
		while (this.alertQueue.size() >= 2) {
			/* An alert is always 2 bytes. Read the alert */
			byte[] tmp_buf = new byte[2];
			this.alertQueue.read(tmp_buf, 0, 2, 0);
			this.alertQueue.removeData(2);
			short level = (short) tmp_buf[0];
			short description = (short) tmp_buf[1];
			if (level == 2) {
				/*
				 * This is a fatal error.
				 */
				this.failedWithError = true;
				// Closed is set before the stream is closed, so later failWithError calls throw
				// instead of sending another alert.
				this.closed = true;
				/*
				 * Now try to Close the Stream. If an exception is thrown we will
				 * continue anyway.
				 */
				try {
					this.rs.close();
				} catch (Exception ex) {
				}

				throw new IOException(AlertMessage.getMessage(description)
						+ " Received !");

			} else {
				/* close_notify is answered with our own close_notify */
				if (description == 0) {
					// Any other warning alert is consumed and ignored.
					this.failWithError((short) 1, (short) 0);
				}
			}
		}
	}

	private void processChangeCipherSpec() throws IOException {
		if (log.isDebugEnabled())
			log.debug("TLS: ChangeCipherSpec Message Received.");

		while (this.changeCipherSpecQueue.size() > 0) {
			/* A change cipher spec message is only one byte with the value 1 */
			byte[] b = new byte[1];
			this.changeCipherSpecQueue.read(b, 0, 1, 0);
			this.changeCipherSpecQueue.removeData(1);
			if (b[0] != 1) {
				this.failWithError((short) 2, (short) 10);
			} else {
				this.doChangeCipherSpec();
			}
		}
	}

	protected int readApplicationData(byte[] buf, int offset, int len)
			throws IOException {
		// Data already queued is returned even after close or failure. The flags are checked only
		// once the queue is empty.
		while (this.applicationDataQueue.size() == 0) {
			/*
			 * We need to read some data
			 */
			if (this.failedWithError) {
				/*
				 * Something went terribly wrong, we should throw an IOException
				 */
				throw new IOException(TLS_ERROR_MESSAGE);
			}
			if (this.closed) {
				/*
				 * Connection has been closed, there is no more data to read.
				 */
				return -1;
			}

			try {
				this.rs.readData();
			} catch (IOException e) {
				// A read failure before any handshake state is set becomes an
				// IllegalStateException, and no alert is sent.
				if (this.connection_state == 0) {
					throw new IllegalStateException("ILLEGAL_CONNECT");
				} else {
					if (!this.closed) {
						this.failWithError((short) 2, (short) 80);
					}
					throw e;
				}
			} catch (RuntimeException e) {
				if (!this.closed) {
					this.failWithError((short) 2, (short) 80);
				}
				throw e;
			}
		}

		// Never returns more than is queued. For example, len 100 with 30 queued returns 30 and
		// leaves the queue empty.
		len = Math.min(len, this.applicationDataQueue.size());
		this.applicationDataQueue.read(buf, offset, len, 0);
		this.applicationDataQueue.removeData(len);
		return len;
	}

	protected void writeData(byte[] buffer, int offset, int length)
			throws IOException {
		if (this.failedWithError) {
			/*
			 * Something went terribly wrong, we should throw an IOException
			 */
			throw new IOException(TLS_ERROR_MESSAGE);
		}
		if (this.closed) {
			/*
			 * Connection has been closed, we cannot write more data
			 */
			throw new IOException(
					"Sorry, connection has been closed, you cannot write more data");
		}

		/*
		 * Write an empty application data record first.
		 */
		this.rs.writeMessage((short) 23, emptybuf, 0, 0);

		// Do-while, so length 0 still sends one empty record after the leading one. For example,
		// 40000 bytes go out as 16384, 16384 and 7232.
		do {
			/*
			 * We are only allowed to write fragments up to 2^14 bytes.
			 */
			int n = Math.min(length, 1 << 14);

			try {
				this.rs.writeMessage((short) 23, buffer,
						offset, n);
			} catch (IOException e) {
				if (!this.closed) {
					this.failWithError((short) 2, (short) 80);
				}
				throw e;
			} catch (RuntimeException e) {
				if (!this.closed) {
					this.failWithError((short) 2, (short) 80);
				}
				throw e;
			}

			offset += n;
			length -= n;
		} while (length > 0);
	}

	public OutputStream getOutputStream() {
		return this.tlsOutputStream;
	}

	public InputStream getInputStream() {
		return this.tlsInputStream;
	}

	/**
	 * Sends at most one alert per connection. Once closed, every call throws, including
	 * warning-level calls, which is why close() checks closed first. A level 2 call never returns
	 * normally.
	 */
	protected void failWithError(short alertlevel, short alerttype)
			throws IOException {
		/*
		 * Check if the connection is still open.
		 */
		if (this.closed) {
			throw new IOException(AlertMessage.getMessage(alerttype));
		}

		/*
		 * Really only needed for fatal errors, but lets do it anyway
		 */
		byte[] error = new byte[2];
		error[0] = (byte) alertlevel;
		error[1] = (byte) alerttype;

		// Set before the write, so a failure inside writeMessage that reenters here throws rather
		// than writing again.
		this.closed = true;
		if (alertlevel == 2) {
			/*
			 * This is a fatal message.
			 */
			this.failedWithError = true;
		}
		this.rs
				.writeMessage((short) 21, error, 0, 2);
		this.rs.close();
		if (alertlevel == 2) {
			throw new IOException(AlertMessage.getMessage(alerttype));
		}
	}

	public void close() throws IOException {
		if (!this.closed) {
			this.failWithError((short) 1, (short) 0);
		}
	}

	protected abstract void doHandshake() throws IOException;

	protected abstract void doChangeCipherSpec() throws IOException;

	/**
	 * Used after parsing each handshake body. Trailing bytes are fatal.
	 */
	protected void assertEmpty(ByteArrayInputStream is) throws IOException {
		if (is.available() > 0)
			failWithError((short) 2, (short) 50);
	}

	protected void flush() throws IOException {
		this.rs.flush();
	}
	
	
	public void writeHandshakeMessage(short type, byte[] cDATA) throws IOException {
		writeHandshakeMessage(type, cDATA, true);
	}
	

	public void writeHandshakeMessage(short type, byte[] cDATA, boolean isHash) throws IOException {
		
		if (log.isDebugEnabled()) {
			log.debug("TLS: Responsed Handshake: type(" + type + "): "
					+ TlsUtils.toTypeString(type) + " ,length="
					+ cDATA.length);
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		TlsUtils.writeUint8(type, bos);
		// Handshake header is one type byte plus a 24-bit length. For example, an empty type 14
		// body gives 0E 00 00 00.
		TlsUtils.writeUint24(cDATA.length, bos);
		bos.write(cDATA);
		
		byte[] tlsData = bos.toByteArray();
		this.rs.writeMessage((short) 22,
				tlsData, 0, tlsData.length, isHash);
	}
}
