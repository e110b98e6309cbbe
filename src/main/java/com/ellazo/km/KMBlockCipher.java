/*
 * Block cipher that defaults to ARIA in CBC mode with PKCS5 padding and accepts KM secret keys,
 * converting each one through the shared KeyStore before initialising the parent.
 */
package com.ellazo.km;

import com.ellazo.log.LogManager;
import com.ellazo.log.Logger;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.exception.SGCryptoException;

public class KMBlockCipher extends SGBlockCipher {
	
	public static Logger log = LogManager.getInstance().getLogger(KMBlockCipher.class);
	KeyStore store = KeyStore.getInstance();
	
	public KMBlockCipher() {
		this("ARIA/CBC/PKCS5");
	}
	
	public KMBlockCipher(String cipherName) {
		super(cipherName);
	}

	@Override
	public void init(int opmode	,KMSecretKey key) throws SGCryptoException {
		super.init(opmode,store.transform(key));
	}
	
}
