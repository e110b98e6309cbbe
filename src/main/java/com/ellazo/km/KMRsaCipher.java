/*
 * Wraps an SGRsaCipher. Public-key inits pass straight through, and KMPrivateKey arguments are
 * unwrapped through the installed KeyStore before being handed on; update and doFinal go straight
 * to the wrapped cipher.
 */
package com.ellazo.km;

import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.PublicKey;

/**
 * RSA encryption to a certificate or public key, and decryption with a private key of the
 * key-management store.
 */
public class KMRsaCipher {

    private final SGRsaCipher cipher;

    public KMRsaCipher() {
        cipher = new SGRsaCipher();
    }

    public KMRsaCipher(String algorithm) {
        cipher = new SGRsaCipher(algorithm);
    }

    public void init(SGCertificate cert) throws SGCryptoException {
        cipher.init(cert);
    }

    public void init(PublicKey key) throws SGCryptoException {
        cipher.init(key);
    }

    /**
     * KMSigner.store throws SGCryptoException when no store is loaded, so a private-key init fails
     * before it reaches the cipher.
     */
    public void init(KMPrivateKey key) throws SGCryptoException {
        cipher.init(KMSigner.store().transform(key));
    }

    /**
     * The key is unwrapped as in the one-argument form, and the mode is given to SGRsaCipher as
     * is.
     */
    public void init(int mode, KMPrivateKey key) throws SGCryptoException {
        cipher.init(mode, KMSigner.store().transform(key));
    }

    public byte[] update(byte[] input, int offset, int length) throws SGCryptoException {
        return cipher.update(input, offset, length);
    }

    public byte[] doFinal(byte[] input, int offset, int length) throws SGCryptoException {
        return cipher.doFinal(input, offset, length);
    }

    public byte[] doFinal(byte[] input) throws SGCryptoException {
        return cipher.doFinal(input);
    }
}
