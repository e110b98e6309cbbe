/*
 * Wraps an SGSigner whose private key comes from the installed KeyStore: init unwraps the
 * KMPrivateKey, data goes in through update, and the signature comes from sign.
 */
package com.ellazo.km;

import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

/**
 * Signs with a private key of the key-management store.
 */
public class KMSigner {

    private final SGSigner signer;

    public KMSigner(String alg) {
        signer = new SGSigner(alg);
    }

    public void init(KMPrivateKey key) throws SGCryptoException {
        signer.init(store().transform(key));
    }

    public void init(KMPrivateKey key, SGCertificate cert) throws SGCryptoException {
        signer.init(store().transform(key), cert);
    }

    /**
     * Package-private so that KMRsaCipher shares the same check. A null instance means
     * KMInit.initStore has not completed.
     */
    static KeyStore store() throws SGCryptoException {
        KeyStore store = KeyStore.getInstance();
        if (store == null) throw new SGCryptoException("no key-management store loaded");
        return store;
    }

    public void update(byte[] data) throws SGCryptoException {
        signer.update(data);
    }

    public void update(byte[] data, int offset, int length) throws SGCryptoException {
        signer.update(data, offset, length);
    }

    public void doFinal() {
        signer.doFinal();
    }

    public void reset() {
        signer.reset();
    }

    public byte[] sign() throws SGCryptoException {
        return signer.sign();
    }

    /**
     * Appends data to anything earlier update calls fed in, so the signature covers both.
     */
    public byte[] sign(byte[] data) throws SGCryptoException {
        signer.update(data);
        return signer.sign();
    }
}
