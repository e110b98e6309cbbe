/*
 * Runs the server side of a TLS handshake over the streams handed to the constructor, then marks
 * the connection ready for application data. Before any message arrives, init must supply the
 * session manager, certificate set and client-certificate verifier, and start must create the
 * record streams. doHandshake parses queued handshake messages and moves connection_state forward.
 * A ClientHello triggers sendServerHello, which either resumes a stored session or sends the full
 * certificate flight. doChangeCipherSpec and the Finished case then install the cipher suite
 * derived in initializeCipherSuite. The client and server random values, the master secret, the
 * session and the chosen suite are instance fields that every step shares.
 */
package com.ellazo.tls;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.common.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Server-Side TLS Library
 * 
 */
public class TlsServer extends TlsProtocol {

	static final Logger log = LogManager.getInstance().getLogger(
			TlsProtocol.class);

	private static final short SERVER_HELLO_SEND = 1;

	private static final short CLIENT_HELLO_RECEIVED = 2;

	private static final short CLIENT_CERTIFICATE_RECEIVED = 3;

	private static final short CLIENT_KEY_EXCHANGE_RECEIVED = 4;

	private static final short SERVER_KEY_EXCHANGE_SEND = 7;

	private static final short SERVER_VERIFICATION_SEND = 8;

	private static final short SERVER_CHANGE_CIPHER_SPEC_SEND = 9;

	private static final short SERVER_FINISHED_SEND = 10;

	private static final short CLIENT_CHANGE_CIPHER_SPEC_RECEIVED = 11;


	private static final short DONE = 12;

	/**
	 * Supplies the server certificate chain and decrypts the client's encrypted pre-master secret.
	 */
	private TlsCertificateSet certSet;

	/**
	 * First certificate of the client's chain. It stays null when the client sends an empty list
	 * or no Certificate message.
	 */
	private SGCertificate clientCert = null;

	/**
	 * Set only by a CertificateVerify whose signature checks against clientCert.
	 * doChangeCipherSpec refuses to go on when a client certificate is present but unverified.
	 */
	private boolean clientCertVerified = false;

	/**
	 * Picked from the ClientHello list by TlsCipherSuiteManager. It is null until then, so
	 * sendServerHello and the key-exchange case depend on a ClientHello arriving first.
	 */
	private TlsCipherSuite chosenCipherSuite = null;

	private boolean extendedServerHello;

	TlsSessionManager sessionMgr = null;

	private CertificateVerifyer verifyer = null;

	/**
	 * Holds an empty id until the ClientHello case replaces it with a session from sessionMgr,
	 * either a stored one or a new one.
	 */
	private TlsSession session = new TlsSession(new byte[0], null);

	/**
	 * True when the ClientHello's session id matched a stored session. This makes the server send
	 * ChangeCipherSpec and Finished right after ServerHello and skip them after the client's
	 * Finished.
	 */
	private boolean sessionResume = false;
	/**
	 * default Constructor
	 * 
	 * @param is
	 *            - TLS handshake input stream
	 * @param os
	 *            - TLS handshake output stream
	 */
	public TlsServer(InputStream is, OutputStream os) {
		super(is, os);
	}

	/**
	 * Constructor for Secure Random
	 * 
	 * @param is
	 *            -TLS handshake input stream
	 * @param os
	 *            -TLS handshake output stream
	 * @param sr
	 *            - Secure Random Object
	 */
	public TlsServer(InputStream is, OutputStream os, SecureRandom sr) {
		super(is, os, sr);
	}

	/**
	 * init - TLS handshake
	 * 
	 * @param sessionMgr
	 *            - session manager
	 * @param certSet
	 *            - server certificate set
	 * @param verifyer
	 *            - client certificate verifier
	 * @throws IOException
	 * @throws CertificateException
	 * @throws CertValidatorException
	 */
	public void init(TlsSessionManager sessionMgr, TlsCertificateSet certSet,
			CertificateVerifyer verifyer) throws IOException,
			CertificateException, CertValidatorException {
        // Only stores the three collaborators. It must run before a ClientHello, Certificate or
        // ClientKeyExchange is handled, because those cases dereference them.
        this.sessionMgr = sessionMgr;
		this.certSet = certSet;
		this.verifyer = verifyer;
	}

