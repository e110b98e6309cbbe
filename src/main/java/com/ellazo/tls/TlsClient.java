/*
 * Runs the client handshake as a state machine. connect sends ClientHello, then reads records
 * until connection_state reaches DONE. doHandshake cuts queued bytes into whole messages, hashes
 * every one but Finished and hands each to processHandshakeMessage. ServerHelloDone sets off the
 * whole client flight. Each ChangeCipherSpec swaps one record-stream suite. The session keeps the
 * pre-master secret, from which initializeCipherSuite derives the master secret with both randoms.
 */
package com.ellazo.tls;

import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Client-Side TLS Library, the counterpart of TlsServer: TLS 1.0 with RSA key exchange. A session
 * given to setSession is offered for resumption; as TlsServer does it, a resumed handshake derives
 * new keys from the session's pre-master secret and both Finished messages cover ClientHello and
 * ServerHello only.
 */
public class TlsClient extends TlsProtocol {

	/**
	 * Full handshake order: CLIENT_HELLO_SEND, SERVER_HELLO_RECEIVED, SERVER_CERTIFICATE_RECEIVED,
	 * optionally CERTIFICATE_REQUEST_RECEIVED, CLIENT_FINISHED_SEND,
	 * SERVER_CHANGE_CIPHER_SPEC_RECEIVED, DONE. A resumed handshake goes from
	 * SERVER_HELLO_RECEIVED straight to SERVER_CHANGE_CIPHER_SPEC_RECEIVED.
	 */
	private static final short CLIENT_HELLO_SEND = 1;

	private static final short SERVER_HELLO_RECEIVED = 2;

	private static final short SERVER_CERTIFICATE_RECEIVED = 3;

	private static final short CERTIFICATE_REQUEST_RECEIVED = 4;

	private static final short CLIENT_FINISHED_SEND = 5;

	private static final short SERVER_CHANGE_CIPHER_SPEC_RECEIVED = 6;

	private static final short DONE = 7;

	/**
	 * The default's empty id goes out as an empty session id, so nothing is offered and
	 * sessionResume stays false.
	 */
	private TlsSession session = new TlsSession(new byte[0], null);

	private boolean sessionResume = false;

	private TlsCipherSuite chosenCipherSuite = null;

	private TlsCertificateSet certSet;

	private CertificateVerifyer verifyer;

	private SGCertificate[] serverCerts;

	private boolean certificateRequested = false;

	public TlsClient(InputStream is, OutputStream os) {
		super(is, os);
	}

	/** The session to offer for resumption; null offers none. */
	public void setSession(TlsSession session) {
		if (session != null) {
			this.session = session;
		}
	}

	/**
	 * Makes the handshake.
	 * 
	 * @param certSet
	 *            - client certificate and key, sent when the server asks; null = none
	 * @param verifyer
	 *            - server certificate verifier
	 * @return the session, to be resumed by a later connection
	 */
	public TlsSession connect(TlsCertificateSet certSet, CertificateVerifyer verifyer) throws IOException {
		this.certSet = certSet;
		this.verifyer = verifyer;
		sendClientHello();
		while (this.connection_state != DONE) {
			this.rs.readData();
		}
		this.tlsInputStream = new TlsInputStream(this);
		this.tlsOutputStream = new TlsOuputStream(this);
		return this.session;
	}

	private void sendClientHello() throws IOException {
		this.clientRandom = new byte[32];
		this.random.nextBytes(this.clientRandom);
		// The first four bytes carry the current Unix time in seconds, big-endian; the other 28
		// stay random.
		int t = (int) (System.currentTimeMillis() / 1000);
		this.clientRandom[0] = (byte) (t >> 24);
		this.clientRandom[1] = (byte) (t >> 16);
		this.clientRandom[2] = (byte) (t >> 8);
		this.clientRandom[3] = (byte) t;

		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		TlsUtils.writeVersion(ba);
		ba.write(this.clientRandom);
		TlsUtils.writeOpaque8(this.session.getId(), ba);
		TlsCipherSuiteManager.writeCipherSuites(ba);
		// One compression method is offered, 0, the null method.
		TlsUtils.writeOpaque8(new byte[] { 0 }, ba);
		writeHandshakeMessage(HP_CLIENT_HELLO, ba.toByteArray());
		this.connection_state = CLIENT_HELLO_SEND;
	}

