/*
 * Signals PKCS#7 failures with SGException's message handling, where an argument without a "{i}"
 * in key is appended, so key "x" with args {1, 2} reads "x: 1, 2".
 */
package com.sg.welleza.api.exception;

/**
 * PKCS#7 encoding and decoding failures.
 */
public class SGPkcs7Exception extends SGException {

    public SGPkcs7Exception(String key) {
        super(key);
    }

    public SGPkcs7Exception(String key, Object[] args) {
        super(key, args);
    }

    public SGPkcs7Exception(String key, Throwable cause) {
        super(key, cause);
    }

    public SGPkcs7Exception(String key, Object[] args, Throwable cause) {
        super(key, args, cause);
    }

    public SGPkcs7Exception(Throwable cause) {
        super(cause);
    }
}