	/**
	 * TLS starter
	 * 
	 * @throws IOException
	 */
	public void start() throws IOException {
		// Both streams are built around this object, so they can hand received handshake data back
		// to doHandshake.
		this.tlsInputStream = new TlsInputStream(this);
		this.tlsOutputStream = new TlsOuputStream(this);
	}

	/**
	 * Sends the ServerHello handshake message
	 * 
	 * @throws IOException
	 */
	public void sendServerHello() throws IOException {

		// 32 random bytes whose first four are then overwritten with the current Unix time in
		// seconds, most significant byte first. For example, t = 0x01020304 gives the prefix 01 02
		// 03 04.
		this.serverRandom = new byte[32];
		this.random.nextBytes(this.serverRandom);
		int t = (int) (System.currentTimeMillis() / 1000);
		this.serverRandom[0] = (byte) (t >> 24);
		this.serverRandom[1] = (byte) (t >> 16);
		this.serverRandom[2] = (byte) (t >> 8);
		this.serverRandom[3] = (byte) (t);

		// The body is built as version, server random, session id with a one-byte length, the
		// chosen suite as two bytes and a single zero byte.
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		TlsUtils.writeVersion(ba);
		ba.write(this.serverRandom);
		TlsUtils.writeOpaque8(session.getId(), ba);
		TlsUtils.writeUint16(chosenCipherSuite.getCipherSuiteAlgorithm(), ba);
		TlsUtils.writeUint8((short) 0, ba);

		Hashtable clientExtensions = new Hashtable();

		this.extendedServerHello = !clientExtensions.isEmpty();
		if (this.extendedServerHello) {
			ByteArrayOutputStream ex = new ByteArrayOutputStream();
			Enumeration e = clientExtensions.keys();
			while (e.hasMoreElements()) {
				Integer ext_type = (Integer) e.nextElement();
				byte[] ext_data = (byte[]) clientExtensions.get(ext_type);
				TlsUtils.writeUint16(ext_type.intValue(), ex);
				TlsUtils.writeOpaque16(ext_data, ex);
			}
			TlsUtils.writeOpaque16(ex.toByteArray(), ba);
		}

		if (log.isDebugEnabled()) {
			StringBuffer dbs = new StringBuffer();
			dbs.append("\n=========================================\n");
			dbs.append("TLS: SERVER HELLO Handshake responsed\n");
			dbs
					.append("===========================================\n");
			dbs
					.append("Server Random: "
							+ StringUtils.bin2printstr(this.serverRandom)
							+ "\n");
			dbs.append("Server Session: "
					+ StringUtils.bin2printstr(this.session.getId()) + "\n");
			dbs.append("Server ChipherSuite: "
					+ chosenCipherSuite.getCipherSuiteAlgorithm() + "\n");
			log.debug(dbs.toString());
		}
		// Sent as handshake type 2. The flight that follows depends on whether the ClientHello
		// resumed a session.
		this.writeHandshakeMessage((short) 2, ba.toByteArray());

		// Resumption uses the stored session's pre-master secret. It installs the write suite and
		// sends Finished at once, leaving connection_state at SERVER_FINISHED_SEND so the client's
		// ChangeCipherSpec takes the second branch of doChangeCipherSpec.
		if(this.sessionResume) {

	        sendChangeCipherSpec();
	        this.rs.writeSuite = this.chosenCipherSuite;
			initializeCipherSuite(this.rs.writeSuite,
					this.session.getPreMasterSecret());
		    sendFinished();
		} else {			

			// A full handshake sends Certificate, the key-exchange step (currently empty),
			// CertificateRequest and ServerHelloDone in that order, then waits in
			// SERVER_HELLO_SEND.
			sendServerCertificate();
			sendSeverKeyExchange();
			sendCertificateRequest();
			sendServerHelloDone();
			this.connection_state = SERVER_HELLO_SEND;
		}
	}

