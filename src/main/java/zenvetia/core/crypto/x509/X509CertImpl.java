package zenvetia.core.crypto.x509;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.ext.BasicConstraints;
import zenvetia.core.crypto.x509.valid.TempVariable;
import java.security.Signature;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.oid.OID;

/**
 * Concrete implementation of {@link java.security.cert.X509Certificate X509Certificate}.
 *
 */
public class X509CertImpl extends X509Certificate {
    /**
     * The single holder of the parsed or newly signed structure; every getter reads through it, so
     * an instance never sees changes made elsewhere.
     */
    private Certificate cert;

    /**
     * Creates a new <code>X509</code> instance by ASN.1
     * encoded data.
     *
     * @param encoded byte array with ASN.1 encoded certificate.
     * @exception Asn1Exception if the certificate doesn't
     * represent a valid X.509 certificate.
     */
    public X509CertImpl(byte encoded[]) throws Asn1Exception {
        // Decoding failures leave as Asn1Exception, so an instance always holds a decoded
        // certificate.
        cert = new Certificate(encoded);
    }

    /**
     * Creates a new <code>X509CertImpl</code> instance and signs it.
     *
     * @param version the encoded certificate version
     * @param serialNumber the certificate serial number
     * @param issuer the distinguished name of the certificate's issuer
     * @param validity  validity information
     * @param subject the distinguished name of the certificate's subject
     * @param subjectInfo  subject public key information
     * @param signAlgorithm the algorithm used to sign the certificate
     * @param signer the private key used to sign the certificate
     * @param extensions the certificate extensions
     */
    public X509CertImpl(int version, BigInteger serialNumber, X500Name issuer,
                        Validity validity, X500Name subject, SubjectPublicKeyInfo subjectInfo,
                        String signAlgorithm, PrivateKey signer, Extensions extensions) {

        // The certificate is signed here, during construction; a signing or encoding failure
        // surfaces as IllegalArgumentException from Certificate.
        cert = new Certificate(version, serialNumber, issuer, validity, subject,
                               subjectInfo, signAlgorithm, signer, extensions);
    }

    /**
     * Checks that the certificate is currently valid. It is if
     * the current date and time are within the validity period
     * given in the certificate. The validity period consists of
     * two date/time values: the first and last dates (and times) on
     * which the certificate is valid. It is invalid if the current
     * time is after the specified validity period.
     *
     * @exception CertificateExpiredException if the certificate
     * expired.
     * @exception CertificateNotYetValidException if the
     * certificate is not yet valid.
     */
    public void checkValidity()
    throws CertificateExpiredException, CertificateNotYetValidException {
        Date now = new Date();
        // after() and before() are strict, so a time equal to notAfter or notBefore still counts
        // as valid. Expiry is tested first.
        if (now.after(getNotAfter()))
            throw new CertificateExpiredException("Certficate Expired on: " + getNotAfter());
        else if (now.before(getNotBefore()))
            throw new CertificateNotYetValidException("Certficate Not Valid until " + getNotBefore());
    }

    /**
     * Checks that the certificate is valid at the given date.
     *
     * @param date the Date to check against to see if this certificate
     * is valid at that date/time.
     * @exception CertificateExpiredException if the certificate
     * expired with respect to the <code>Date</code> supplied.
     * @exception CertificateNotYetValidException if the
     * certificate is not yet valid with respect to the
     * <code>Date</code> supplied.
     */
    public void checkValidity(Date date)
    throws CertificateExpiredException, CertificateNotYetValidException {
        // Same strict bounds as the no-argument form; a null date throws NullPointerException at
        // this call.
        if (date.after(getNotAfter()))
            throw new CertificateExpiredException("Certficate Expires on: " + getNotAfter());
        else if (date.before(getNotBefore()))
            throw new CertificateNotYetValidException("Certficate Not Valid until " + getNotBefore());
    }

    /**
     * Gets the version number from the certificate.
     *
     * @return the encoded version number of the certificate plus one.
     */
    public int getVersion() {
        // The stored version is zero-based, as encoded: an encoded 2 (a v3 certificate) is
        // returned as 3.
        return cert.tbs.getVersion()+1;
    }

    /**
     * Gets the serial number from the certificate.
     *
     * @return the serial number.
     */
    public BigInteger getSerialNumber() {
        return cert.tbs.getSerialNumber();
    }

