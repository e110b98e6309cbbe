// Stand-in for the GPKI API's certificate (see com.gpki.gpkiapi.GpkiApi), parsed with
// java.security.cert; the VID check of the native library is not available.
package com.gpki.gpkiapi.cert;

import com.gpki.gpkiapi.crypto.PublicKey;
import com.gpki.gpkiapi.exception.GpkiApiException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

public class X509Certificate {

    private static final String[] USAGES = {"digitalSignature", "nonRepudiation", "keyEncipherment",
            "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] der) throws GpkiApiException {
        try {
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            throw new GpkiApiException(e);
        }
    }

    public String getSubjectDN() throws GpkiApiException {
        return cert.getSubjectX500Principal().getName();
    }

    public String getIssuerDN() throws GpkiApiException {
        return cert.getIssuerX500Principal().getName();
    }

    public BigInteger getSerialNumber() throws GpkiApiException {
        return cert.getSerialNumber();
    }

    public Date getNotBefore() throws GpkiApiException {
        return cert.getNotBefore();
    }

    public Date getNotAfter() throws GpkiApiException {
        return cert.getNotAfter();
    }

    /** The set key-usage bits by name, comma-separated ("" when the extension is absent). */
    public String getKeyUsage() throws GpkiApiException {
        boolean[] ku = cert.getKeyUsage();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ku != null && i < ku.length && i < USAGES.length; i++) {
            if (ku[i]) sb.append(sb.length() > 0 ? "," : "").append(USAGES[i]);
        }
        return sb.toString();
    }

    public PublicKey getSubjectPublicKeyInfo() throws GpkiApiException {
        return new PublicKey(cert.getPublicKey());
    }

    /**
     * Both arguments are ignored and every call throws, whereas the GPKI library checks the VID
     * against them.
     */
    public void verifyVID(String idn, byte[] random) throws GpkiApiException {
        throw new GpkiApiException("GPKI VID check is not available");
    }

    /** The first certificate policy OID. */
    public String getCertPolicy() throws GpkiApiException {
        byte[] ext = cert.getExtensionValue("2.5.29.32");
        if (ext == null) throw new GpkiApiException("no certificate policy");
        try {
            org.bouncycastle.asn1.ASN1Sequence seq = (org.bouncycastle.asn1.ASN1Sequence) org.bouncycastle.asn1.ASN1Object.fromByteArray(
                    ((org.bouncycastle.asn1.ASN1OctetString) org.bouncycastle.asn1.ASN1Object.fromByteArray(ext)).getOctets());
            return org.bouncycastle.asn1.x509.PolicyInformation.getInstance(seq.getObjectAt(0)).getPolicyIdentifier().getId();
        } catch (Exception e) {
            throw new GpkiApiException(e);
        }
    }
}
