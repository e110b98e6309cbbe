/*
 * Is an SGCryptoException, so catching that type also catches this one; SGPKCS12.generate relies
 * on this, rethrowing this type unchanged and wrapping any other SGCryptoException in it.
 */
package com.sg.welleza.api.exception;

/**
 * Certificate decoding and checking failures.
 */
public class SGCertificateException extends SGCryptoException {

    public SGCertificateException(String key) {
        super(key);
    }

    public SGCertificateException(String key, Object[] args) {
        super(key, args);
    }

    public SGCertificateException(String key, Throwable cause) {
        super(key, cause);
    }

    public SGCertificateException(String key, Object[] args, Throwable cause) {
        super(key, args, cause);
    }

    public SGCertificateException(Throwable cause) {
        super(cause);
    }
}