    /**
     * Gets the <code>Principal</code> identifying the issuer.
     *
     * @return the issuer distinguished name.
     */
    public Principal getIssuerDN() {
        return cert.tbs.getIssuer();
    }

    /**
     * Gets the <code>Principal</code> identifying the subject.
     * The <code>Principal</code> is an {@link X500Name X500Name}.
     *
     * @return the subject distinguished name.
     */
    public Principal getSubjectDN() {
        return cert.tbs.getSubject();
    }

    /**
     * Gets the start date of this certificate's validity period.
     *
     * @return the start date.
     */
    public Date getNotBefore() {
        return cert.tbs.getValidity().getNotBefore();
    }

    /**
     * Gets the end date of this certificate's validity period.
     *
     * @return the end date of validity.
     */
    public Date getNotAfter() {
      return cert.tbs.getValidity().getNotAfter();
    }

    /**
     * Gets the TBSCertificate field of the certificate.
     *
     * @return an ASN.1 encoded byte array with the
     * TBSCertificate field.
     * @exception CertificateEncodingException if an encoding error occurs.
     */
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        try {
            // Encoding is redone on each call. Only the cause's text survives the wrap, not the
            // cause itself.
            return cert.tbs.encode();
        } catch (Exception e) {
            throw new CertificateEncodingException(e.toString());
        }
    }

    /**
     * Gets the signature from the certificate.
     *
     * @return a byte array with the signature.
     */
    public byte[] getSignature() {
        // Returns the held array itself. verify reads the same array, so a caller changing it
        // changes what verification checks.
        return cert.sigData;
    }

    /**
     * Gets the signature algorithm name for the certificate
     * signature algorithm.
     *
     * @return the signature algorithm name.
     */
    public String getSigAlgName() {
        // The OID is mapped to a name through the OID table; verify(PublicKey, String) passes this
        // name to Signature.getInstance, so an unmapped OID makes verification fail.
        return OID.getAlgName(cert.sigAlg.getOid());
    }

    /**
     * Gets the signature algorithm OID string from the certificate.
     * An OID is represented by a set of positive whole
     * numbers separated by ".".
     *
     * @return the signature algorithm OID string.
     */
    public String getSigAlgOID() {
        return cert.sigAlg.getOid();
    }

    /**
     * Gets the DER-encoded signature algorithm parameters
     * from the certificate.
     *
     * @return the DER-encoded signature algorithm parameters,
     * or null if they cannot be obtained.
     */
    public byte[] getSigAlgParams() {
        try {
            // Any exception here yields null after the stack trace is printed.
            return cert.sigAlg.getParams().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gets the <code>AlgorithmId</code> from the certificate.
     *
     * @return the <code>AlgorithmId</code> in this certificate object.
     */
    public AlgorithmId getAlgorithmId() {
        return cert.sigAlg;
    }

    /**
     * Issuer unique identifiers are not supported.
     *
     * @return always <code>null</code>.
     */
    public boolean[] getIssuerUniqueID() {
        return null;
    }

    /**
     * Subject unique identifiers are not supported.
     *
     * @return always <code>null</code>.
     */
    public boolean[] getSubjectUniqueID() {
        return null;
    }

    /**
     * Gets a boolean array representing bits of the
     * <CODE>KeyUsage</CODE> extension field.
     *
     * @return the bit values of this extension as an array of
     * booleans, or <code>null</code> if it cannot be decoded.
     */
    public boolean[] getKeyUsage() {
        byte[] bitString = getExtensionValue("2.5.29.15");
        Asn1BitString decoded;
        try {
            // If the value decodes to something other than a bit string, the cast throws
            // ClassCastException, which is caught and returns null.
            decoded = (Asn1BitString)Asn1Object.decode(bitString);
        } catch (Exception e) {
            return null;
        }
        byte[] keyUsage = decoded.getBytes();
        if (keyUsage == null) {
            return null;
        } else {
            boolean[] KeyUsageBits = new boolean[8];
            // Bit i of the first byte, counted from the least significant end, goes to index 7-i,
            // so index 0 is the most significant bit, the first named bit. Example: first byte
            // 0xA0 gives true at indices 0 and 2 only. The result always has length 8.
            for (int i=0;i<8;i++)
                if (((keyUsage[0])>>>i&1) == 0)
                    KeyUsageBits[7-i] = false;
                else
                    KeyUsageBits[7-i] = true;
            return KeyUsageBits;
        }
    }

    /**
     * Unsupported critical extensions are not checked.
     *
     * @return always <code>false</code>.
     */
    public boolean hasUnsupportedCriticalExtension() {
        return false;
    }

    /**
     * Gets the DER-encoded form of the
     * certificate. It can be used for storage in a public 
     * repository or later construction.
     *
     * @return a byte array containing the ASN.1 encoded form
     * of this object.
     * @exception CertificateEncodingException if an encoding
     * error occurs.
     */
    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            return cert.encode();
        } catch (Exception e) {
            throw new CertificateEncodingException(e.toString());
        }
    }

    /**
     * Creates a {@link java.security.PublicKey java.security.PublicKey} from
     * public key information elements of the certificate.
     *
     * @return the public key, or <code>null</code> if it cannot be created.
     */
    public PublicKey getPublicKey() {
        PublicKey pubKey;

        try{
            // The key algorithm comes from the subject key info OID, and the key factory is taken
            // from this library's provider. Any failure, such as an unknown algorithm, an absent
            // provider or a bad key, makes this method return null.
            KeyFactory kf = KeyFactory.getInstance(OID.getAlgName(
                                cert.tbs.getSubjectPubKeyInfo().getAlgorithmId().getOid()),
                                ZenveTia.getProviderName());
            // X509EncodedKeySpec expects the whole SubjectPublicKeyInfo DER, algorithm identifier
            // included. That is why the full structure is encoded here, not the bare key from
            // getEncodedPublicKey.
            pubKey = kf.generatePublic(new X509EncodedKeySpec(
                                        cert.tbs.getSubjectPubKeyInfo().encode()));
        } catch (Exception e) {
            return null;
        }
        return pubKey;
    }

    /**
     * Gets the encoded subject public key.
     *
     * @return the encoded key from the subject public key information.
     */
    public byte[] getEncodedPublicKey() {
        return cert.tbs.getSubjectPubKeyInfo().getEncodedKey();
    }

    /**
     * Gets the DER encoded OCTET string for the extension
     * value (extnValue) identified by the passed in
     * <CODE>oid</CODE> string. A <CODE>null</CODE> value is
     * returned if no extension matching the OID is present.
     *
     * @param oid The Object Identifier value for the extension.
     * @return The value or <CODE>null</CODE> if no extension
     * exists matching the given OID.
     */
    public byte[] getExtensionValue(String oid) {
        // A certificate without an extensions block answers null, not an exception, for every OID.
        if (cert.tbs.getExtensions() == null) return null;
        return cert.tbs.getExtensions().getValue(oid);
    }

    /**
     * Gets the extension identified by the passed in
     * <CODE>oid</CODE> string or <CODE>null</CODE> if
     * no extension matching the OID is present.
     *
     * @param oid The Object Identifier for the extension.
     * @return The <CODE>Extension</CODE> object or
     * <CODE>null</CODE> if no extension exists matching
     * the given OID.
     */
    public Extension getExtension(String oid) {
        if (cert.tbs.getExtensions() == null) return null;
        return cert.tbs.getExtensions().getExtension(oid);
    }

    /**
     * Gets the path length constraint from the basic constraints extension.
     *
     * @return the path length constraint if the subject is a CA,
     * Integer.MAX_VALUE if no limit is given, or -1 if it is not a CA.
     */
    public int getBasicConstraints() {
        Extension ext = getExtension("2.5.29.19");
        // instanceof is also false for a null extension, so an absent extension and a non-CA
        // certificate both give -1.
        if (!(ext instanceof BasicConstraints) || !((BasicConstraints) ext).isCaCert()) return -1;
        int len = ((BasicConstraints) ext).getPathLenConstraint();
        // A negative stored length means no limit was given and maps to Integer.MAX_VALUE.
        // Example: a path length of 0 returns 0, so only end-entity certificates may follow this
        // CA.
        return len < 0 ? Integer.MAX_VALUE : len;
    }

    /**
     * Verifies that this certificate was 
     * signed using a java.security.PrivateKey java.security.PrivateKey corresponding
     * to the specified <CODE>key</CODE>.
     *
     * @param key the PublicKey java.security.PublicKey used to carry out the verification.
     * @exception NoSuchAlgorithmException on unsupported signature
     * algorithms.
     * @exception InvalidKeyException on incorrect key.
     * @exception NoSuchProviderException on uninitalized encryption
     * algorithms.
     * @exception SignatureException on signature errors.
     * @exception CertificateException on certificate encoding errors.
     */
    public void verify(PublicKey key)
    throws CertificateException, NoSuchAlgorithmException,
           InvalidKeyException, NoSuchProviderException, SignatureException {
        // Uses this library's own provider for the signature.
        verify(key, ZenveTia.getProviderName());
    }

    /**
     * Verifies that this certificate was 
     * signed using a java.security.PrivateKey java.security.PrivateKey corresponding
     * to the specified <CODE>key</CODE> and the specified provider.
     *
     * @param key the PublicKey java.security.PublicKey used to carry out the verification.
     * @param sigProvider the name of the signature provider.
     * @exception NoSuchAlgorithmException on unsupported signature
     * algorithms.
     * @exception InvalidKeyException on incorrect key.
     * @exception NoSuchProviderException on incorrect provider.
     * @exception SignatureException on signature errors.
     * @exception CertificateException on certificate encoding errors.
     */
    public void verify(PublicKey key,String sigProvider)
    throws CertificateException, NoSuchAlgorithmException,
           InvalidKeyException, NoSuchProviderException, SignatureException {
        try {
            // The algorithm comes from the outer signature algorithm field, not from the one
            // inside TBSCertificate.
            Signature sig = Signature.getInstance(getSigAlgName(),
                                                    sigProvider);
            sig.initVerify(key);
            // The check holds only if tbs.encode() yields exactly the bytes that were signed,
            // since the TBS part is re-encoded rather than taken from the input.
            sig.update(getTBSCertificate());
            if (!sig.verify(getSignature())) {
                throw new CertificateException("Bad signature");
            }
        } catch (Exception e) {
            // Every failure, a false verify included, leaves as CertificateException carrying only
            // the cause's text. The other declared exception types are never thrown from this
            // body.
            throw new CertificateException(e.toString());
        }
    } 

    /**
     * Algorithm and key come from tempVar's working public key, not from this certificate's
     * signature algorithm field. Failures are wrapped as in verify(PublicKey, String).
     */
    public void verify(TempVariable tempVar)
    throws CertificateException, NoSuchAlgorithmException,
           InvalidKeyException, NoSuchProviderException, SignatureException {
        try {
            Signature sig = Signature.getInstance(tempVar.getWorkingPublicKeyAlgorithm(),
                                                    ZenveTia.getProviderName());
            sig.initVerify(tempVar.getWorkingPublicKey());
            sig.update(this.getTBSCertificate());
            if (!sig.verify(this.getSignature())) {
                throw new CertificateException("Bad signature");
            }
        } catch (Exception e) {
            throw new CertificateException(e.toString());
        }
    } 
    /**
     * Gets a string representation of this certificate's
     * values, including fields and extensions. 
     *
     * @return a String containing X509 Certificate fields.
     */
    public String toString() {
        StringBuffer certInfo = new StringBuffer();
        certInfo.append("Version: " + getVersion() + "\n");
        certInfo.append("Serial Number: " + getSerialNumber().toString() + "\n");
        certInfo.append("Issuer: " + getIssuerDN().getName() + "\n");
        certInfo.append("Subject: " + getSubjectDN().getName() + "\n");
        certInfo.append("Key Algorithm: " + getPublicKey().getAlgorithm() + "\n");
        certInfo.append("Signature Algorithm: " + getSigAlgName());
        certInfo.append(" (" + getSigAlgOID() +")\n");
        certInfo.append("Valid Not Before: " + getNotBefore() + "\n");
        certInfo.append("Valid Not After: " + getNotAfter() + "\n");
        // The extensions text is appended only when an extensions block exists.
        if (cert.tbs.getExtensions() != null) {
            certInfo.append(cert.tbs.getExtensions().toString());
        }
        return certInfo.toString();
    }

    /**
     * Gets a set of the extension(s) marked CRITICAL
     * in the certificate. The set contains Object Identifier (OIDs) strings.
     * Use {@link zenvetia.core.crypto.x509.X509CertImpl#getExtension getExtension}
     * to get the values of these extensions.
     *
     * @return a set of critical extension OIDs or an empty set
     * if the certificate has no extensions.
     */
    public Set getCriticalExtensionOIDs() {
        if (cert.tbs.getExtensions() == null) {
            // A new empty set on each call, so callers may modify it without affecting the
            // certificate.
            return new HashSet();
        } else {
            return cert.tbs.getExtensions().getCriticalOIDs();
        }
    }

    /**
     * Gets a set of the extension(s) marked NON-CRITICAL
     * in the certificate. The set contains Object Identifier (OIDs) strings.
     * Use {@link zenvetia.core.crypto.x509.X509CertImpl#getExtension getExtension}
     * to get the values of these extensions.
     *
     * @return a set of non-critical extension OIDs or an
     * empty set if the certificate has no extensions.
     */
    public Set getNonCriticalExtensionOIDs() {
        if (cert.tbs.getExtensions() == null) {
            return new HashSet();
        } else {
            return cert.tbs.getExtensions().getNonCriticalOIDs();
        }
    }

    /**
     * Gets the issuer <CODE>X500Name</CODE>.
     *
     * @return X500Name the issuer name.
     */
    public X500Name getIssuerX500Name() {
        return cert.tbs.getIssuer();
    }

    /**
     * Gets the subject <CODE>X500Name</CODE>.
     *
     * @return X500Name the subject name.
     */
    public X500Name getSubjectX500Name() {
        return cert.tbs.getSubject();
    }


    /**
     * The ASN.1 structure of a X.509 certificate.
     *
     */
    protected class Certificate extends Sequence {
        /**
         * These three fields mirror the three components added to the sequence: tbs, sigAlg,
         * sigData.
         */
        private AlgorithmId sigAlg;
        private TBSCertificate tbs;
        private byte[] sigData;

        protected Certificate(int version, BigInteger serialNumber, X500Name issuer,
                            Validity validity, X500Name subject, SubjectPublicKeyInfo subjectInfo,
                            String signAlgorithm, PrivateKey signer, Extensions extensions) {
            super();
            try {
                sigAlg = new AlgorithmId(OID.getAlgOid(signAlgorithm));
                // The same sigAlg object goes into TBSCertificate and the outer sequence, so the
                // inner and outer algorithm identifiers match.
                tbs = new TBSCertificate(version,serialNumber, sigAlg, issuer, validity,
                                         subject, subjectInfo, extensions);
                // Components must be added in this order, tbs then sigAlg then the signature bit
                // string, which is the X.509 Certificate SEQUENCE layout. Decoding reads them back
                // by index 0, 1 and 2.
                addComponent(tbs);
                addComponent(sigAlg);
                Signature sig = Signature.getInstance(signAlgorithm,ZenveTia.getProviderName());
                sig.initSign(signer);
                // The signature covers the DER of tbs as it is now; tbs must not change after this
                // point or the signature no longer matches.
                sig.update(tbs.encode());
                sigData = sig.sign();
                addComponent(new Asn1BitString(sigData));
            }catch (Exception e) {
                e.printStackTrace();
                // The enclosing constructor declares no checked exceptions, so every failure is
                // turned into an unchecked one with only the cause's text.
                throw new IllegalArgumentException(e.toString());
            }
        }

        // Construction by decoding
        protected Certificate(byte encoded[]) throws Asn1Exception {
            // doDecode fills components, which are then read by fixed position 0, 1 and 2.
            doDecode(encoded);
            try {
                // The first attempt hands the decoded component to TBSCertificate directly; the
                // retry below starts again from its encoding.
                tbs = new TBSCertificate(components.elementAt(0));
                sigAlg = new AlgorithmId(components.elementAt(1));
                sigData = ((Asn1BitString)components.elementAt(2)).getBytes();
            } catch (Exception e) {
                // Retry by re-encoding the first component
                tbs = new TBSCertificate(((Asn1Object) components.elementAt(0)).encode());
                sigAlg = new AlgorithmId(components.elementAt(1));
                sigData = ((Asn1BitString)components.elementAt(2)).getBytes();
            }
        }
    }
}
