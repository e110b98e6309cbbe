package com.sg.welleza.common.util;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * TLS settings of the OCSP connection: the platform's default context, whose trusted CAs (loaded
 * once) check the server certificate; the connection's host name check stays.
 */
public class SSLUtils {

    public static void setTrustManager(HttpsURLConnection connection) {
        try {
            connection.setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
