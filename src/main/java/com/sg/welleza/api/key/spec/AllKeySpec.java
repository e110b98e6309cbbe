package com.sg.welleza.api.key.spec;

/**
 * Key spec for the ALL type: the key bytes go to the parent, and the password is kept
 * here.
 */
public final class AllKeySpec extends SgKeySpec {
		
	private String password = null;
	
	public AllKeySpec(int useType, byte[] keyBytes, String password) {
		super("ALL", keyBytes, useType);		
		this.password = password;		
	}
	public final String getPassword() {
		return password;
	}
	
	
}
