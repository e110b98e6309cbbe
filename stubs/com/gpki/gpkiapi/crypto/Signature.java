// Stand-in for the GPKI API's signature (see com.gpki.gpkiapi.GpkiApi): RSA through the JDK;
// KCDSA has no implementation here and is refused.
package com.gpki.gpkiapi.crypto;

import com.gpki.gpkiapi.exception.GpkiApiException;

import java.security.GeneralSecurityException;

public class Signature {

    private java.security.Signature sig;

    public void initSign(PrivateKey key, PublicKey cert, String hashAlg) throws GpkiApiException {
        // cert is ignored, and only RSA keys are taken, though GPKI also signs with KCDSA.
        if (!"RSA".equalsIgnoreCase(key.getKeyAlg())) throw new GpkiApiException(key.getKeyAlg() + " signing is not available");
        try {
            sig = java.security.Signature.getInstance(hashAlg + "withRSA");
            sig.initSign(key.getJavaKey());
        } catch (GeneralSecurityException e) {
            throw new GpkiApiException(e);
        }
    }

    public byte[] sign(byte[] data) throws GpkiApiException {
        if (sig == null) throw new GpkiApiException("signature not initialised");
        try {
            sig.update(data);
            return sig.sign();
        } catch (GeneralSecurityException e) {
            throw new GpkiApiException(e);
        }
    }
}
