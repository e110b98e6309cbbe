// Stand-in for the GPKI API's private key (see com.gpki.gpkiapi.GpkiApi), over a JCA private key.
package com.gpki.gpkiapi.crypto;

public class PrivateKey {

    private final java.security.PrivateKey key;

    public PrivateKey(java.security.PrivateKey key) {
        this.key = key;
    }

    public String getKeyAlg() {
        return key.getAlgorithm();
    }

    java.security.PrivateKey getJavaKey() {
        return key;
    }
}
