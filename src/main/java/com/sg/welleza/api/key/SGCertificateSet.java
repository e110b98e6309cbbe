/*
 * Holds two certificate and key pairs as plain fields with no checks: each field stays null until
 * its setter is called, and setters replace values without checking that a key matches its
 * certificate.
 */
package com.sg.welleza.api.key;

/**
 * A signing certificate and key, with the key-management certificate and key beside them.
 */
public class SGCertificateSet {

    /**
     * Setters store the references as given, so later changes to those objects show through the
     * getters.
     */
    private SGCertificate signCertificate;
    private SGPrivateKey signPrivateKey;
    private SGCertificate kmCertificate;
    private SGPrivateKey kmPrivateKey;

    public SGCertificate getSignCertificate() {
        return signCertificate;
    }

    public void setSignCertificate(SGCertificate signCertificate) {
        this.signCertificate = signCertificate;
    }

    public SGPrivateKey getSignPrivateKey() {
        return signPrivateKey;
    }

    public void setSignPrivateKey(SGPrivateKey signPrivateKey) {
        this.signPrivateKey = signPrivateKey;
    }

    public SGCertificate getKmCertificate() {
        return kmCertificate;
    }

    public void setKmCertificate(SGCertificate kmCertificate) {
        this.kmCertificate = kmCertificate;
    }

    public SGPrivateKey getKmPrivateKey() {
        return kmPrivateKey;
    }

    public void setKmPrivateKey(SGPrivateKey kmPrivateKey) {
        this.kmPrivateKey = kmPrivateKey;
    }
}
