/*
 * Builds and parses a PKCS#7 SignedData sequence. The building constructor appends, in order, the
 * version, the digest-algorithm SET, the ContentInfo, the optional [0] certificates, the optional
 * [1] CRLs and the SignerInfo SET, keeping the given sets in fields. The two decoding constructors
 * walk the same layout with a moving index, signerPos, which steps past the optional certificate
 * and CRL entries before the signer infos are read. While decoding they also record a message
 * digest taken from the signers' signed attributes.
 */
package zenvetia.core.crypto.pkcs7;

import java.util.Set;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Constructed;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.Set2;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.provider.oid.OID;

/**
 * SignedData ::= Sequence { version Version, digestAlgorithm
 * DigestAlgorithmIdentifiers, contentInfo ContentInfo, certificates [0] IMPLICIT
 * ExtendedCertificatesAndCertificates OPTIONAL, crls [1] IMPLICIT
 * CertificateRevocationLists OPTIONAL, signerInfo SignerInfos }
 * 
 * DigestAlgorithmIdentifiers ::= Set DigestAlgorithmIdentifier
 * 
 */
public final class SignedData extends Sequence {

    /**
     * Stays 1 when building, and decoding overwrites it with the encoded value.
     */
    private int version = 1;

    private Set digestAlgos;

    private ContentInfo contentInfo;

    private Set certificates;

    private Set crls;

    private Set signerInfos;

    /**
     * Filled only by the decoding constructors. It comes from the last signer, in component order,
     * whose signed attributes carry a message digest.
     */
    private byte[] signedAttrsMessageDigestValue;

    /**
     * Create SignedData
     */
    public SignedData(Set digestAlgo, ContentInfo contentInfo,
            Set certificates, Set CRLs,
            Set signerInfos) {
        // The version must come first to match the sequence order in the class comment.
        addComponent(new Asn1Integer(version));

        digestAlgos = digestAlgo;
        Set2 _set = new Set2();
        // Each algorithm goes from its OID to a name and back. The encoded identifier is therefore
        // rebuilt from whatever OID.getAlgOid returns for that name.
        for (AlgorithmId _a : (Set<AlgorithmId>) digestAlgo) {
            String algname = OID.getAlgName(_a.getOid());
            _set.addComponent(new AlgorithmId(OID.getAlgOid(algname)));
        }
        addComponent(_set);

        this.contentInfo = contentInfo;
        addComponent(contentInfo);

        try {
            if (certificates != null) {
                this.certificates = certificates;
                // CertificateSet makes each certificate a component. Retagging it context-specific
                // [0] (class 0x80) writes it as the IMPLICIT certificates field instead of a
                // universal SET.
                CertificateSet _certSet = new CertificateSet(certificates);

                _certSet.setTagNumber(0);
                _certSet.setTagClass((byte) 0x80);
                addComponent(_certSet);
            }
            if (CRLs != null) {
                this.crls = CRLs;
                CRLSet _crlSet = new CRLSet(CRLs);

                // The CRLs get the same treatment with tag [1], and they follow the certificates.
                _crlSet.setTagNumber(1);
                _crlSet.setTagClass((byte) 0x80);
                addComponent(_crlSet);
                
            }
        } catch (Exception _e) {
            // Encoding failures are raised to the caller rather than leaving a field missing.
            throw new IllegalArgumentException("Cannot encode certificates or CRLs", _e);
        }

        this.signerInfos = signerInfos;
        Set2 _signerInfoSet = new Set2();
        // Signer infos are added unchanged in the given set's iteration order, and an empty set
        // yields an empty SET.
        for (SignerInfo _si : (Set<SignerInfo>) signerInfos) {
            _signerInfoSet.addComponent(_si);
            
        }
        addComponent(_signerInfoSet);
    }

    /**
     * Create SignedData
     */
    public SignedData(Sequence seq)
            throws Asn1Exception {
        Vector components = seq.getComponents();
        // signerPos starts at 3, where the signer infos sit when neither optional field is
        // present. Example: version, algorithms, content, [0] certificates, [1] CRLs, signers: the
        // certificates match at 3 and move signerPos to 4, then the CRLs match at 4 and move it to
        // 5.
        int signerPos = 3;

        Asn1Integer _version = (Asn1Integer) components.elementAt(0);
        version = _version.getInt();

        digestAlgos = new java.util.HashSet();
        // Component 1 is cast to Set2, and each digest AlgorithmId is rebuilt from its own
        // encoding.
        Vector _algos = ((Set2) components.elementAt(1)).getComponents();
        for (int _i = 0; _i < _algos.size(); _i++)
            digestAlgos.add(new AlgorithmId(((Asn1Object) _algos.elementAt(_i)).encode()));

        contentInfo = new ContentInfo(((Asn1Object) components.elementAt(2)).encode());

        try {
            // If component 3 is not constructed, the ClassCastException is swallowed and signerPos
            // stays 3. A constructed element with a tag other than 0 also leaves it at 3.
            Asn1Constructed _x = (Asn1Constructed) components.elementAt(3);
            if (_x.getTagNumber() == 0) {
                // The [0] element's bytes go to CertificateSet's byte constructor, which decodes
                // them as a SET of certificates.
                CertificateSet _certs = new CertificateSet(((Asn1Object) components.elementAt(3)).encode());                
                certificates = _certs.getCerts();                
                signerPos = 4;
            }

        } catch (ClassCastException _ce) {
        }        
        // Version, digest algorithms and content come first; the signer infos follow them.
        if (components.size() > 3) {
            // The CRL check uses signerPos, so it looks just after the certificates if they were
            // present, or at index 3 if not.
            try {
                Asn1Constructed _x = (Asn1Constructed) components.elementAt(signerPos);
                if (_x.getTagNumber() == 1) {
                    CRLSet _crls = new CRLSet(((Asn1Object) components.elementAt(signerPos)).encode());
                    crls = _crls.getCRLs();
                    signerPos++;
                }
            } catch (ClassCastException cce) {
            }
            signerInfos = new java.util.HashSet();

            // The element at signerPos must be a Set2, and each signer is decoded from its own
            // re-encoded bytes.
            Vector _signers = ((Set2) components.elementAt(signerPos)).getComponents();
            for (int _i = 0; _i < _signers.size(); _i++) {
                SignerInfo _si = new SignerInfo(((Asn1Object) _signers.elementAt(_i)).encode());
                signerInfos.add(_si);
                // Each later signer that has a digest overwrites the value taken from an earlier
                // one.
                if (_si.getSignedAttrsMessageDigestValue() != null) {
                    signedAttrsMessageDigestValue = _si.getSignedAttrsMessageDigestValue();
                }
            }
        } else {
            // With only three components there are no signers, and the set is left empty rather
            // than null.
            signerInfos = new java.util.HashSet();
        }
    }

