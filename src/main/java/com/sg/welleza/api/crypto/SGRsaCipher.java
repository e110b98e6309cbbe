package com.sg.welleza.api.crypto;

import com.sg.welleza.api.crypto.impl.JCEWrapperRsaCipher;
import com.sg.welleza.api.crypto.impl.NPKIRsaCipher;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.JCEWrapperPrivateKey;
import com.sg.welleza.api.key.impl.KMPrivateKeyWrapper;

import java.security.PublicKey;

/**
 * RSA encryption to a certificate or public key and decryption with a private key. Algorithms:
 * "RSA" (PKCS#1 v1.5) and "RSA-OAEPv2_1". A private key selects the engine: JCE-wrapped keys
 * through their provider, KM keys through the key-management store, the others through the
 * ZenveTia provider.
 */
public class SGRsaCipher {

    private final String algorithm;
    /**
     * Null until an init. Each init replaces it with a new engine, so an earlier init's setup is
     * lost.
     */
    private RsaCipherSPI spi;

    public SGRsaCipher() {
        this("RSA");
    }

    public SGRsaCipher(String algorithm) {
        this.algorithm = algorithm;
    }

    public void init(SGCertificate cert) throws SGCryptoException {
        // Public-key encryption always uses the ZenveTia engine, whatever the certificate type.
        spi = new NPKIRsaCipher(algorithm);
        spi.engineInit(cert);
    }

    public void init(PublicKey key) throws SGCryptoException {
        spi = new NPKIRsaCipher(algorithm);
        spi.engineInit(key);
    }

    /** Decryption with the private key. */
    public void init(SGPrivateKey key) throws SGCryptoException {
        spi = getSPI(key);
        spi.engineInit(key);
    }

    public void init(int mode, SGPrivateKey key) throws SGCryptoException {
        spi = getSPI(key);
        spi.engineInit(mode, key);
    }

    private RsaCipherSPI getSPI(SGPrivateKey key) throws SGCryptoException {
        // Tested before the KM wrapper. Any other key falls through to the ZenveTia engine.
        if (key instanceof JCEWrapperPrivateKey) return new JCEWrapperRsaCipher(algorithm);
        if (key instanceof KMPrivateKeyWrapper) {
            // The KM engine belongs to the key-management store, loaded when such a key is used.
            try {
                // Any reflective failure, including the constructor throwing, becomes
                // notSupportedFunc.
                return (RsaCipherSPI) Class.forName("com.sg.welleza.api.crypto.impl.KMRsaCipherWrapper")
                        .getConstructor(String.class).newInstance(algorithm);
            } catch (ReflectiveOperationException e) {
                throw new SGCryptoException("notSupportedFunc", e);
            }
        }
        return new NPKIRsaCipher(algorithm);
    }

    public byte[] update(byte[] input, int offset, int length) throws SGCryptoException {
        checkState();
        return spi.engineUpdate(input, offset, length);
    }

    public byte[] doFinal(byte[] input) throws SGCryptoException {
        // A null input throws NullPointerException here, before the state check.
        return doFinal(input, 0, input.length);
    }

    public byte[] doFinal(byte[] input, int offset, int length) throws SGCryptoException {
        checkState();
        return spi.engineDoFinal(input, offset, length);
    }

    private void checkState() throws SGCryptoException {
        if (spi == null) throw new SGCryptoException("sg.cipher.moduleInitFail", new IllegalStateException("not initialized"));
    }
}
