/*
 * Holds a JCA PrivateKey and password for the JCE key type; the parent gets null key bytes, so
 * getKeyBytes returns null.
 */
package com.sg.welleza.api.key.spec;

import java.security.PrivateKey;

public final class JceKeySpec extends SgKeySpec {
		
	private PrivateKey privateKey = null;
	private String password = null;
	
	public JceKeySpec(int useType, PrivateKey privateKey, String password) {
		super("JCE", null, useType);
		this.privateKey = privateKey;
		this.password = password;
	}
	
	public final PrivateKey getPrivateKey() {
		return privateKey;
	}
	
	public final String getPassword() {
		return password;
	}

}
