/*
 * Pairs a JCA public key with a library private key and returns both unchanged. Serialization
 * succeeds only if both key objects are themselves serializable.
 */
package com.sg.welleza.api.key;

import java.io.Serializable;
import java.security.PublicKey;

public final class SGKeyPair implements Serializable {

	private PublicKey       publicKey;

	private SGPrivateKey    privateKey;

	private static final long serialVersionUID = -7565189502268009837L;

	public SGKeyPair (PublicKey publicKey, SGPrivateKey privateKey) {
		this.publicKey  = publicKey;
		this.privateKey = privateKey;
	}

	/**
	 * @return the publicKey
	 */
	public final PublicKey getPublic() {
		return publicKey;
	}

	/**
	 * @return the privateKey
	 */
	public final SGPrivateKey getPrivate() {
		return privateKey;
	}

}
