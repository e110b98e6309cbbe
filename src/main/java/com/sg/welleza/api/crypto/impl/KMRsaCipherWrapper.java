/*
 * Adapts a KMRsaCipher to the RsaCipherSPI contract by forwarding every call to the one instance
 * created in the constructor. Certificate and public-key inits pass their arguments through
 * unchanged. Private-key inits first unwrap the key from a KMPrivateKeyWrapper.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.km.KMRsaCipher;
import com.sg.welleza.api.crypto.RsaCipherSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.KMPrivateKeyWrapper;

import java.security.PublicKey;

public class KMRsaCipherWrapper extends RsaCipherSPI {

	KMRsaCipher cipher = null;

	public KMRsaCipherWrapper(String algorithm) {
		cipher = new KMRsaCipher(algorithm);
	}

	@Override
	public void engineInit(SGCertificate aCert) throws SGCryptoException {
		cipher.init(aCert);
	}

	@Override
	public void engineInit(PublicKey aPublicKey) throws SGCryptoException {
		cipher.init(aPublicKey);
	}

	@Override
	public void engineInit(SGPrivateKey aPrivateKey) throws SGCryptoException {
		// Any SGPrivateKey other than KMPrivateKeyWrapper fails with ClassCastException before the
		// cipher is touched.
		cipher.init(((KMPrivateKeyWrapper) aPrivateKey).getKMPrivateKey());
	}

	@Override
	public void engineInit(int aType, SGPrivateKey aPrivateKey) throws SGCryptoException {
		// aType is forwarded unchanged, so its meaning is whatever KMRsaCipher.init assigns.
		cipher.init(aType, ((KMPrivateKeyWrapper) aPrivateKey).getKMPrivateKey());
	}

	@Override
	public byte[] engineUpdate(byte[] aInput, int aOffset, int aLen) throws SGCryptoException {
		return cipher.update(aInput, aOffset, aLen);
	}

	@Override
	public byte[] engineDoFinal(byte[] aInput, int aOffset, int aLen) throws SGCryptoException {
		return cipher.doFinal(aInput, aOffset, aLen);
	}

}
