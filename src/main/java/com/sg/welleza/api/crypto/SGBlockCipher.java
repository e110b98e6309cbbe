/*
 * Wraps a block-cipher engine (a JCEBlockCipher) behind a fixed API. The caller constructs it with
 * the default or a named algorithm, calls init with a mode and an SGSecretKey, feeds data through
 * update and finishes with doFinal. Each call is forwarded to the SPI, so ordering and state rules
 * are the engine's. The nested SPI is the contract an engine implements. getAlgorithmOID maps the
 * name, minus its padding part, to an OID.
 */
package com.sg.welleza.api.crypto;

import com.ellazo.km.KMSecretKey;
import com.sg.welleza.api.crypto.impl.JCEBlockCipher;
import com.sg.welleza.api.exception.SGCryptoException;

import zenvetia.core.provider.oid.OID;

/**
 * Symmetric block cipher named "ALG/MODE/PADDING" (such as "SEED/CBC/PKCS5"), through the
 * ZenveTia provider. Modes: 1 = encrypt, 2 = decrypt.
 */
public class SGBlockCipher {

    /** The engine of a block cipher. */
    public interface SPI {

        void engineInit(int mode, SGSecretKey key) throws SGCryptoException;

        byte[] engineUpdate(byte[] input) throws SGCryptoException;

        byte[] engineUpdate(byte[] input, int offset, int len) throws SGCryptoException;

        byte[] engineDoFinal() throws SGCryptoException;

        byte[] engineDoFinal(byte[] input) throws SGCryptoException;

        byte[] engineDoFinal(byte[] input, int offset, int len) throws SGCryptoException;

        void reset();

        int getBlockSize();

        int getOutputSize(int inputSize);

        byte[] getIV();
    }

    private final SPI spi;
    private final String algorithm;

    /** The configured encryption algorithm, else "SEED/CBC/PKCS5". */
    public SGBlockCipher() {
        JCEBlockCipher jce = new JCEBlockCipher();
        spi = jce;
        // The name is read back from the engine, so getAlgorithm reports what the engine itself
        // chose.
        algorithm = jce.getAlgorithm();
    }

    public SGBlockCipher(String algorithm) {
        spi = new JCEBlockCipher(algorithm);
        this.algorithm = algorithm;
    }

    public void init(int mode, SGSecretKey key) throws SGCryptoException {
        spi.engineInit(mode, key);
    }

    /** Keys of the key-management store are handled by com.ellazo.km.KMBlockCipher. */
    public void init(int mode, KMSecretKey key) throws SGCryptoException {
        // Always throws, and the engine is left as it was.
        throw new SGCryptoException("notSupportedFunc");
    }

    public byte[] update(byte[] input) throws SGCryptoException {
        return spi.engineUpdate(input);
    }

    public byte[] update(byte[] input, int offset, int len) throws SGCryptoException {
        return spi.engineUpdate(input, offset, len);
    }

    public byte[] doFinal() throws SGCryptoException {
        return spi.engineDoFinal();
    }

    public byte[] doFinal(byte[] input) throws SGCryptoException {
        return spi.engineDoFinal(input);
    }

    public byte[] doFinal(byte[] input, int offset, int len) throws SGCryptoException {
        return spi.engineDoFinal(input, offset, len);
    }

    public void reset() {
        spi.reset();
    }

    public int getBlockSize() {
        return spi.getBlockSize();
    }

    public byte[] getIV() {
        return spi.getIV();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /** The OID of the "ALG/MODE" part of the name. */
    public String getAlgorithmOID() {
        int i = algorithm.lastIndexOf('/');
        // Example: "SEED/CBC/PKCS5" has slashes at 4 and 8, so "SEED/CBC" is looked up. "SEED/CBC"
        // (one slash) and "SEED" (none, both indexes -1) give equal indexes and are looked up
        // whole.
        return OID.getAlgOid(algorithm.indexOf('/') == i ? algorithm : algorithm.substring(0, i));
    }
}
