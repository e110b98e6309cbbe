/*
 * Carries a certificate validation failure; CertChainValidator catches it from
 * SGCertValidator.validate and answers false instead.
 */
package com.sg.welleza.api.exception;

/**
 * Certificate validation failures.
 */
public class CertValidatorException extends SGException {

    public CertValidatorException(String key) {
        super(key);
    }

    /**
     * SGException formats the args into key, so key "revoked" with args {"CA1"} gives the message
     * "revoked: CA1".
     */
    public CertValidatorException(String key, Object[] args) {
        super(key, args);
    }

    public CertValidatorException(String key, Throwable cause) {
        super(key, cause);
    }

    public CertValidatorException(String key, Object[] args, Throwable cause) {
        super(key, args, cause);
    }

    public CertValidatorException(Throwable cause) {
        super(cause);
    }
}
