/*
 * Wraps a set of X509CRL objects as an ASN.1 SET. Building encodes each CRL and adds it as a
 * component, and decoding turns each component back into an X509CRLImpl, so getCRLs matches what
 * was encoded or decoded.
 */
package zenvetia.core.crypto.pkcs7;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Set2;
import zenvetia.core.crypto.x509.X509CRLImpl;

/**
 * Asn.1 Set of X509 certificate's revocation lists
 */
public final class CRLSet extends Set2 {

    /**
     * Holds the caller's set as given when building, and a new HashSet when decoding.
     */
    private Set crls;

    /**
     * Create CRLSet
     */
    public CRLSet(Set crlset)
            throws Asn1Exception, CRLException {
        crls = crlset;
        // Each CRL's DER bytes are reparsed into an Asn1Object component, and a CRLException from
        // getEncoded propagates to the caller.
        for (X509CRL _e : (Set<X509CRL>) crlset) {
            this.addComponent(Asn1Object.decode(_e.getEncoded()));
            
        }
    }

    /**
     * Create CRLSet
     */
    public CRLSet(byte[] crlset)
            throws Asn1Exception {
        // doDecode must run first so that getComponents is filled before the loop reads it.
        doDecode(crlset);
        crls = new java.util.HashSet();
        for (int _i = 0; _i < getComponents().size(); _i++) {
            X509CRLImpl _store = new X509CRLImpl(((Asn1Object) getComponents()
                    .elementAt(_i)).encode());
            crls.add(_store);
            
        }
    }

    /**
     * Get the CRLs
     * 
     * @return A set containing the X509CRLs
     */
    public final Set getCRLs() {
        return crls;
        
    }

}
