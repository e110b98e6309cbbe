package com.ellazo.tls;

/**
 * A TLS session: its id and the pre-master secret that a resumed handshake derives its keys from.
 */
public class TlsSession {

	private byte[] id;

	/**
	 * Null until the client sets it after key exchange.
	 */
	private byte[] preMasterSecret;

	public TlsSession(byte[] id, byte[] preMasterSecret) {
		// Arrays are kept, not copied.
		this.id = id;
		this.preMasterSecret = preMasterSecret;
	}

	public byte[] getId() {
		return id;
	}

	public byte[] getPreMasterSecret() {
		return preMasterSecret;
	}

	public void setPreMasterSecret(byte[] preMasterSecret) {
		this.preMasterSecret = preMasterSecret;
	}
}
