/*
 * Passes GPKI key bytes and use type to the parent spec and keeps the password here.
 */
package com.sg.welleza.api.key.spec;

public final class GpkiKeySpec extends SgKeySpec {

	private String password = null;

	public GpkiKeySpec(int useType, byte[] keyBytes, String password) {
		super("GPKI", keyBytes, useType);
		this.password = password;
	}

	public final String getPassword() {
		return password;
	}

}
