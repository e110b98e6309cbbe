/*
 * Declares the steps every mode fills over its BlockCipher engine: coreInit keys it for one
 * direction with optional parameters and randomness. coreUpdate and coreFinal then move data
 * between offset buffers, and coreGetOutputSize sizes output in advance.
 */
package com.ellazo.security.crypto.mode;

import com.ellazo.security.crypto.engine.BlockCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A mode of operation over a BlockCipher engine.
 */
abstract class Mode {

	/**
	 * The engine, fixed at construction, that the subclasses' core methods run.
	 */
	final BlockCipher cipher;

	Mode(BlockCipher cipher) {
		this.cipher = cipher;
	}

	abstract void coreInit(boolean forEncryption, Key key, AlgorithmParameterSpec spec,
			SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException;

	public abstract boolean needsPadding();

	abstract byte[] coreGetIV();

	abstract int coreGetOutputSize(int inputLen);

	abstract AlgorithmParameterSpec coreGetParamSpec();

	abstract void corereset();

	abstract int coreUpdate(byte[] input, int inOff, int len, byte[] output, int outOff);

	abstract int coreFinal(byte[] input, int inOff, int len, byte[] output, int outOff);
}
