/*
 * Builds a certificate chain by repeatedly finding the issuer of the last certificate, stopping at
 * one whose issuer equals its subject. Each issuer is first sought among the configured
 * trust-anchor files by subject name and signature check. When none matches, the issuer is
 * downloaded with CertPathCollector. Failures surface as CertPathBuilderException.
 */
package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.security.certpath.CertPathCollector;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.File;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The certificate chain of a certificate as TLS sends it: the certificate, then its issuers up to
 * a self-signed one, each taken from the configured trust anchors (crypto-config CertValidation,
 * TrustAnchor) or else downloaded by CertPathCollector. Path validation is SGCertValidator's.
 */
public class SGCertPath {

    public List getCetficiateChain(SGCertificate certificate) throws CertPathBuilderException {
        List chain = new ArrayList();
        chain.add(certificate);
        X509Certificate cert = certificate.getX509Certificate();
        // A self-issued input gives a chain of just that certificate.
        while (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
            SGCertificate issuer = findTrustAnchor(cert);
            try {
                if (issuer == null) {
                    X509Certificate x = new CertPathCollector().downloadIssuerCert(cert);
                    issuer = SGCertificateFactory.getInstance().generateCertificate(x.getEncoded());
                }
            } catch (CertPathBuilderException e) {
                throw e;
            } catch (Exception e) {
                throw new CertPathBuilderException("issuer of " + cert.getSubjectX500Principal(), e);
            }
            chain.add(issuer);
            cert = issuer.getX509Certificate();
        }
        return chain;
    }

    /** The configured trust anchor that issued cert, or null. */
    private SGCertificate findTrustAnchor(X509Certificate cert) throws CertPathBuilderException {
        CryptoConfig config = CryptoConfig.getInstance();
        CertValidation validation = config == null ? null : config.getCertValidation();
        if (validation == null) return null;
        // The anchor files are read again on every call, and the first anchor whose subject equals
        // cert's issuer is used.
        for (Object file : validation.getTrustAnchors()) {
            try {
                SGCertificate anchor = SGCertificateFactory.getInstance().generateCertificate(new File((String) file));
                if (anchor.getX509Certificate().getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    // verify throws if the anchor's key did not sign cert. That error, like an
                    // unreadable file, ends the search rather than moving on to the next anchor.
                    cert.verify(anchor.getX509Certificate().getPublicKey());
                    return anchor;
                }
            } catch (Exception e) {
                throw new CertPathBuilderException("trust anchor " + file, e);
            }
        }
        return null;
    }
}
