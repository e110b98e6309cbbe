/*
 * Picks a verification engine by certificate type at init, then forwards update and verify to it.
 * update and verify throw SGCryptoException until an init has run, and reset does nothing before
 * then. The algorithm name goes through SGSigner.normalize, so aliases reach the engine as one
 * name.
 */
package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.crypto.impl.JCEWrapperSignVerifier;
import com.sg.welleza.api.crypto.impl.NPKISignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.security.PublicKey;

/**
 * Verifies a signature with a certificate or public key. "RAW" certificates go through the JCE
 * wrapper, the others through the ZenveTia provider (a GPKI certificate by its public key).
 */
public class SGSignVerifier {

    private final String algorithm;
    private SignVerifierSPI spi;

    /** The configured signature algorithm, else "SHA1withRSA". */
    public SGSignVerifier() {
        // Falls back to "SHA1withRSA" only when CryptoConfig.getInstance() returns null.
        this(CryptoConfig.getInstance() != null
                ? CryptoConfig.getInstance().getCryptoInfo().getSignatureAlg().getName() : "SHA1withRSA");
    }

    public SGSignVerifier(String algorithm) {
        this.algorithm = SGSigner.normalize(algorithm);
    }

    public void init(SGCertificate cert) throws SGCryptoException, SGException {
        String type = cert.getType();
        if ("RAW".equals(type)) {
            spi = new JCEWrapperSignVerifier(algorithm);
            spi.engineInit(cert);
        } else if ("NPKI".equals(type)) {
            spi = new NPKISignVerifier(algorithm);
            // NPKI certificates are given to the engine whole.
            spi.engineInit(cert);
        } else {
            // Any other type, such as GPKI, gives the engine only the public key of its X.509
            // form.
            spi = new NPKISignVerifier(algorithm);
            spi.engineInit(cert.getX509Certificate().getPublicKey());
        }
    }

    public void init(PublicKey key) throws SGCryptoException, SGException {
        spi = new NPKISignVerifier(algorithm);
        spi.engineInit(key);
    }

    public void update(byte[] data) throws SGCryptoException, SGException {
        checkState();
        spi.engineUpdate(data);
    }

    public void update(byte[] data, int offset, int length) throws SGCryptoException, SGException {
        checkState();
        spi.engineUpdate(data, offset, length);
    }

    public boolean verify(byte[] signature) throws SGCryptoException, SGException {
        checkState();
        return spi.engineVerify(signature);
    }

    public void reset() {
        if (spi != null) spi.engineReset();
    }

    private void checkState() throws SGCryptoException {
        if (spi == null) throw new SGCryptoException("sg.verifier.failInit", new IllegalStateException("not initialized"));
    }
}
