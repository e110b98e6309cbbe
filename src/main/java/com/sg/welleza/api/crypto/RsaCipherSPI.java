/*
 * Abstract RSA engine behind SGRsaCipher. A subclass is initialised with a certificate, a public
 * key, or a private key with or without a mode. It then processes input ranges through
 * engineUpdate and engineDoFinal, reporting failures as SGCryptoException.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PublicKey;

/**
 * Engine of SGRsaCipher for one key type.
 */
public abstract class RsaCipherSPI {

    public abstract void engineInit(SGCertificate cert) throws SGCryptoException;

    public abstract void engineInit(PublicKey key) throws SGCryptoException;

    public abstract void engineInit(SGPrivateKey key) throws SGCryptoException;

    public abstract void engineInit(int mode, SGPrivateKey key) throws SGCryptoException;

    public abstract byte[] engineUpdate(byte[] input, int offset, int length) throws SGCryptoException;

    public abstract byte[] engineDoFinal(byte[] input, int offset, int length) throws SGCryptoException;
}
