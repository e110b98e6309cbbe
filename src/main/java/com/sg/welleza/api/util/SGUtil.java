package com.sg.welleza.api.util;

import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.common.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Key and certificate encoding helpers.
 */
public class SGUtil {

    /** DER starts with a SEQUENCE tag; PEM text starts with '-' or Base64 characters. */
    public static boolean isDerKey(byte[] key) {
        // Only the first byte is checked; 0x30 is the ASN.1 SEQUENCE tag. Null and empty input
        // count as not DER.
        return key != null && key.length > 0 && key[0] == 0x30;
    }

    /** The DER of a PEM key ("-----BEGIN ...-----" lines around Base64), or of bare Base64 text. */
    public static byte[] pemToDerKey(byte[] pem) {
        StringBuilder b64 = new StringBuilder();
        // Decoded in the platform's default charset; PEM text is ASCII, so any ASCII-compatible
        // default reads it.
        for (String line : new String(pem).split("\r?\n")) {
            // Drops the BEGIN/END lines and header lines with a colon, so only the Base64 body is
            // joined.
            if (!line.startsWith("-----") && line.indexOf(':') < 0) b64.append(line.trim());
        }
        return Base64.decode(b64.toString());
    }

    /** Decodes a DER X.509 certificate. */
    public static X509Certificate getAsn1Decode(byte[] cert) throws SGException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
        } catch (CertificateException e) {
            // Same message key as P7Utillities uses for a certificate that won't decode.
            throw new SGException("sg.certificate.failCertificateDecoding", e);
        }
    }
}
