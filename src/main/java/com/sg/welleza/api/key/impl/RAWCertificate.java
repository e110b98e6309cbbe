/*
 * Lets code that works with SGCertificate carry a bare public key, as RAWCertificateFactory
 * produces from encoded key bytes; encoding, algorithm and key come straight from the wrapped
 * PublicKey.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Certificate view over a bare public key; it carries no certificate fields, so every certificate
 * accessor returns null, false or 0, and no user is validated against it.
 */
public class RAWCertificate implements SGCertificate {
    private PublicKey pubKey = null;

    /**
     * Package-private, so instances are built inside this package; a null key makes getEncoded and
     * getKeyAlgorithm throw NullPointerException.
     */
    RAWCertificate(PublicKey pubKey) {
        this.pubKey = pubKey;
    }

    @Override
    public byte[] getEncoded() {
        // For a Java PublicKey this is normally the X.509 SubjectPublicKeyInfo encoding, the same
        // form RAWCertificateFactory parses.
        return this.pubKey.getEncoded();
    }

    @Override
    public String getKeyAlgorithm() {
        return this.pubKey.getAlgorithm();
    }

    public PublicKey getPublicKey() {
        return this.pubKey;
    }

    /**
     * Reports not valid, since there are no validity dates to check.
     */
    @Override
    public boolean checkValidity() {
        return false;
    }

    @Override
    @Deprecated
    public byte[] getCertVID() throws SGCertificateException, IOException {
        return null;
    }

    @Override
    public String getEndDate() {
        return null;
    }

    @Override
    public SGCertificateExtension getExtension() {
        return null;
    }

    @Override
    public String getIssuerDN() {
        return null;
    }

    @Override
    public boolean[] getKeyUsage() {
        return null;
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public String getSigAlgName() {
        return null;
    }

    @Override
    public String getStartDate() {
        return null;
    }

    @Override
    public String getSubjectDN() {
        return null;
    }

    /**
     * The same type string that RAWPrivateKey.getKeyType returns.
     */
    @Override
    public String getType() {
        return "RAW";
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public X509Certificate getX509Certificate() {
        return null;
    }

    /**
     * Any single OID or array of OIDs is rejected, since there is no policy extension to match.
     */
    @Override
    public boolean validatePolicy(String oid) throws SGCertificateException {
        return false;
    }

    @Override
    public boolean validatePolicy(String[] oids) throws SGCertificateException {
        return false;
    }

    /**
     * Both overloads throw with the no-VID message key instead of returning, so identity checks on
     * a raw key always fail.
     */
    @Override
    public void validateUser(String nric, String bizNumber) throws SGCertificateException {
        throw new SGCertificateException("sg.certificate.noVid");
    }

    @Override
    public void validateUser(String nric, byte[] vid, String bizNumber) throws SGCertificateException {
        throw new SGCertificateException("sg.certificate.noVid");
    }

}
