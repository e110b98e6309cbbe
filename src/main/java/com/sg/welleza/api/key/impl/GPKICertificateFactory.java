/*
 * Adapts GPKICertificate to the engine contract, so SGCertificateFactory.getInstance("GPKI") can
 * hand it bytes.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.CertificateFactorySPI;
import com.sg.welleza.api.key.SGCertificate;

/**
 * Makes GPKICertificates from their DER encoding.
 */
public class GPKICertificateFactory implements CertificateFactorySPI {

    @Override
    public SGCertificate engineGenerateCertificate(byte[] encoding) throws SGCryptoException {
        // Parsing and its failures are left to the GPKICertificate constructor.
        return new GPKICertificate(encoding);
    }
}
