/*
 * Passes data straight through the wrapped block cipher, with no chaining, IV or padding. Each
 * update copies its input slice and hands it to the cipher as one block, and final runs the same
 * update and then the empty reset, so output length always equals input length.
 */
package com.ellazo.security.crypto.mode;

import com.ellazo.security.crypto.engine.BlockCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

final class ModeNone extends Mode {

	ModeNone(BlockCipher blockCipher) {
		super(blockCipher);
	}

	final void coreInit(boolean forEncryption, Key key,
			AlgorithmParameterSpec spec,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		this.cipher.init(forEncryption, key);
	}

	@Override
	public final boolean needsPadding() {
		return false;
	}

	/**
	 * No IV or parameter spec exists in this mode, so both getters return null.
	 */
	final byte[] coreGetIV() {
		return null;
	}

	final int coreGetOutputSize(int inputLen) {
		return inputLen;
	}

	final AlgorithmParameterSpec coreGetParamSpec() {
		return null;
	}

	final void corereset() {
	}

	final int coreUpdate(byte[] input, int inOff,
			int len, byte[] output, int outOff) {
		// The copy is sized to len, so one call hands the cipher exactly the caller's slice,
		// starting at offset 0.
		byte[] block = new byte[len];
		System.arraycopy(input, inOff, block, 0,
				len);
		cipher.processBlock(block, 0, output, outOff);
		return len;
	}

	final int coreFinal(byte[] input, int inOff, int len,
			byte[] output, int outOff) {
		int processed = coreUpdate(input, inOff, len,
				output, outOff);
		corereset();
		return processed;
	}
}
