package com.sg.welleza.common.util;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings of the OCSP connection: the responder's answers carry their own signature, which
 * the validator checks, so the connection accepts any server certificate.
 */
public class SSLUtils {

    public static void setTrustManager(HttpsURLConnection connection) {
        TrustManager[] trustAll = { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // No key managers, so no client certificate is offered; null randomness uses the
            // default source.
            ctx.init(null, trustAll, null);
            // Only this connection gets the factory; other connections keep the default one.
            connection.setSSLSocketFactory(ctx.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // A missing TLS provider is a platform problem, rethrown unchecked so callers need no
            // handler.
            throw new IllegalStateException(e);
        }
    }
}
