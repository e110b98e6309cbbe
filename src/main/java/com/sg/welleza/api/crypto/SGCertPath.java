package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.security.certpath.CertPathCollector;
import com.ellazo.security.certpath.CollectorParameter;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The chain of a certificate downloaded from the directory (the configured one, else the one its
 * CRL distribution point names).
 */
public class SGCertPath {

    /** The certificate first, then its CA certificates up to the root (SGCertificate of its type). */
    public List getCetficiateChain(SGCertificate certificate) throws CertPathBuilderException {
        CollectorParameter parameter = new CollectorParameter();
        CertValidation config = CryptoConfig.getInstance() == null ? null : CryptoConfig.getInstance().getCertValidation();
        if (config != null && config.getLdapAddress() != null) {
            parameter.setLdapAddress(config.getLdapAddress());
            parameter.setLdapPort(config.getLdapPort());
        }
        CertPathCollector collector = new CertPathCollector(parameter);
        try {
            collector.downloadCertPath(0, certificate.getX509Certificate());
            SGCertificateFactory factory = SGCertificateFactory.getInstance(certificate.getType());
            List chain = new ArrayList();
            chain.add(certificate);
            for (int i = 1; i < collector.getCertificateChain().size(); i++) {
                chain.add(factory.generateCertificate(((X509Certificate) collector.getCertificateChain().get(i)).getEncoded()));
            }
            return chain;
        } catch (CertPathBuilderException e) {
            throw e;
        } catch (Exception e) {
            throw new CertPathBuilderException(e);
        }
    }
}
