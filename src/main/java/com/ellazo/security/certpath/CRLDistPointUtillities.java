/*
 * Finds the first LDAP address among a certificate's CRL distribution points once, at
 * construction, and keeps it for getLdapLocation. A certificate without one is rejected with
 * CertPathBuilderException.
 */
package com.ellazo.security.certpath;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import java.io.IOException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;

/**
 * The CRL distribution point of a certificate (its LDAP address, as NPKI certificates give it).
 */
public class CRLDistPointUtillities {

    private final String ldapLocation;

    public CRLDistPointUtillities(X509Certificate cert) throws CertPathBuilderException {
        // OID of the X.509 CRL distribution points extension. getExtensionValue returns its value
        // still wrapped in an OCTET STRING.
        byte[] ext = cert.getExtensionValue("2.5.29.31");
        if (ext == null) throw new CertPathBuilderException("no CRL distribution point");
        String found = null;
        try {
            // Two decodes: the first unwraps the OCTET STRING from getExtensionValue, and the
            // second parses its contents as CRLDistPoint.
            CRLDistPoint dp = CRLDistPoint.getInstance(ASN1Object.fromByteArray(
                    ASN1OctetString.getInstance(ASN1Object.fromByteArray(ext)).getOctets()));
            DistributionPoint[] points = dp.getDistributionPoints();
            for (int i = 0; i < points.length && found == null; i++) {
                DistributionPointName name = points[i].getDistributionPoint();
                // Points without a name, or named relative to the issuer, are skipped.
                if (name == null || name.getType() != DistributionPointName.FULL_NAME) continue;
                GeneralName[] names = GeneralNames.getInstance(name.getName()).getNames();
                for (int j = 0; j < names.length && found == null; j++) {
                    String uri = names[j].getName().toString();
                    if (names[j].getTagNo() == GeneralName.uniformResourceIdentifier && uri.toLowerCase().startsWith("ldap")) found = uri;
                }
            }
        } catch (IOException e) {
            throw new CertPathBuilderException(e);
        }
        if (found == null) throw new CertPathBuilderException("no LDAP CRL distribution point");
        ldapLocation = found;
    }

    public String getLdapLocation() {
        return ldapLocation;
    }
}
