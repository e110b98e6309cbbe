/*
 * Adapts a KMSigner to the SignerSPI interface by forwarding each call to one KMSigner built from
 * the constructor's algorithm name. Callers initialise it with a KMPrivateKeyWrapper, optionally
 * with a certificate, then feed data through the update methods and call sign. A plain PrivateKey
 * is refused.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.km.KMSigner;
import com.sg.welleza.api.crypto.SignerSPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.KMPrivateKeyWrapper;

import java.security.PrivateKey;

public class KMSignerWrapper extends SignerSPI {
    KMSigner signer = null;

    public KMSignerWrapper(String algorithm) {
        signer = new KMSigner(algorithm);
    }

    @Override
    public void engineInit(SGPrivateKey sg_privateKey) throws SGCryptoException {
        // The cast throws ClassCastException for any other SGPrivateKey implementation, because
        // the KMSigner needs the unwrapped KM key.
        KMPrivateKeyWrapper kmKey = (KMPrivateKeyWrapper) sg_privateKey;
        signer.init(kmKey.getKMPrivateKey());
    }

    @Override
    public void engineInit(PrivateKey p_privateKey) throws SGCryptoException {
        // This is an unchecked exception, not SGCryptoException, so a caller that catches only the
        // declared type will not catch it.
        throw new IllegalStateException("not supported with KMSignerWrapper");
    }

    @Override
    public void engineInit(SGPrivateKey p_sgPrivateKey, SGCertificate p_sgCertificate)
        throws SGCryptoException {
        KMPrivateKeyWrapper kmKey = (KMPrivateKeyWrapper) p_sgPrivateKey;
        // The certificate goes to the KMSigner unchanged.
        signer.init(kmKey.getKMPrivateKey(), p_sgCertificate);
    }

    @Override
    public void engineUpdate(byte[] data) throws SGCryptoException {
        signer.update(data);
    }

    @Override
    public void engineUpdate(byte[] data, int offset, int length) throws SGCryptoException {
        signer.update(data, offset, length);
    }

    @Override
    public void engineDoFinal() {
        signer.doFinal();
    }

    @Override
    public void engineReset() {
        signer.reset();
    }

    @Override
    public byte[] engineSign() throws SGCryptoException {
        return signer.sign();
    }
}
