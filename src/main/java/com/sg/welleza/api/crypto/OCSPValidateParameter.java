package com.sg.welleza.api.crypto;

import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Validation by an OCSP responder. The login is 1 (the request is signed with a certificate and
 * its key) or 2 (id and password); 0 sends neither.
 */
public class OCSPValidateParameter implements ValidateParameter {

    private String url = null;
    /**
     * Keyed by the issuer DN string exactly as given. A DN written differently finds nothing, and
     * setting a DN again replaces its URL.
     */
    private final Map urls = new HashMap();
    private int timeout = 0;
    /**
     * 0 until a login setter is called.
     */
    private int loginType = 0;
    private SGCertificate ocspCertificate = null;
    private SGPrivateKey ocspPrivateKey = null;
    private String id = null;
    private String password = null;

    /** The responder for every certificate, or null. */
    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /** The responder for the certificates of an issuer, or null. */
    public String getURL(String issuerDN) {
        return (String) urls.get(issuerDN);
    }

    public void setURL(String issuerDN, String url) {
        urls.put(issuerDN, url);
    }

    /** Milliseconds; 0 keeps the validator's own. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getLoginType() {
        return loginType;
    }

    /** Login 1: the request is signed with this certificate and key. */
    public void setSignatureLogin(SGCertificate certificate, SGPrivateKey key) {
        // Each login setter overwrites only its own fields, so the other login's values stay;
        // loginType alone tells which set applies.
        loginType = 1;
        ocspCertificate = certificate;
        ocspPrivateKey = key;
    }

    /** Login 2: id and password. */
    public void setPasswordLogin(String id, String password) {
        loginType = 2;
        this.id = id;
        this.password = password;
    }

    public SGCertificate getOcspCertificate() {
        return ocspCertificate;
    }

    public SGPrivateKey getOscpPrivateKey() {
        return ocspPrivateKey;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }
}
