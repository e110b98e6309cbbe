/*
 * Declares what a signing engine must supply: setup from an API private key (with or without its
 * certificate) or from a JCA private key, intake of the data to sign, production of the signature
 * bytes, and reset and finishing calls.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

/**
 * Engine of SGSigner for one key type.
 */
public abstract class SignerSPI {

    public abstract void engineInit(SGPrivateKey key) throws SGCryptoException;

    public abstract void engineInit(SGPrivateKey key, SGCertificate cert) throws SGCryptoException;

    public abstract void engineInit(PrivateKey key) throws SGCryptoException;

    public abstract void engineUpdate(byte[] data) throws SGCryptoException;

    public abstract void engineUpdate(byte[] data, int offset, int length) throws SGCryptoException;

    public abstract byte[] engineSign() throws SGCryptoException;

    public abstract void engineReset();

    public abstract void engineDoFinal();
}
