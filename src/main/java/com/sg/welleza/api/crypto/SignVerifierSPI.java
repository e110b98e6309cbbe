/*
 * Declares what a verification engine must supply: setup from a certificate or from a bare JCA
 * public key, intake of the signed data, a true or false check of a signature against it, and a
 * reset.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.PublicKey;

/**
 * Engine of SGSignVerifier for one certificate type.
 */
public abstract class SignVerifierSPI {

    public abstract void engineInit(SGCertificate cert) throws SGCryptoException, SGException;

    public abstract void engineInit(PublicKey key) throws SGCryptoException, SGException;

    public abstract void engineUpdate(byte[] data) throws SGCryptoException, SGException;

    /**
     * Takes only data[offset, offset + length), for callers that pass part of a larger buffer.
     */
    public abstract void engineUpdate(byte[] data, int offset, int length) throws SGCryptoException, SGException;

    public abstract boolean engineVerify(byte[] signature) throws SGCryptoException, SGException;

    public abstract void engineReset();
}
