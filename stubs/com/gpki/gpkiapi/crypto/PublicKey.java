// Stand-in for the GPKI API's public key (see com.gpki.gpkiapi.GpkiApi): a SubjectPublicKeyInfo.
package com.gpki.gpkiapi.crypto;

public class PublicKey {

    private final java.security.PublicKey key;

    public PublicKey(java.security.PublicKey key) {
        this.key = key;
    }

    /** "RSA", or "KCDSA" for the KCDSA OID, which the JDK reports by number. */
    public String getKeyAlg() {
        String alg = key.getAlgorithm();
        return alg.equals("1.2.410.200004.1.21") ? "KCDSA" : alg;
    }

    /** The DER SubjectPublicKeyInfo. */
    public byte[] getKey() {
        return key.getEncoded();
    }

    java.security.PublicKey getJavaKey() {
        return key;
    }
}