    /**
     * Create SignedData from the encoded bytes
     */
    public SignedData(byte[] contents)
            throws Asn1Exception {
        // Follows the same walk as the Sequence constructor, but over this object's own decoded
        // components. Here a ClassCastException at index 3 is printed before decoding carries on.
        doDecode(contents);

        Vector components = getComponents();
        int signerPos = 3;

        Asn1Integer _version = (Asn1Integer) components.elementAt(0);
        version = _version.getInt();

        digestAlgos = new java.util.HashSet();
        Vector _algos = ((Set2) getComponents().elementAt(1)).getComponents();
        for (int _i = 0; _i < _algos.size(); _i++)
            digestAlgos.add(new AlgorithmId(((Asn1Object) _algos.elementAt(_i)).encode()));

        contentInfo = new ContentInfo(((Asn1Object) getComponents().elementAt(2)).encode());
        try {
            Asn1Constructed _x = (Asn1Constructed) getComponents().elementAt(3);
            if (_x.getTagNumber() == 0) {
                CertificateSet _certs = new CertificateSet(((Asn1Object) getComponents().elementAt(3)).encode());
                certificates = _certs.getCerts();
                signerPos = 4;
            }
        } catch (ClassCastException _ce) {
            _ce.printStackTrace();
        }

        // As above, the signer infos follow the first three components.
        if (getComponents().size() > 3) {
            try {
                Asn1Constructed _x = (Asn1Constructed) getComponents().elementAt(signerPos);
                if (_x.getTagNumber() == 1) {
                    CRLSet _crls = new CRLSet(((Asn1Object) getComponents().elementAt(signerPos)).encode());
                    crls = _crls.getCRLs();
                    signerPos++;
                }
            } catch (ClassCastException cce) {
            }


            signerInfos = new java.util.HashSet();

            Vector _signers = ((Set2) getComponents().elementAt(signerPos)).getComponents();
            for (int _i = 0; _i < _signers.size(); _i++) {
                SignerInfo _si = new SignerInfo(((Asn1Object) _signers.elementAt(_i)).encode());
                signerInfos.add(_si);
                if (_si.getSignedAttrsMessageDigestValue() != null) {
                    signedAttrsMessageDigestValue = _si.getSignedAttrsMessageDigestValue();
                }
            }
        } else {
            // As above, a three-component encoding gives an empty, non-null signer set.
            signerInfos = new java.util.HashSet();

        }

    }

    /**
     * Get the signed attribute for the signed attribute message digest
     * 
     * @return The signed attribute
     */
    public final byte[] getSignedAttrsMessageDigestValue() {
        // Null after the building constructor, or when no signer had signed attributes with a
        // message digest.
        return signedAttrsMessageDigestValue;
        
    }

    /**
     * Get the version
     * 
     * @return The version number
     */
    public final int getVersion() {
        return version;
        
    }

    /**
     * Get the ContentInfo
     * 
     * @return The signed content
     */
    public final ContentInfo getContentInfo() {
        return contentInfo;
        
    }

    /**
     * Get the SignerInfo
     * 
     * @return The signer infos
     */
    public final Set getSignerInfos() {
        return signerInfos;
        
    }

    /**
     * Get the certificates
     * 
     * @return The certificates
     */
    public final Set getCertificates() {
        // Null when no certificates were given when building or found at index 3 when decoding.
        return certificates;
        
    }

    /**
     * Get the CRLs
     * 
     * @return The revocation lists
     */
    public final Set getCRLs() {
        // Null when no CRLs were given, or when none were found at the position after the
        // certificates.
        return crls;
        
    }

    /**
     * Get the digest Algorithms
     * 
     * @return The DigstAlgos
     */
    public final Set getDigestAlgorithm() {
        return digestAlgos;
        
    }

    /**
     * Get the signed message
     * 
     * @return The message signed
     */
    public final byte[] getSignedMessage() {
        // The content is cast to Asn1OctetString. Other content types throw ClassCastException,
        // and a ContentInfo with no content throws NullPointerException.
        return ((Asn1OctetString) contentInfo.getContent()).getOctets();
    }
    
    
}
