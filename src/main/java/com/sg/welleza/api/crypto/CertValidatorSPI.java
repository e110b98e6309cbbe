package com.sg.welleza.api.crypto;

import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;

import java.util.List;

/**
 * A certificate validator that SGCertValidator picks: by CRLs (NPKICertValidator) or by OCSP.
 */
public interface CertValidatorSPI {

    /** The parameter of this kind of validation; null keeps the configured settings. */
    void init(ValidateParameter param) throws CertValidatorException;

    /** Validates a chain of SGCertificate, the user's certificate first. */
    void validate(List certificates) throws CertValidatorException;

    /**
     * Validates one certificate on its own, without a chain from the caller.
     */
    void validate(SGCertificate certificate) throws CertValidatorException;
}
