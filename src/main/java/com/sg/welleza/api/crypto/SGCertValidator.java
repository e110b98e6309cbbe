/*
 * Validates certificates by choosing a CertValidatorSPI and handing it the certificates. The SPI
 * depends on the validation type fixed at construction and, for CRL checks, on the first
 * certificate's type string. Byte-array overloads decode through SGCertificateFactory and then
 * call the single-certificate method. The parameter stays null until init is called, and every
 * validate call builds a fresh SPI and initializes it with whatever parameter is stored at that
 * moment.
 */
package com.sg.welleza.api.crypto;

import com.sg.welleza.api.crypto.impl.NPKICertValidator;
import com.sg.welleza.api.crypto.impl.OCSPCertValidator;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

public class SGCertValidator {
    private ValidateParameter param = null;
    /**
     * The no-argument constructor leaves this at TYPE_CRL.
     */
    private short validationType =  TYPE_CRL;

    public static final short TYPE_CRL = 0;
    public static final short TYPE_OCSP = 1;
    public static final short TYPE_IVS = 2;

    public SGCertValidator() {
        super();
    }

    /**
     * The code is not checked here; any value other than TYPE_OCSP or TYPE_CRL, including
     * TYPE_IVS, fails only later in getSPI with IllegalStateException.
     */
    public SGCertValidator(short validationType) {
        this.validationType = validationType;
    }

    public void validate(byte[] binCert, String type) throws CertValidatorException {
        try {
            SGCertificateFactory cf = SGCertificateFactory.getInstance(type);
            SGCertificate cert = cf.generateCertificate(binCert);
            validate(cert);
        } catch(SGException x) {
            // Factory lookup and parsing errors arrive as SGException and are wrapped, so callers
            // see only CertValidatorException.
            throw new CertValidatorException(x);
        }
    }

    public void validate(byte[] binCert) throws CertValidatorException {
        try {
            SGCertificateFactory cf = SGCertificateFactory.getInstance();
            SGCertificate cert = cf.generateCertificate(binCert);
            validate(cert);
        } catch(SGException x) {
            throw new CertValidatorException(x);
        }
    }

    public void validate(SGCertificate[] certificates) throws CertValidatorException {
        if(certificates == null || certificates.length <= 0) {
            throw new CertValidatorException("there is no certificate!");
        }
        // Only the first certificate picks the SPI, so in CRL mode a chain that starts with an
        // NPKI certificate is handled entirely by NPKICertValidator.
        CertValidatorSPI spi = getSPI(certificates[0]);
        spi.init(param);
        spi.validate(Arrays.asList(certificates));
    }

    public void validate(SGCertificate certificate) throws CertValidatorException {
        CertValidatorSPI spi = getSPI(certificate);
        spi.init(param);
        spi.validate(certificate);
    }

    public void validate(List certificates) throws CertValidatorException {
        // The first element is cast to SGCertificate, so a list holding other element types throws
        // ClassCastException.
        if(certificates.size() <= 0) {
            throw new CertValidatorException("there is no certificate!");
        }
        CertValidatorSPI spi = getSPI((SGCertificate)certificates.get(0));
        spi.init(param);
        spi.validate(certificates);
    }

    /**
     * Example: with TYPE_OCSP the certificate type is ignored; with TYPE_CRL and type "GPKI" the
     * validator is loaded by reflection; with TYPE_IVS (2) the last branch throws.
     */
    private CertValidatorSPI getSPI(SGCertificate certificate) {
        if(validationType == TYPE_OCSP)  {
            return new OCSPCertValidator();
        } else if(validationType == TYPE_CRL) {

            if(certificate.getType().equals("NPKI")) {
                return new NPKICertValidator();
	        } else if(certificate.getType().equals("GPKI")) {
                return getInstance("com.sg.welleza.api.crypto.impl.GPKICertValidator", certificate);
            } else {
                throw new IllegalStateException("not supported key type: " + certificate.getType());
            }
        } else {
            throw new IllegalStateException("Illegal validation type. [code: " + validationType +"]");
        }
    }

    public void init(ValidateParameter param) throws CertValidatorException {
        this.param = param;
    }



    /**
     * Needs a public constructor that takes one SGCertificate; any failure in lookup or
     * construction returns null instead of throwing.
     */
    static CertValidatorSPI getInstance(Class clazz, SGCertificate certificate) {
        try {
            Constructor constructor = clazz.getConstructor(new Class[] {SGCertificate.class});
            return (CertValidatorSPI)constructor.newInstance(new Object[] { certificate });
        } catch(Exception x) {
            return null;
        }
    }

    static CertValidatorSPI getInstance(String algorithm, SGCertificate certificate) {
        try {
            Class clazz = Class.forName(algorithm);
            return getInstance(clazz, certificate);
        } catch(Exception x) {
            return null;
        }
    }

}
