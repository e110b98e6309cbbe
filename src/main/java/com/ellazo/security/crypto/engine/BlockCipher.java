package com.ellazo.security.crypto.engine;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * A block cipher engine keyed with a JCA key, as the modes of com.ellazo.security.crypto.mode drive it.
 */
public interface BlockCipher
{
	/**
	 * forEncryption picks the direction of the processBlock calls that follow.
	 */
	void init(boolean forEncryption, Key key) throws InvalidKeyException;

	/**
	 * Processes one block of in from inOff into out at outOff.
	 *
	 * @return the number of bytes written
	 */
	int processBlock(byte[] in, int inOff, byte[] out, int outOff);
}
