package com.sg.welleza.api.key.spec;

/**
 * Key spec for a GPKI key: password bytes are passed up as the key bytes, and the alias is kept
 * here.
 */
public final class GpkiKeySpec extends SgKeySpec {

	private String alias = null;

	public GpkiKeySpec(int useType, byte[] password, String alias) {
		super("GPKI", password, useType);
		this.alias = alias;
	}

	public final String getAlias() {
		return alias;
	}

}
