package com.sg.welleza.api.key.spec;

import java.security.spec.KeySpec;

/**
 * Base spec holding raw key bytes and a use type; the arrays are stored and returned as given,
 * with no copy.
 */
public class SgKeySpec implements KeySpec {

	/**
	 * Key bytes held by this spec
	 */
	private byte[] keyBytes = null;

	/**
	 * Use type of the key
	 */
	private int useType;

	// keyType is accepted but not stored
	SgKeySpec(String keyType, byte[] keyBytes, int useType) {
		this.keyBytes = keyBytes;
		this.useType = useType;
	}

	/**
	 * Returns the key bytes given at construction.
	 */
	public final byte[] getKeyBytes() {
		return this.keyBytes;
	}

	/**
	 * Returns the use type given at construction.
	 */
	public final int getUseType() {
		return this.useType;
	}

}
