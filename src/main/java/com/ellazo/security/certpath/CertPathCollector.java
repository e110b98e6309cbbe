package com.ellazo.security.certpath;

import java.io.IOException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;

/**
 * Collects the CA certificates of a certificate's path from the directory (LDAP). The LDAP client
 * is written with the certificate-validation issue; until then no download is possible.
 */
public class CertPathCollector {

    public X509Certificate downloadIssuerCert(X509Certificate cert) throws CertPathBuilderException, IOException {
        throw new CertPathBuilderException("no LDAP client: issuer of " + cert.getSubjectX500Principal() + " not downloaded");
    }
}
