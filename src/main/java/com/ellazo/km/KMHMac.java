/*
 * HMAC that defaults to the HMAC/SHA1 algorithm name and accepts KM secret keys, converting each
 * through the KeyStore and passing it to the other init overload.
 */
package com.ellazo.km;

import com.ellazo.log.LogManager;
import com.ellazo.log.Logger;
import com.sg.welleza.api.crypto.SGHMac;
import com.sg.welleza.api.exception.SGCryptoException;

public class KMHMac extends SGHMac {

	KeyStore store = KeyStore.getInstance();
	public static Logger log = LogManager.getInstance().getLogger(KMHMac.class);
	
	public KMHMac(String name) throws SGCryptoException {
		super(name);
	}
	public KMHMac() throws SGCryptoException {
		this("HMAC/SHA1");
	}

	public void init(KMSecretKey key) throws SGCryptoException {
		init(store.transform(key));
	}
	
}
