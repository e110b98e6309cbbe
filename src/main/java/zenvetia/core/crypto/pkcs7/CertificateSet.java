/*
 * Builds and parses an ASN.1 SET of X.509 certificates alongside a java.util.Set of
 * X509Certificate objects. The one-argument set constructor adds each certificate's DER encoding
 * as its own component. The boolean constructor nests all certificates inside one Sequence
 * component. The byte constructor decodes a SET and regenerates the certificates through a
 * CertificateFactory for "X509".
 */
package zenvetia.core.crypto.pkcs7;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.Set2;

/**
 * Asn.1 Set of X509 certificates
 */
public final class CertificateSet extends Set2 {

    private Set certs;

    /**
     * Create CertificateSet
     */
    public CertificateSet(Set certset)
            throws Asn1Exception, CertificateException {
        certs = certset;
        for (X509Certificate _e : (Set<X509Certificate>) certs) {
            addComponent(Asn1Object.decode(_e.getEncoded()));
            
        }
    }

    /**
     * Create CertificateSet
     */
    public CertificateSet(Set certs, boolean uncompress)
            throws Asn1Exception, CertificateException {
        // The boolean flag is never read, and the result differs from the other set constructor
        // only in the nesting.
        this.certs = certs;


        zenvetia.core.crypto.asn1.Sequence _seq = new zenvetia.core.crypto.asn1.Sequence();
        for (X509Certificate _e : (Set<X509Certificate>) this.certs) {
            _seq.addComponent(Asn1Object.decode(_e.getEncoded()));
            
        }
        // The sequence is the only component, so three certificates give a SET holding one
        // SEQUENCE of three.
        addComponent(_seq);

    }

    /**
     * Create CertificateSet
     */
    public CertificateSet(byte[] certset)
            throws Asn1Exception {
        // The components must be decoded before the factory loop walks them.
        doDecode(certset);
        try {
            CertificateFactory _cf = CertificateFactory.getInstance("X509");
            certs = new java.util.HashSet();
            for (int _i = 0; _i < getComponents().size(); _i++) {
                X509Certificate _store = (X509Certificate) _cf.generateCertificate(
                        new ByteArrayInputStream(
                                ((Asn1Object) getComponents().elementAt(_i)).encode()));
                certs.add(_store);
                
            }

        } catch (Exception _e) {
            // If any component fails to parse as a certificate, the first component is taken as a
            // tagged wrapper and the certificate inside it is parsed instead. Certificates added
            // before the failure stay in the set.
            Asn1Tagged _a = (Asn1Tagged) getComponents().elementAt(0);

            try {
                CertificateFactory _cf = CertificateFactory.getInstance("X509");
                X509Certificate _store = (X509Certificate) _cf.generateCertificate(new ByteArrayInputStream(
                        _a.getContent().encode()));
                certs.add(_store);
            } catch (Exception _e2) {
                System.out.println("_e exception");
            }
        }
    }

    /**
     * Get the certificates
     * 
     * @return A set containing the certificates
     */
    public final Set getCerts() {
        return certs;
        
    }

}
