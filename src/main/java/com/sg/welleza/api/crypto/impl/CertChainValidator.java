package com.sg.welleza.api.crypto.impl;

import com.sg.welleza.api.crypto.SGCertValidator;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;

/**
 * Validates a chain (the OCSP responder's) by CRLs with the configured settings.
 */
class CertChainValidator {

    /** false when the chain does not validate. */
    boolean validator(SGCertificate[] certs) {
        // Only a CertValidatorException counts as an invalid chain; any unchecked exception from
        // the validator reaches the caller.
        try {
            new SGCertValidator(SGCertValidator.TYPE_CRL).validate(certs);
            return true;
        } catch (CertValidatorException e) {
            return false;
        }
    }
}
