package com.ellazo.km;

import com.sg.welleza.api.exception.SGCryptoException;

/**
 * Gives the private keys of the key-management store by key id and type (0 = sign, 1 = KM).
 * No store is loaded yet (the key-management issue writes KeyStore and KMInit), so every lookup
 * is refused.
 */
public class KMKeyFactory {

    private static final KMKeyFactory instance = new KMKeyFactory();

    public static KMKeyFactory getInstance() {
        return instance;
    }

    public KMPrivateKey getPrivateKey(String keyId, int type) throws SGCryptoException {
        throw new SGCryptoException("no key-management store loaded: " + keyId + "/" + type);
    }

    public KMPrivateKey getPrivateKey(int type) throws SGCryptoException {
        return getPrivateKey(null, type);
    }
}
