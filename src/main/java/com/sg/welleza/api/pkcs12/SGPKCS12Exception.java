package com.sg.welleza.api.pkcs12;

import com.sg.welleza.api.exception.SGException;

/**
 * PKCS#12 encoding failures and missing entries (not a certificate error: CertImport catches the
 * two apart).
 */
public class SGPKCS12Exception extends SGException {

    /**
     * key names the message; the cause variant keeps the underlying failure.
     */
    public SGPKCS12Exception(String key) {
        super(key);
    }

    public SGPKCS12Exception(String key, Throwable cause) {
        super(key, cause);
    }
}
