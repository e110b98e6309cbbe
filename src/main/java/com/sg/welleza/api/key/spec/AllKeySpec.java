package com.sg.welleza.api.key.spec;

/**
 * Key spec for the ALL type: password bytes become the parent's key bytes, and the alias is kept
 * here.
 */
public final class AllKeySpec extends SgKeySpec {
		
	private String alias = null;
	
	public AllKeySpec(int useType, byte[] password, String alias) {
		super("ALL", password, useType);		
		this.alias = alias;		
	}
	public final String getAlias() {
		return alias;
	}
	
	
}