	@Override
	protected void doHandshake() throws IOException {
		boolean read;
		do {
			read = false;
			// Processing needs the 4-byte header (type, 24-bit length) and all len body bytes.
			// With len 20 and only 10 bytes queued, the loop stops and waits for the next record.
			if (this.handshakeQueue.size() >= 4) {
				byte[] head = new byte[4];
				this.handshakeQueue.read(head, 0, 4, 0);
				ByteArrayInputStream bis = new ByteArrayInputStream(head);
				short type = TlsUtils.readUint8(bis);
				int len = TlsUtils.readUint24(bis);
				if (this.handshakeQueue.size() >= len + 4) {
					byte[] buf = new byte[len];
					this.handshakeQueue.read(buf, 0, len, 4);
					this.handshakeQueue.removeData(len + 4);
					if (log.isDebugEnabled())
						log.debug("TLS: Receive Handshake: type(" + TlsUtils.toTypeString(type) + "), data length= " + len);
					/* The server's Finished is hashed by neither side. */
					if (type != HP_FINISHED) {
						// Header and body are hashed together, as the message appeared on the
						// wire.
						this.rs.hash1.update(head, 0, 4);
						this.rs.hash1.update(buf, 0, len);
						this.rs.hash2.update(head, 0, 4);
						this.rs.hash2.update(buf, 0, len);
						this.rs.hash3.update(head, 0, 4);
						this.rs.hash3.update(buf, 0, len);
					}
					processHandshakeMessage(type, new ByteArrayInputStream(buf));
					read = true;
				}
			}
		} while (read);
	}

	private void processHandshakeMessage(short type, ByteArrayInputStream bis) throws IOException {
		switch (type) {
		case HP_SERVER_HELLO:
			if (this.connection_state != CLIENT_HELLO_SEND) {
				this.failWithError(AL_fatal, AP_unexpected_message);
			}
			TlsUtils.checkVersion(bis, this);
			this.serverRandom = new byte[32];
			TlsUtils.readFully(this.serverRandom, bis);
			byte[] sessionID = TlsUtils.readOpaque8(bis);
			this.chosenCipherSuite = TlsCipherSuiteManager.getCipherSuite(TlsUtils.readUint16(bis), this);
			// Only the null compression method is accepted.
			if (TlsUtils.readUint8(bis) != 0) {
				this.failWithError(AL_fatal, AP_illegal_parameter);
			}
			if (bis.available() > 0) {
				/* extensions: none are used */
				TlsUtils.readOpaque16(bis);
			}
			this.assertEmpty(bis);
			// Resumption holds only when the server echoes the non-empty id offered. Any other id
			// starts a new session under the server's id, with no pre-master secret yet.
			this.sessionResume = sessionID.length > 0 && Arrays.equals(sessionID, this.session.getId());
			if (!this.sessionResume) {
				this.session = new TlsSession(sessionID, null);
			}
			this.connection_state = SERVER_HELLO_RECEIVED;
			break;
		case HP_CERTIFICATE:
			if (this.connection_state != SERVER_HELLO_RECEIVED || this.sessionResume) {
				this.failWithError(AL_fatal, AP_unexpected_message);
			}
			try {
				this.serverCerts = CertificateParser.parse(bis).getCerts();
			} catch (RuntimeException e) {
				log.error(e.getMessage(), e);
				this.failWithError(AL_fatal, AP_bad_certificate);
			}
			this.assertEmpty(bis);
			// An empty list is refused because sendClientKeyExchange encrypts with serverCerts[0].
			if (this.serverCerts.length == 0 || !this.verifyer.isValid(this.serverCerts)) {
				this.failWithError(AL_fatal, AP_bad_certificate);
			}
			this.connection_state = SERVER_CERTIFICATE_RECEIVED;
			break;
		case HP_CERTIFICATE_REQUEST:
			if (this.connection_state != SERVER_CERTIFICATE_RECEIVED) {
				this.failWithError(AL_fatal, AP_unexpected_message);
			}
			/* certificate types and accepted authorities */
			TlsUtils.readOpaque8(bis);
			TlsUtils.readOpaque16(bis);
			this.assertEmpty(bis);
			this.certificateRequested = true;
			this.connection_state = CERTIFICATE_REQUEST_RECEIVED;
			break;
		case HP_SERVER_HELLO_DONE:
			if (this.connection_state != SERVER_CERTIFICATE_RECEIVED
					&& this.connection_state != CERTIFICATE_REQUEST_RECEIVED) {
				this.failWithError(AL_fatal, AP_unexpected_message);
			}
			this.assertEmpty(bis);
			sendClientKeyExchange();
			break;
		case HP_FINISHED:
			if (this.connection_state != SERVER_CHANGE_CIPHER_SPEC_RECEIVED) {
				this.failWithError(AL_fatal, AP_unexpected_message);
			}
			byte[] finishedData = new byte[12];
			TlsUtils.readFully(finishedData, bis);
			this.assertEmpty(bis);
			byte[] verify_data = new byte[12];
			// The expected 12 bytes come from the PRF over the label and hash1's 36-byte digest;
			// doFinal also resets hash1.
			TlsUtils.PRF(this.ms, TlsUtils.toByteArray("server finished"), this.rs.hash1.doFinal(), verify_data);
			if (!Arrays.equals(finishedData, verify_data)) {
				this.failWithError(AL_fatal, AP_handshake_failure);
			}
			// When resuming, the server finishes first, so the client's ChangeCipherSpec and
			// Finished are sent here.
			if (this.sessionResume) {
				sendChangeCipherSpec();
				sendFinished();
			}
			this.connection_state = DONE;
			this.appDataReady = true;
			break;
		default:
			this.failWithError(AL_fatal, AP_unexpected_message);
		}
	}

