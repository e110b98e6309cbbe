package zenvetia.core.crypto.pkcs7;

import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.provider.oid.OID;

/**
 * SignerInfo ::= Sequence { version Version, issuerAndSerialNumber
 * IssuerAndSerialNumber, digestAlgorithm DigestAlgorithmIdentifier,
 * authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 * digestEncryptionAlgorithm DigestEncryptionAlgorithmIdentifier, encryptedDigest
 * EncryptedDigest, unAuthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL }
 * 
 * EncryptedDigest ::= Octet String Version ::= Integer (1 in this document)
 * 
 */
public final class SignerInfo extends Sequence {

    private int version = 1;

    private IssuerAndSerialNumber issuer;

    private AlgorithmId digestAlgo;

    private SignedAttributes signedAtts;

    private byte[] signedAttrsMessageDigestValue;

    private AlgorithmId signatureAlgo;

    private byte[] signature;

    /**
     * Create SignInfo
     */
    public SignerInfo(IssuerAndSerialNumber issuer,
            AlgorithmId digestAlgo,
            Set signedAtts,
            String signatureAlgo,
            byte[] signature) {
        try {
            // The order written is version, issuer, digest algorithm, optional [0] attributes,
            // signature algorithm, signature.
            addComponent(new Asn1Integer(version));

            this.issuer = issuer;
            // The issuer is added as given; null is not checked here.
            addComponent(issuer);

            this.digestAlgo = digestAlgo;
            addComponent(digestAlgo);

            if (signedAtts == null) {
                this.signedAtts = null;
            } else {
                this.signedAtts = new SignedAttributes(signedAtts);
                // Tag 0 with class 0x80 marks the signed attributes as the IMPLICIT [0] field.
                this.signedAtts.setTagNumber(0);
                this.signedAtts.setTagClass((byte) 0x80);
                addComponent(this.signedAtts);
                
            }

            // Both branches build the same AlgorithmId, so the algorithm name only matters through
            // its OID lookup.
            if (signatureAlgo.equals("SHA-1/DSA"))
                this.signatureAlgo = new AlgorithmId(OID.getAlgOid(signatureAlgo), (false));
            else
                this.signatureAlgo = new AlgorithmId(OID.getAlgOid(signatureAlgo), false);
            addComponent(this.signatureAlgo);

            this.signature = signature;
            addComponent(new Asn1OctetString(signature));
        } catch (Exception _e) {
            // Any failure is raised to the caller rather than leaving a SignerInfo with only the
            // components added so far.
            throw new IllegalArgumentException(_e);
        }
    }

    /**
     * Create SignerInfo
     */
    public SignerInfo(byte[] signinfo)
            throws Asn1Exception {
        doDecode(signinfo);

        version = ((Asn1Integer) getComponents().elementAt(0)).getInt();

        // For version 3 a signer named by its [0] subject key identifier instead of a sequence has
        // no issuer and serial number; without the optional [0] signed attributes the signature
        // algorithm sits at index 3.
        if (version == 3) {
            int _alg = getComponents().elementAt(3) instanceof Asn1Tagged ? 4 : 3;
            try {
                if (getComponents().elementAt(1) instanceof Sequence)
                    issuer = new IssuerAndSerialNumber(((Asn1Object) getComponents().elementAt(1)).encode());
                digestAlgo = new AlgorithmId(((Asn1Object) getComponents().elementAt(2)).encode());

                if (_alg == 4) {
                    signedAtts = new SignedAttributes(((Asn1Object) getComponents().elementAt(3)).encode());
                    // The digest is the first value of the message-digest attribute, wherever it sits.
                    signedAttrsMessageDigestValue = signedAtts.getMessageDigest();
                }

                signatureAlgo = new AlgorithmId(((Asn1Object) getComponents().elementAt(_alg)).encode());

                signature = ((Asn1OctetString) getComponents().elementAt(_alg + 1)).getBytes();
            } catch (Asn1Exception exe) {
                // no issuer and serial number: the other fields keep their positions
                digestAlgo = new AlgorithmId(((Asn1Object) getComponents().elementAt(2)).encode());
                if (_alg == 4) {
                    signedAtts = new SignedAttributes(((Asn1Object) getComponents().elementAt(3)).encode());
                    signedAttrsMessageDigestValue = signedAtts.getMessageDigest();
                }

                signatureAlgo = new AlgorithmId(((Asn1Object) getComponents().elementAt(_alg)).encode());

                signature = ((Asn1OctetString) getComponents().elementAt(_alg + 1)).getBytes();

                return;
            }

        } else {
            // With six components the signed attributes are at index 3.
            if (getComponents().size() == 6) {
                issuer = new IssuerAndSerialNumber(((Asn1Object) getComponents().elementAt(1)).encode());
                digestAlgo = new AlgorithmId(((Asn1Object) getComponents().elementAt(2)).encode());
                signedAtts = new SignedAttributes(((Asn1Object) getComponents().elementAt(3)).encode());
                signedAttrsMessageDigestValue = signedAtts.getMessageDigest();
                signatureAlgo = new AlgorithmId(((Asn1Object) getComponents().elementAt(4)).encode());
                signature = ((Asn1OctetString) getComponents().elementAt(5)).getBytes();
            } else if (getComponents().size() == 5) {
                issuer = new IssuerAndSerialNumber(((Asn1Object) getComponents().elementAt(1)).encode());
                digestAlgo = new AlgorithmId(((Asn1Object) getComponents().elementAt(2)).encode());
                signatureAlgo = new AlgorithmId(((Asn1Object) getComponents().elementAt(3)).encode());
                signature = ((Asn1OctetString) getComponents().elementAt(4)).getBytes();
            } else {
                // Any other count, such as one carrying unauthenticated attributes, is rejected.
                throw new Asn1Exception("SignerInfo decode fail...");
                
            }
        }
    }

    /**
     * Get the signed attribute message digest value
     * 
     * @return The signed attr mdv
     */
    public final byte[] getSignedAttrsMessageDigestValue() {
        return signedAttrsMessageDigestValue;
        
    }

    /**
     * Get the signed attributes.
     * 
     * @return The signedAtts
     */
    public final Set getSignedAttributes() {
        if (signedAtts != null)
            return signedAtts.getAttributes();
        else
            return null;
    }

    /**
     * Get the signature
     * 
     * @return The signature
     */
    public final byte[] getSignature() {
        return signature;
        
    }

    /**
     * Get the digest algorithm
     * 
     * @return The digest algo
     */
    public final String getDigestAlgorithm() {
        return OID.getAlgName(digestAlgo.getOid());
        
    }

    /**
     * Get the signature algorithm
     * 
     * @return The signature algo
     */
    public final String getSignatureAlgorithm() {
        return OID.getAlgName(signatureAlgo.getOid());
        
    }

    /**
     * Get the Issuer and Serial Number
     * 
     * @return The issuerandserialnumber
     */
    public final IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuer;
        
    }

    /**
     * Get the encoded signed attributes, the data to be signed.
     */
    public final byte[] getToBeSigned() {
        // Returns null when there are no signed attributes; the bytes carry the SET tag, not the
        // [0] tag the attributes are written with.
        byte[] _ret = null;
        if (signedAtts != null) {
            _ret = signedAtts.encode().clone();
            _ret[0] = TAG_SETOF | TAG_CONSTRUCTED;
        }
        return _ret;
        
    }

    public final int getVersion() {
        return version;
    }
}
