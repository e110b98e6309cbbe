/*
 * Signals a failed cryptographic step; the certificate and key factories here throw it for an
 * unknown type, an unusable key spec or unreadable input.
 */
package com.sg.welleza.api.exception;

/**
 * Cryptographic operation failures.
 */
public class SGCryptoException extends SGException {

    public SGCryptoException(String key) {
        super(key);
    }

    public SGCryptoException(String key, Object[] args) {
        super(key, args);
    }

    public SGCryptoException(String key, Throwable cause) {
        super(key, cause);
    }

    public SGCryptoException(String key, Object[] args, Throwable cause) {
        super(key, args, cause);
    }

    public SGCryptoException(Throwable cause) {
        super(cause);
    }
}