	public void sendServerCertificate() throws IOException {

		// The certificate set supplies the already encoded Certificate body, which is written
		// unchanged as handshake type 11.
		byte[] cDATA = this.certSet.getTlsCertificates(1);
		this.writeHandshakeMessage((short) 11, cDATA);
	}

	public void sendCertificateRequest() throws IOException {

		// The body is a one-byte-length list of certificate types with the single entry 1,
		// followed by AuthorityPolicy's encoding with a two-byte length prefix.
		ByteArrayOutputStream ba = new ByteArrayOutputStream();

		/* certificate types */
		TlsUtils.writeOpaque8(new byte[] { (byte) 1 }, ba);

		/* accepted certificate authorities */
		TlsUtils.writeOpaque16(AuthorityPolicy.getInstance().encode(), ba);

		this.writeHandshakeMessage((short) 13, ba.toByteArray());
	}

	public void sendServerHelloDone() throws IOException {
		// ServerHelloDone has an empty body.
		this.writeHandshakeMessage((short) 14, new byte[0]);
	}

	/**
	 * Handshake Message Handler
	 * 
	 * 
	 */
	@Override
	protected void doHandshake() throws IOException {
		// Each pass handles at most one complete message. The loop repeats only while a message
		// was consumed, so a partial message stays queued until more bytes arrive.
		boolean read;
		do {
			read = false;
			// The header is one type byte and a three-byte length, read without removing it from
			// the queue.
			if (this.handshakeQueue.size() >= 4) {
				/*
				 * Now that we (the server) has received atleast 4 bytes, we
				 * can now decode the handshake message header
				 */
				byte[] buffer = new byte[4];
				this.handshakeQueue.read(buffer, 0, 4, 0);
				ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
				short type = TlsUtils.readUint8(bis);
				int len = TlsUtils.readUint24(bis);

				if (log.isDebugEnabled())
					log.debug("TLS: Receive Handshake: type("
							+ TlsUtils.toTypeString(type) + "), data length= "
							+ len);

				// For example, with 10 bytes queued and a header length of 8, the 12 needed bytes
				// are not all there yet. Nothing is removed and the loop ends.
				if (this.handshakeQueue.size() >= (len + 4)) {
					/*
					 * The complete handshake message is in our buffer. Read
					 * it from the queue
					 */
					byte[] buf = new byte[len];
					this.handshakeQueue.read(buf, 0, len, 4);
					// Header and body are dropped only after the body has been copied out, so the
					// next pass starts at the next message.
					this.handshakeQueue.removeData(len + 4);

					/*
					 * Update Handshake Message Digests. Finished message must
					 * not updated.
					 */
					if (type != 20) {
						// Three running digests are kept. hash1 covers every received message and
						// feeds the server Finished. hash2 leaves out Finished and checks the
						// client Finished. hash3 also leaves out CertificateVerify and is what
						// that message's signature covers.
						this.rs.hash2.update(buffer, 0, 4);
						this.rs.hash2.update(buf, 0, len);
						/*
						 * CertificateVerify message must not be updated.
						 */
						if (type != 15) {
							this.rs.hash3.update(buffer, 0, 4);
							this.rs.hash3.update(buf, 0, len);
						}
					}

					/* Add the handshake message to the hash calculation */
					this.rs.hash1.update(buffer, 0, 4);
					this.rs.hash1.update(buf, 0, len);

					bis = new ByteArrayInputStream(buf);

					switch (type) {

					case 11:
						/*
						 * Client certificate
						 */
						if (this.connection_state != SERVER_HELLO_SEND) {
							// A client Certificate is accepted only right after the server's
							// ServerHelloDone flight. Otherwise the handshake fails.
							this.failWithError((short) 2,
									(short) 10);
						} else {
							CertificateParser parser = null;
							try {
								parser = CertificateParser.parse(bis);
							} catch (Exception e) {
								log.error(e.getMessage(), e);
								this.failWithError((short) 2, (short) 43);
							}

							// The body must hold nothing beyond the certificate list.
							this.assertEmpty(bis);
							// An empty list is a client without a certificate, as when it sends no Certificate message.
							if (parser.certs.length == 0) {
								this.connection_state = CLIENT_CERTIFICATE_RECEIVED;
								break;
							}
							// Only the leaf certificate is kept for the later CertificateVerify
							// check. The whole chain goes to the verifier.
							this.clientCert = parser.certs[0];

							// The leaf must pass the key-usage check for usage 0, and the chain
							// must be accepted by the verifier supplied to init. Otherwise the
							// handshake fails.
							if (!KeyUsage.validateKeyUsage(clientCert,
									0)) {
								this.failWithError((short) 2,
										(short) 46);
							}

							if (!verifyer.isValid(parser.getCerts())) {
								this.failWithError((short) 2,
										(short) 90);
							}
						}

						this.connection_state = CLIENT_CERTIFICATE_RECEIVED;
						break;
					case 15:
						/*
						 * CertificateVerify: the client certificate's signature
						 * over the handshake messages before it (hash3), made as
						 * TlsCertificateSet.sign makes it.
						 */
						byte[] signature = TlsUtils.readOpaque16(bis);
						// The message carries one signature with a two-byte length. When no client
						// certificate was received, it is read and ignored.
						this.assertEmpty(bis);
						if (this.clientCert != null) {
							try {
								SGSignVerifier verifier = new SGSignVerifier(this.clientCert.getSigAlgName());
								verifier.init(this.clientCert);
								// The signature is checked over the finished hash3 digest, not
								// over the raw messages, using the certificate's own signature
								// algorithm. A crypto exception is only logged, which leaves
								// clientCertVerified false and leads to failure.
								verifier.update(this.rs.hash3.doFinal());
								this.clientCertVerified = verifier.verify(signature);
							} catch (SGException e) {
								log.error(e.getMessage(), e);
							}
							if (!this.clientCertVerified) {
								this.failWithError((short) 2, (short) 51);
							}
						}
						/* read is still false, so the loop ends here */
						continue;
					case 1:
						/*
						 * Store The Random Value
						 */
						TlsUtils.checkVersion(bis, this);

						// The ClientHello is read as version, 32-byte client random, session id,
						// suite list, compression list and an optional extension block.
						this.clientRandom = new byte[32];
						TlsUtils.readFully(this.clientRandom, bis);

						byte[] sessionID = TlsUtils.readOpaque8(bis);
				        if(log.isDebugEnabled()) {
						    log.debug("TLS(" + this.sessionMgr.size() + ") Received SessionID: " + StringUtils.bin2printstr(sessionID));
						}
						// A session id the manager knows turns on resumption. Any other id gets a
						// fresh session.
						this.session = this.sessionMgr.getSession(sessionID);
						if(this.session == null) {
						    this.session = sessionMgr.newSession();
						} else { 
						    this.sessionResume = true;
						}

						// The length prefix counts bytes and each suite takes two, so a length of
						// 6 gives 3 suites.
						int cs_count = TlsUtils.readUint16(bis) / 2;
						int[] clientCSList = new int[cs_count];

						for (int i = 0; i < cs_count; i++) {
							clientCSList[i] = TlsUtils.readUint16(bis);
						}
						this.chosenCipherSuite = TlsCipherSuiteManager
								.getCipherSuite(clientCSList, this);

						byte[] cm = TlsUtils.readOpaque8(bis);
						// The first listed compression method must be 0, otherwise the handshake
						// fails.
						if (cm[0] != 0) {
							this.failWithError((short) 2, (short) 47);
						}

						if (bis.available() > 0) {
							byte[] tmp = TlsUtils.readOpaque16(bis);

							/* Integer -> byte[] */
							Hashtable serverExtensions = new Hashtable();
							ByteArrayInputStream seis = new ByteArrayInputStream(
									tmp);
							while (seis.available() > 0) {
								int extType = TlsUtils.readUint16(seis);
								byte[] extValue = TlsUtils.readOpaque16(seis);
								serverExtensions.put(new Integer(extType),
										extValue);
							}

						}
						this.assertEmpty(bis);

						// The state is set before sendServerHello, which then moves it on to
						// SERVER_HELLO_SEND or, when resuming, to SERVER_FINISHED_SEND.
						this.connection_state = CLIENT_HELLO_RECEIVED;

						if (log.isDebugEnabled()) {
							StringBuffer dbs = new StringBuffer();
							dbs
									.append("\n=========================================\n");
							dbs.append("TLS: CLIENT HELLO Handshake Received\n");
							dbs
									.append("=========================================\n");
							dbs.append("Client Random: "
									+ StringUtils.bin2printstr(this.clientRandom)
									+ "\n");
							dbs.append("Client Session: "
									+ StringUtils.bin2printstr(sessionID) + "\n");
							dbs.append("Client Cipher: ");
							for (int i = 0; i < cs_count; i++) {
								dbs.append(Integer.toString(clientCSList[i])
										+ (((i + 1) == cs_count) ? "\n"
												: " , "));
							}
							dbs.append("Compress Method: "
									+ StringUtils.bin2printstr(cm) + "\n");
							log.debug(dbs.toString());
						}

						/*
						 * Create ServerHello
						 */
						sendServerHello();
						break;
					case 16:

						// ClientKeyExchange is allowed with or without a prior client Certificate,
						// but only for suites whose key-exchange algorithm code is 1.
						if (this.connection_state != SERVER_HELLO_SEND
								&& this.connection_state != CLIENT_CERTIFICATE_RECEIVED) {
							this.failWithError((short) 2,
									(short) 10);
						} else if (this.chosenCipherSuite
								.getKeyExchangeAlgorithm() != 1) {
							this.failWithError((short) 2,
									(short) 10);
						} else {
							/*
							 * extract the encrypted Pre-Master Secret
							 */
							byte[] encryptedPreMaster_secret = TlsUtils
									.readOpaque16(bis);

							// The pre-master secret is stored in the session, so a later
							// resumption can reuse it. A crypto failure becomes an IOException
							// carrying only the message.
							try {
								/*
								 * Decrypt the pre_master_secret
								 */
								session.setPreMasterSecret(this.certSet
										.decrypt(encryptedPreMaster_secret));
							} catch (SGCryptoException e) {
								throw new IOException(
										"SGCryptoException: " + e.getMessage());
							}
						}
						this.assertEmpty(bis);
						this.connection_state = CLIENT_KEY_EXCHANGE_RECEIVED;
						break;
					case 20:
						// The client Finished must follow the client's ChangeCipherSpec.
						if (this.connection_state != CLIENT_CHANGE_CIPHER_SPEC_RECEIVED) {
							this.failWithError((short) 2,
									(short) 10);
						}

						// Its 12 bytes are compared with the PRF of the master secret, the label
						// "client finished" and the 36-byte hash2 digest. The handshake fails on a
						// mismatch.
						byte[] finishedData = new byte[12];
						TlsUtils.readFully(finishedData, bis);
						this.assertEmpty(bis);
						byte[] verify_data = new byte[12];
						byte[] handshakeHash = new byte[36];
						this.rs.hash2.doFinal(handshakeHash, 0);
						TlsUtils.PRF(this.ms,
								TlsUtils.toByteArray("client finished"),
								handshakeHash, verify_data);
						for (int i = 0; i < 12; i++) {
							if (finishedData[i] != verify_data[i]) {
								this.failWithError((short) 2, (short) 40);
							}
						}
						/* Send Change Cipher Spec */
						if(!this.sessionResume) {
						    // In a full handshake the server now sends ChangeCipherSpec, reuses
						    // the read suite installed at the client's ChangeCipherSpec for
						    // writing, and sends its own Finished.
						    this.sendChangeCipherSpec();						
							rs.writeSuite = rs.readSuite;
							
							this.sendFinished();
						}
						// Application data is allowed only after the client Finished has been
						// checked.
						this.connection_state = DONE;
						this.appDataReady = true;
						break;
					default:
						this.failWithError((short) 2,
								(short) 10);
					}
					// Set only after a complete message is handled, so the loop tries the next
					// queued message.
					read = true;
				}
			}
		} while (read);
	}

