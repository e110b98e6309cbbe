/*
 * Constants for TLS alerts: AL_ values are the alert level (warning or fatal) and AP_ values are
 * the description codes. AlertMessage turns a description code back into its name, and
 * TlsBlockCipherCipherSuite raises AL_fatal with AP_bad_record_mac when a record fails its checks.
 */
package com.ellazo.tls;

/**
 * TLS alert levels and alert descriptions.
 */
public interface Alert {

    /**
     * Levels and descriptions share the short type, so nothing stops passing one where the other
     * is meant; neither level value appears among the description codes.
     */
    public final short AL_warning                    = 1;
    public final short AL_fatal                      = 2;

    public final short AP_close_notify               = 0;
    public final short AP_unexpected_message         = 10;
    public final short AP_bad_record_mac             = 20;
    public final short AP_decryption_failed          = 21;
    public final short AP_record_overflow            = 22;
    public final short AP_decompression_failure      = 30;
    public final short AP_handshake_failure          = 40;
    public final short AP_bad_certificate            = 42;
    public final short AP_unsupported_certificate    = 43;
    public final short AP_certificate_revoked        = 44;
    public final short AP_certificate_expired        = 45;
    public final short AP_certificate_unknown        = 46;
    public final short AP_illegal_parameter          = 47;
    public final short AP_unknown_ca                 = 48;
    public final short AP_access_denied              = 49;
    public final short AP_decode_error               = 50;
    public final short AP_decrypt_error              = 51;
    public final short AP_export_restriction         = 60;
    public final short AP_protocol_version           = 70;
    public final short AP_insufficient_security      = 71;
    public final short AP_internal_error             = 80;
    public final short AP_user_canceled              = 90;
    public final short AP_no_renegotiation           = 100;


}
