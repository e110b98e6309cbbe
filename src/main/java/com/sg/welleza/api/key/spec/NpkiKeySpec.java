package com.sg.welleza.api.key.spec;

/**
 * Key spec for an NPKI key: password bytes become the parent's key bytes, and the alias is kept
 * here.
 */
public final class NpkiKeySpec extends SgKeySpec {
		
	private String alias = null;
	
	public NpkiKeySpec(int useType, byte[] password, String alias) {
		super("NPKI", password, useType);
		this.alias = alias;
	}
	public final String getAlias() {
		return alias;
	}

}