	@Override
	protected void doChangeCipherSpec() throws IOException {
		switch(this.connection_state) {
		// Full handshake: the read suite is derived from the chosen suite and the pre-master
		// secret, after the check that a sent client certificate was also proven by
		// CertificateVerify.
		case CLIENT_KEY_EXCHANGE_RECEIVED:
		     // a client certificate counts only with its CertificateVerify
		     if (this.clientCert != null && !this.clientCertVerified) {
		    	 this.failWithError((short) 2, (short) 10);
		     }
		     this.rs.readSuite = this.chosenCipherSuite;
		     initializeCipherSuite(this.rs.readSuite,
				this.session.getPreMasterSecret());
		     
			this.connection_state = CLIENT_CHANGE_CIPHER_SPEC_RECEIVED;			
			break;
		case SERVER_FINISHED_SEND:
		     // Resumption: the write suite installed in sendServerHello is reused for reading,
		     // since keys were already derived there.
		     rs.readSuite = rs.writeSuite;
		
		    this.connection_state = CLIENT_CHANGE_CIPHER_SPEC_RECEIVED;			
			break;
		default:
		    // A ChangeCipherSpec in any other state fails the handshake.
		    this.failWithError((short)2, (short)40);
		}		
	}

	private void initializeCipherSuite(TlsCipherSuite recStream,
			byte[] preMasterSecret) {
		// The seed is the client random followed by the server random, 64 bytes for the 32-byte
		// values used here.
		byte[] random = new byte[this.clientRandom.length + this.serverRandom.length];
		System.arraycopy(this.clientRandom, 0, random, 0,
				this.clientRandom.length);
		System.arraycopy(this.serverRandom, 0, random,
				this.clientRandom.length, this.serverRandom.length);

		// Each call recomputes the 48-byte master secret, which the Finished computations read
		// from ms afterwards.
		this.ms = new byte[48];
		
		TlsUtils.PRF(preMasterSecret, TlsUtils
				.toByteArray("master secret"), random, this.ms);

		// The suite derives its keys from the master secret and both random values.
		recStream.initServer(this.ms, this.clientRandom, this.serverRandom);

		if (log.isDebugEnabled()) {
			StringBuffer dbs = new StringBuffer();
			dbs.append("ClientRandom: "
					+ StringUtils.bin2printstr(this.clientRandom) + "\n");
			dbs.append("ServerRandom: "
					+ StringUtils.bin2printstr(this.serverRandom) + "\n");
			dbs.append("PreMasterSecret: "
					+ StringUtils.bin2printstr(preMasterSecret) + "\n");
			dbs.append("MasterSecret: "
					+ StringUtils.bin2printstr(this.ms) + "\n");
		}
	}

	private void sendChangeCipherSpec() throws IOException {
		// The ChangeCipherSpec record is the single byte 1, sent with record type 20.
		byte[] b = new byte[1];
		b[0] = 1;
		this.rs
				.writeMessage((short) 20, b, 0, 1);
		this.connection_state = SERVER_CHANGE_CIPHER_SPEC_SEND;
	}

	private void sendFinished() throws IOException {
		byte[] verify_data = new byte[12];
        
		// The verify data is the PRF of the master secret, the label "server finished" and the
		// hash1 digest. Because hash1 also covers the client Finished, calling this after that
		// message gives a different result than calling it before.
		byte[] finishBuf = rs.hash1.doFinal();

		TlsUtils.PRF(this.ms, TlsUtils.toByteArray("server finished"), finishBuf, verify_data);
		writeHandshakeMessage((short) 20, verify_data, false);
		this.connection_state = SERVER_FINISHED_SEND;
	}
	
	
	public void sendSeverKeyExchange() throws IOException {
	}
	
}
