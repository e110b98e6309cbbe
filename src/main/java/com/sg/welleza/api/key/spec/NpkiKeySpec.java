package com.sg.welleza.api.key.spec;

/**
 * Key spec for an NPKI key: the key bytes go to the parent, and the password is kept
 * here.
 */
public final class NpkiKeySpec extends SgKeySpec {
		
	private String password = null;
	
	public NpkiKeySpec(int useType, byte[] keyBytes, String password) {
		super("NPKI", keyBytes, useType);
		this.password = password;
	}
	public final String getPassword() {
		return password;
	}

}
