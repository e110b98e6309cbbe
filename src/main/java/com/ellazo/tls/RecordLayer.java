package com.ellazo.tls;

/**
 * TLS Record Protocol type
 */
public interface RecordLayer {
    /**
     * Content type byte that starts each TLS record.
     */
    public static final short RL_CHANGE_CIPHER_SPEC  = 20;
    public static final short RL_ALERT               = 21;
    public static final short RL_HANDSHAKE           = 22;
    public static final short RL_APPLICATION_DATA    = 23;
}
