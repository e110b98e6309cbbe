/*
 * Hands out private keys of the installed KeyStore through one shared instance. A missing store or
 * an unknown key id becomes SGCryptoException.
 */
package com.ellazo.km;

import com.sg.welleza.api.exception.SGCryptoException;

/**
 * Gives the private keys of the key-management store by key id and type (0 = sign, 1 = KM).
 */
public class KMKeyFactory {

    private static final KMKeyFactory instance = new KMKeyFactory();

    public static KMKeyFactory getInstance() {
        return instance;
    }

    public KMPrivateKey getPrivateKey(String keyId, int type) throws SGCryptoException {
        KeyStore store = KeyStore.getInstance();
        if (store == null) throw new SGCryptoException("no key-management store loaded: " + keyId + "/" + type);
        try {
            // A null id means the store's default, the first configured certificate. A type other
            // than 0 or 1 ends in an array index exception, not SGCryptoException.
            return keyId == null ? store.getPrivateKey(type) : store.getPrivateKey(keyId, type);
        } catch (IllegalArgumentException e) {
            throw new SGCryptoException(e.getMessage(), e);
        }
    }

    public KMPrivateKey getPrivateKey(int type) throws SGCryptoException {
        return getPrivateKey(null, type);
    }
}
