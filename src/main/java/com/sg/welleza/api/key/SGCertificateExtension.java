/*
 * Declares read access to a certificate's X.509 extensions, from the issuer certificate and key
 * identifiers to policy, distribution point and alternative names; GPKICertificateExtension takes
 * NPKICertificateExtension's reading of them unchanged.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCertificateException;

import java.util.Hashtable;

/**
 * The X.509 extensions of an SGCertificate.
 */
public interface SGCertificateExtension {

    public SGCertificate getIssuerCert() throws SGCertificateException;

    public String getCrlDP();

    public String getPolicyOid();

    public byte[] getAuthorityKeyIdentifier();

    public String getAuthorityInfoAccess();

    public String getExtKeyUsage() throws SGCertificateException;

    public Hashtable getSubjectAltName();

    public String[] getNotice();

    public String[] getCPS();

    public byte[] getExtensionValue(String oid);

    public byte[] getSubjectKeyIdentifier();
}
