/*
 * Looks up the name of a TLS alert description code: a static initializer fills one shared map
 * from each Alert AP_ constant to a string equal to that constant's name, and getMessage reads
 * from it.
 */
package com.ellazo.tls;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps alert description codes to their names.
 */
public class AlertMessage {
    /**
     * Keys are boxed Short objects, so a lookup must also use a Short; an Integer with the same
     * value is not equal and would find nothing. The shown code writes to the map only in the
     * static block.
     */
    static Map alertMsgs = new HashMap();
    static {
        alertMsgs.put(new Short(Alert.AP_close_notify),"AP_close_notify");
        alertMsgs.put(new Short(Alert.AP_unexpected_message),"AP_unexpected_message");
        alertMsgs.put(new Short(Alert.AP_bad_record_mac),"AP_bad_record_mac");
        alertMsgs.put(new Short(Alert.AP_decryption_failed),"AP_decryption_failed");
        alertMsgs.put(new Short(Alert.AP_record_overflow),"AP_record_overflow");
        alertMsgs.put(new Short(Alert.AP_decompression_failure),"AP_decompression_failure");
        alertMsgs.put(new Short(Alert.AP_handshake_failure),"AP_handshake_failure");
        alertMsgs.put(new Short(Alert.AP_bad_certificate),"AP_bad_certificate");
        alertMsgs.put(new Short(Alert.AP_unsupported_certificate),"AP_unsupported_certificate");
        alertMsgs.put(new Short(Alert.AP_certificate_revoked),"AP_certificate_revoked");
        alertMsgs.put(new Short(Alert.AP_certificate_expired),"AP_certificate_expired");
        alertMsgs.put(new Short(Alert.AP_certificate_unknown),"AP_certificate_unknown");
        alertMsgs.put(new Short(Alert.AP_illegal_parameter),"AP_illegal_parameter");
        alertMsgs.put(new Short(Alert.AP_unknown_ca),"AP_unknown_ca");
        alertMsgs.put(new Short(Alert.AP_access_denied),"AP_access_denied");
        alertMsgs.put(new Short(Alert.AP_decode_error),"AP_decode_error");
        alertMsgs.put(new Short(Alert.AP_decrypt_error),"AP_decrypt_error");
        alertMsgs.put(new Short(Alert.AP_export_restriction),"AP_export_restriction");
        alertMsgs.put(new Short(Alert.AP_protocol_version),"AP_protocol_version");
        alertMsgs.put(new Short(Alert.AP_insufficient_security),"AP_insufficient_security");
        alertMsgs.put(new Short(Alert.AP_internal_error),"AP_internal_error");
        alertMsgs.put(new Short(Alert.AP_user_canceled),"AP_user_canceled");
        alertMsgs.put(new Short(Alert.AP_no_renegotiation),"AP_no_renegotiation");
    }

    /**
     * Boxes the code so it matches the stored keys, and returns null for any value without an
     * entry, for example 1 or 2, which are alert levels rather than descriptions.
     */
    public static String getMessage(short code) {
        return (String)alertMsgs.get(new Short(code));
    }
}
