package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;

/**
 * Engine of SGCertificateFactory for one certificate type.
 */
public interface CertificateFactorySPI {

    /**
     * Builds a certificate of this factory's own type from the given encoded bytes.
     */
    public SGCertificate engineGenerateCertificate(byte[] encoding) throws SGCryptoException;
}
