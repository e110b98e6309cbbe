/*
 * Unchecked exception whose optional cause is kept in its own field and reported by getCause.
 */
package com.ellazo.tls;

/**
 *
 * TLS runtime exception class.
 * 
 */
public class TlsRuntimeException extends RuntimeException {

    Throwable e;

    public TlsRuntimeException(String message, Throwable cause) {
        super(message);
        this.e = cause;
    }

    public TlsRuntimeException(String message) {
        super(message);
    }

    /**
     * Overridden because the cause never reaches super; returns null after the message-only
     * constructor.
     */
    @Override
    public Throwable getCause() {
        return e;
    }
}
