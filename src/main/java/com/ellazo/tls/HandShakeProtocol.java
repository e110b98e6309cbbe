package com.ellazo.tls;

/**
 * <pre>
 * TLS Handshaking Protocol type
 * </pre>
 */
public interface HandShakeProtocol {
    /**
     * Handshake message type byte values on the wire. They must not be renumbered.
     */
    public final short HP_HELLO_REQUEST       = 0;
    public final short HP_CLIENT_HELLO        = 1;
    public final short HP_SERVER_HELLO        = 2;
    public final short HP_CERTIFICATE         = 11;
    public final short HP_SERVER_KEY_EXCHANGE = 12;
    public final short HP_CERTIFICATE_REQUEST = 13;
    public final short HP_SERVER_HELLO_DONE   = 14;
    public final short HP_CERTIFICATE_VERIFY  = 15;
    public final short HP_CLIENT_KEY_EXCHANGE = 16;
    public final short HP_FINISHED            = 20;
}
