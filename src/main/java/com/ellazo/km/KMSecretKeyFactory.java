package com.ellazo.km;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;

/**
 * Makes secret keys of the key-management store, and wraps them to a certificate or unwraps them
 * with the store's key-management private key.
 */
public abstract class KMSecretKeyFactory extends CipherFunctions {

    /**
     * Every call builds a new factory, so callers share no factory state.
     */
    public static KMSecretKeyFactory getInstance() {
        return new DefaultSecretKeyFactory();
    }

    public abstract KMSecretKey unwrapSecretKey(byte[] encdata, String altName);

    public abstract KMSecretKey unwrapSecretKey(byte[] encdata);

    public abstract byte[] wrapSecretKey(SGCertificate cert, KMSecretKey secretKey);

    public abstract KMSecretKey generateSecretKey();

    public abstract KMSecretKey generateSecretKey(int length);

    public abstract KMSecretKey generateSecretKey(byte[] password, byte[] salt, int length) throws SGCryptoException;

    /**
     * KDFParameters has no fields, so it carries nothing to tell one derivation from another.
     */
    public abstract KMSecretKey generateSecretKey(KDFParameters kdfParameters) throws SGCryptoException;
}