	/**
	 * Certificate (when asked and we have one), ClientKeyExchange, CertificateVerify,
	 * ChangeCipherSpec and Finished.
	 */
	private void sendClientKeyExchange() throws IOException {
		boolean sendCertificate = this.certificateRequested && this.certSet != null;
		if (sendCertificate) {
			writeHandshakeMessage(HP_CERTIFICATE, this.certSet.getTlsCertificates(TlsCertificateSet.SIGN));
		}

		// The 48-byte pre-master secret starts with version 3.1 and is random otherwise. It is
		// RSA-encrypted with the server certificate's key and sent with a 16-bit length.
		byte[] pms = new byte[48];
		this.random.nextBytes(pms);
		pms[0] = 3;
		pms[1] = 1;
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		try {
			SGRsaCipher cipher = new SGRsaCipher();
			cipher.init(this.serverCerts[0]);
			TlsUtils.writeOpaque16(cipher.doFinal(pms), ba);
			writeHandshakeMessage(HP_CLIENT_KEY_EXCHANGE, ba.toByteArray());

			if (sendCertificate) {
				ba = new ByteArrayOutputStream();
				// The client key signs hash3's MD5 and SHA-1 digest; doFinal resets hash3, which
				// this class reads nowhere else.
				TlsUtils.writeOpaque16(this.certSet.sign(this.rs.hash3.doFinal()), ba);
				writeHandshakeMessage(HP_CERTIFICATE_VERIFY, ba.toByteArray());
			}
		} catch (SGException e) {
			throw new IOException("SGException: " + e.getMessage(), e);
		}
		// Kept in the session so a later resumption can derive keys from it.
		this.session.setPreMasterSecret(pms);

		sendChangeCipherSpec();
		sendFinished();
		this.connection_state = CLIENT_FINISHED_SEND;
	}

	private void sendChangeCipherSpec() throws IOException {
		// The ChangeCipherSpec record itself still goes out under the old write suite; writeSuite
		// is replaced only after it.
		this.rs.writeMessage(RL_CHANGE_CIPHER_SPEC, new byte[] { 1 }, 0, 1);
		// A full handshake derives the master secret here. A resumed one already did so on the
		// server's ChangeCipherSpec.
		if (!this.sessionResume) {
			initializeCipherSuite();
		}
		this.rs.writeSuite = this.chosenCipherSuite;
	}

	private void sendFinished() throws IOException {
		byte[] verify_data = new byte[12];
		TlsUtils.PRF(this.ms, TlsUtils.toByteArray("client finished"), this.rs.hash2.doFinal(), verify_data);
		writeHandshakeMessage(HP_FINISHED, verify_data);
	}

	@Override
	protected void doChangeCipherSpec() throws IOException {
		// Accepted after the client's Finished, or directly after ServerHello when resuming.
		if (this.connection_state == CLIENT_FINISHED_SEND
				|| (this.connection_state == SERVER_HELLO_RECEIVED && this.sessionResume)) {
			if (this.sessionResume) {
				initializeCipherSuite();
			}
			this.rs.readSuite = this.chosenCipherSuite;
			this.connection_state = SERVER_CHANGE_CIPHER_SPEC_RECEIVED;
		} else {
			this.failWithError(AL_fatal, AP_unexpected_message);
		}
	}

	private void initializeCipherSuite() {
		// The seed is clientRandom then serverRandom, 64 bytes. The PRF stretches the pre-master
		// secret into the 48-byte master secret.
		byte[] random = new byte[64];
		System.arraycopy(this.clientRandom, 0, random, 0, 32);
		System.arraycopy(this.serverRandom, 0, random, 32, 32);
		this.ms = new byte[48];
		TlsUtils.PRF(this.session.getPreMasterSecret(), TlsUtils.toByteArray("master secret"), random, this.ms);
		this.chosenCipherSuite.initClient(this.ms, this.clientRandom, this.serverRandom);
	}
}
