/*
 * Wraps a parsed X.509 certificate and answers questions about it: plain fields, validity,
 * signature checks, certificate policies, PEM output, and checks against the VID held in the
 * subject alternative name. Both constructors fill x509Cert and the cached DER bytes, and every
 * other method reads from those two. Extension values are found by OID, unwrapped from their OCTET
 * STRING and parsed as ASN.1 objects; a missing extension raises IllegalArgumentException.
 * validateUser and getCertVID walk the same otherName → IdentityData → userInfo path to reach the
 * VID record.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.ellazo.security.asn1.vid.HashContent;
import com.ellazo.security.asn1.vid.IdentityData;
import com.ellazo.security.asn1.vid.VID;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.X509CertParser;
import com.ellazo.security.util.OID;
import org.bouncycastle.x509.util.StreamParsingException;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import com.sg.welleza.api.pem.PemOutputStream;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateExtension;
import com.sg.welleza.common.util.Base64;
import com.sg.welleza.common.util.ByteUtils;
import com.sg.welleza.common.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import java.security.MessageDigest;

public class NPKICertificate implements SGCertificate {
	
	protected X509Certificate x509Cert;
	
	/**
	 * Holds the DER form re-encoded from x509Cert at construction, not the caller's input bytes;
	 * getEncoded, getDer and toString all return or use this same array.
	 */
	private byte[] encodedBytes = null;
	
	/**
	 * Built on the first getExtension call and reused after that.
	 */
	private NPKICertificateExtension sgCertExtension = null;

	protected boolean mpki = false;
	
	public X509Certificate getX509Cert() {
		return x509Cert;
	}
	
	/**
	 * Parses the first certificate in the byte array with Bouncy Castle's parser; parser and
	 * encoding failures are both reported as sg.certificate.failCertificateDecoding.
	 */
	public NPKICertificate(byte[] encodedCertificate) throws SGCertificateException {
		X509CertParser cp = new X509CertParser();
	    ByteArrayInputStream instrm = new ByteArrayInputStream(encodedCertificate);
	    cp.engineInit(instrm);
	    try {
	        this.x509Cert= (X509Certificate)cp.engineRead();
	        // engineRead gives null when the stream holds no certificate, for example an empty
	        // array, so that case fails the same way as a parse error.
	        if (this.x509Cert == null)
	        	throw new SGCertificateException("sg.certificate.failCertificateDecoding");
		    this.encodedBytes = x509Cert.getEncoded();
	    } catch(StreamParsingException spe) {
	    	throw new SGCertificateException("sg.certificate.failCertificateDecoding", spe);
	    } catch(CertificateEncodingException spe) {
	    	throw new SGCertificateException("sg.certificate.failCertificateDecoding", spe);
	    }
	}
	
	
	/**
	 * Keeps the given certificate object and caches its encoding; a certificate that cannot be
	 * encoded is rejected here, not later.
	 */
	public NPKICertificate(X509Certificate x509Cert) throws SGCertificateException {
	    this.x509Cert= x509Cert;
	    try {
	    	this.encodedBytes = x509Cert.getEncoded();
	    } catch(CertificateEncodingException spe) {
	    	throw new SGCertificateException("sg.certificate.failCertificateDecoding", spe);
	    }
	}
	
	
	@Override
	public int getVersion() {
		return x509Cert.getVersion();
	}
	
		
	/**
	 * subject DN 을 return 한다. 
	 * 
	 * @return
	 */	
	@Override
	public String getSubjectDN() {
		return x509Cert.getSubjectDN().getName();
	}
	
	/**
	 * Issuer DN을 return한다. 
	 * @return issuer DN
	 */
	@Override
	public String getIssuerDN() {
		return x509Cert.getIssuerDN().getName();
	}
	
	
	
	/**
	 * 인증서 시리얼번호를 return한다.
	 */
	@Override
	public String getSerialNumber() {
		return x509Cert.getSerialNumber().toString();
	}
	
	/**
	 * 인증서 Start Date를 return한다.
	 */	
	@Override
	public String getStartDate() {
		return TimeUtil.getTime(x509Cert.getNotBefore());
	}
	
	/**
	 * 인증서 End Date를 return한다.
	 */	
	@Override
	public String getEndDate() {
		return TimeUtil.getTime(x509Cert.getNotAfter());
	}
	
	/**
	 * 인증서 Key Usage를 boolean 배열로 return한다.
	 */	
	@Override
	public boolean[] getKeyUsage() {
		// The JDK returns null when the certificate has no KeyUsage extension, and this method
		// passes that through.
		return x509Cert.getKeyUsage();
	}
	
	/**
	 * DER 인코딩된 인증서를 return한다.
	 */	
	@Override
	public byte[] getEncoded() {
		// Returns the cached array itself, so changes made by a caller show up in later calls and
		// in toString.
		return encodedBytes;
	}
	
	/**
	 * SigAlgName을 return한다.
	 */	
	@Override
	public String getSigAlgName() {
		return x509Cert.getSigAlgName();
	}

	/**
	 * X509Certificate를 return한다.
	 */		
	@Override
	public X509Certificate getX509Certificate() {
		return x509Cert;
	}

	/**
	 * 인증서 KEY알고리즘을 return한다. (RSA, DSA ...)
	 */		
	@Override
	public String getKeyAlgorithm(){
		return this.getPublicKey().getAlgorithm();
	}
	
	@Override
	public SGCertificateExtension getExtension() {
		// Created lazily; later calls return the same extension object.
		if (sgCertExtension == null)
			sgCertExtension = new NPKICertificateExtension(x509Cert);
		return sgCertExtension;
	}
	
	/**
	 * 인증서 PEM을 return한다.
	 */	
	@Override
	public String toString(){
		// Yields the DER bytes wrapped in BEGIN/END CERTIFICATE markers by generatePEM.
		return generatePEM(encodedBytes);
	}
	
	/**
	 * 인증서 PublicKey를 return한다.
	 */	
	public PublicKey getPublicKey() {
		return x509Cert.getPublicKey();
	}
	
	/**
	 * 유효기간을 체크
	 * return boolean true/false
	 */	
	@Override
	public boolean checkValidity() {
		// Checks against the current time; an expired or not-yet-valid certificate gives false,
		// not an exception.
		try {
			x509Cert.checkValidity();
			return true;
		} catch (CertificateExpiredException e) {
			return false;
		} catch (CertificateNotYetValidException e) {
			return false;
		}
	}
	
	/**
	 * 해당 CERT를 Public Key를 이용해서 검증함 
	 */	
	public boolean verify(PublicKey pub) throws SGCertificateException{
		// Returns true or throws, never false: each JCA failure, including a bad signature,
		// becomes sg.certificate.verifyFail with the exception's simple name as the message
		// argument.
		try {
			x509Cert.verify(pub);
			return true;
		} catch (NoSuchAlgorithmException e) {
			Object[] msgarg = {"NoSuchAlgorithmException"};
			throw new SGCertificateException("sg.certificate.verifyFail", msgarg, e);
		} catch (InvalidKeyException e) {
			Object[] msgarg = {"InvalidKeyException"};
			throw new SGCertificateException("sg.certificate.verifyFail", msgarg, e);
		} catch (NoSuchProviderException e) {
			Object[] msgarg = {"NoSuchProviderException"};
			throw new SGCertificateException("sg.certificate.verifyFail", msgarg, e);
		} catch (SignatureException e) {
			Object[] msgarg = {"SignatureException"};
			throw new SGCertificateException("sg.certificate.verifyFail", msgarg, e);
		} catch (CertificateException e) {
			Object[] msgarg = {"CertificateException"};
			throw new SGCertificateException("sg.certificate.verifyFail", msgarg, e);
		}
	}

	@Override
	public void validateUser(String vid, String base64Rand) throws SGCertificateException {
		byte[] rand = null;
		try {
			// Any decoding failure is reported as sg.common.invalidBase64 with the exception class
			// name as its argument.
			rand = Base64.decode(base64Rand);
		} catch(Exception e) {
			Object[] msgarg = {e.getClass().getSimpleName()};
			throw new SGCertificateException("sg.common.invalidBase64", msgarg, e);
		}
		// A null name makes the three-argument check skip the real-name comparison.
		validateUser(vid, rand, null);		
	}
	
	@Override
	public void validateUser(String vid, byte[] rand, String name) throws SGCertificateException {
		// A random value is required because it is part of the hashed content below.
		if(rand == null)
			throw new SGCertificateException("sg.certificate.invalidRandom");
		
		try {
			List lAltNames;
			// Each entry is a two-element list of the GeneralName tag and its value; tag 0
			// (otherName) arrives as a sequence of a type OID and an explicitly tagged value.
			lAltNames = new ArrayList(X509ExtensionUtil.getSubjectAlternativeNames(x509Cert));
			IdentityData identityData = null;
			for(int i=0; i<lAltNames.size(); i++){
			   List altName = (List)lAltNames.get(i); 
				if( ((Integer)altName.get(0)).intValue() == 0 ){
					ASN1Sequence altNameSeq = (ASN1Sequence)altName.get(1);
					DERObjectIdentifier derType = DERObjectIdentifier.getInstance(altNameSeq.getObjectAt(0));
					// Only identity data under the KISA OID with inner tag 0 is taken; if several
					// match, the last one wins.
					if ( derType.equals(KISAObjectIdentifiers.id_kisa_identifyData) ) {
						ASN1TaggedObject taggedObj = ASN1TaggedObject.getInstance(altNameSeq.getObjectAt(1));
						if(taggedObj.getTagNo() == 0)
							identityData = IdentityData.getInstance(taggedObj.getObject());
					}
				}
			}
			if (identityData == null)
				throw new SGCertificateException("sg.certificate.noVid");
			
			// An empty or null name skips this check; otherwise it must equal the certificate's
			// real name exactly.
			if (name != null && !name.isEmpty() && !name.equals(identityData.getRealName().getString())) {
				throw new SGCertificateException("sg.certificate.invalidName");
			}
			
			AttributeTypeAndValue[] vids = identityData.getUserInfo();
			if(vids == null)
				throw new SGCertificateException("sg.certificate.noVid");
		    
		    VID vidExt = null;
		    // Searches userInfo for the VID entry; the last match is used.
		    for(int i=0; i<vids.length; i++) {
		    	if (vids[i].getType().equals(KISAObjectIdentifiers.id_VID)) {
		    		vidExt = VID.getInstance((vids[i].getValue()));
		        }
		    }
		    if (vidExt == null)
				throw new SGCertificateException("sg.certificate.noVid");


		    // The DER encoding of this pair, the caller's VID string as a PrintableString and the
		    // random bytes as a BIT STRING, is what the certificate's virtual ID was computed
		    // from.
		    HashContent hashContent = new HashContent(new DERPrintableString(vid), new DERBitString(rand));
		    
		    // hash
		    byte[] virtualID = null;
			try {
				// The hash algorithm is the one named in the certificate's VID record, mapped from
				// its OID, and is requested from the specific named provider.
				String hashAlg = OID.getAlgName(vidExt.getHashAlg().getObjectId().getId());
			    MessageDigest md = MessageDigest.getInstance(hashAlg, "ZenveTia_advance");
			    md.update(hashContent.getDEREncoded());
				// Hashes twice: the stored value is the digest of the first digest, so with
				// SHA-256 both rounds give 32 bytes and 32 bytes are compared.
				byte[] hashedVID = md.digest();
			    md.reset();
			    md.update(hashedVID);
				virtualID = md.digest();
			} catch (NoSuchAlgorithmException e) {
				Object[] msgarg = {OID.getAlgName(vidExt.getHashAlg().getObjectId().getId())};
				throw new SGCertificateException("sg.certificate.invalidHashAlg", msgarg, e);
			} catch (NoSuchProviderException e) {
				throw new SGCertificateException("sg.common.noSuchProvider", e);
			}
			// A wrong VID string, a wrong random value or a different algorithm all end here as
			// sg.certificate.failVerifyHash.
			if(!ByteUtils.equals(virtualID, vidExt.getVirtualID().getOctets()))
				throw new SGCertificateException("sg.certificate.failVerifyHash");
		} catch (CertificateParsingException e) {
			throw new SGCertificateException(e);
		}
	}
	
	
	public String getPolicyOid() {
		// Takes the first policy in the extension; a missing extension throws
		// IllegalArgumentException, and an empty policy sequence throws
		// ArrayIndexOutOfBoundsException.
		return getPolicyIdentifier()[0];
	}
	
	public String[] getPolicyIdentifier() {
		// One entry per PolicyInformation, in certificate order, holding only the policy OID in
		// dotted form; qualifiers are ignored.
		ASN1Sequence certificatePolicies = DERSequence.getInstance(getExtensionObject(X509Extensions.CertificatePolicies));
		String[] oid = new String[certificatePolicies.size()];
		for(int i=0; i < certificatePolicies.size(); i++)
			oid[i] = PolicyInformation.getInstance(certificatePolicies.getObjectAt(i)).getPolicyIdentifier().getId();
		return oid;
	}
	
	@Override
	public boolean validatePolicy(String policyOid) throws SGCertificateException {
		String[] oid = getPolicyIdentifier();
		for(int i=0; i < oid.length; i++)
			if(oid[i].equals(policyOid)) return true;
		return false;
	}
	
	@Override
	public boolean validatePolicy(String[] policyOid) throws SGCertificateException {
		// Compares the candidates only against the certificate's first policy OID, unlike the
		// single-string overload, which searches all policies.
		String oid = getPolicyOid();
		for(int i=0; i < policyOid.length; i++)
			if(oid.equals(policyOid[i])) return true;
		return false;
	}
	
	
	public boolean isRFC3280Cert() {
		// Returns true only when the authority key identifier carries both an issuer name and a
		// serial number; a key identifier alone gives false, and a missing extension throws
		// IllegalArgumentException.
		AuthorityKeyIdentifier authKeyIdentifier = AuthorityKeyIdentifier.getInstance(getExtensionObject(X509Extensions.AuthorityKeyIdentifier));
		if(authKeyIdentifier.getAuthorityCertIssuer() != null && authKeyIdentifier.getAuthorityCertSerialNumber() != null) return true;
		return false;
	}

	private String generatePEM(byte[] bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// flush must come before out.toString so that the encoder writes out everything it has
		// buffered.
		PemOutputStream pemOut = new PemOutputStream(out, "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
		try {
			pemOut.write(bytes);
			pemOut.flush();
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
		return out.toString();
	}
	
	public byte[] getDer() {
		return encodedBytes;
	}
	
	@Override
	public byte[] getCertVID() throws SGCertificateException, IOException{
		// Uses the same otherName search as validateUser; a missing identity data or userInfo
		// throws, while identity data without a VID entry returns null.
		try {
			List lAltNames;
			lAltNames = new ArrayList(X509ExtensionUtil.getSubjectAlternativeNames(x509Cert));
			IdentityData identityData = null;
			for(int i=0; i<lAltNames.size(); i++){
			   List altName = (List)lAltNames.get(i); 
				if( ((Integer)altName.get(0)).intValue() == 0 ){
					ASN1Sequence altNameSeq = (ASN1Sequence)altName.get(1);
					DERObjectIdentifier derType = DERObjectIdentifier.getInstance(altNameSeq.getObjectAt(0));
					if ( derType.equals(KISAObjectIdentifiers.id_kisa_identifyData) ) {
						ASN1TaggedObject taggedObj = ASN1TaggedObject.getInstance(altNameSeq.getObjectAt(1));
						if(taggedObj.getTagNo() == 0)
							identityData = IdentityData.getInstance(taggedObj.getObject());
					}
				}
			}
			if (identityData == null)
				throw new SGCertificateException("Error_0033: 인증서에서 VID를 얻을수 없습니다."); 
			
			AttributeTypeAndValue[] vids = identityData.getUserInfo();
			if(vids == null)
				throw new SGCertificateException("Error_0033: 인증서에서 VID를 얻을수 없습니다."); 
		    
		    VID vidExt = null;
		    for(int i=0; i<vids.length; i++) {
		    	if (vids[i].getType().equals(KISAObjectIdentifiers.id_VID)) {
		    		vidExt = VID.getInstance((vids[i].getValue()));
		        }
		    }
		    if (vidExt != null)
		    	return vidExt.getEncoded();
		} catch (CertificateParsingException e) {
			throw new SGCertificateException(e);
		}
		return null;
	}
	
	private ASN1Encodable getExtensionObject(DERObjectIdentifier oid) {
		try {
			// Parses the unwrapped extension bytes into an ASN.1 object; bytes that are not valid
			// ASN.1 become IllegalArgumentException.
			return ASN1Object.fromByteArray(getExtensionBytes(oid.getId()));
		} catch (IOException e) {
			throw new IllegalArgumentException("unknown extension data(" + oid.getId() + ") in certificate: " + e.getMessage());
		}
	}
	
	private byte[] getExtensionBytes(DERObjectIdentifier oid) {
		return getExtensionBytes(oid.getId());
	}
	
	private byte[] getExtensionBytes(String oid) {
		// getExtensionValue returns the extnValue still wrapped in an OCTET STRING, so the
		// contents are unwrapped below before callers parse them.
		byte[] data = x509Cert.getExtensionValue(oid);
		
		if (data == null) {
			throw new IllegalArgumentException("the extension value is not existed in certificate: " + oid);
		}
		
		try {
			return DEROctetString.getInstance(ASN1Object.fromByteArray(data)).getOctets();
		} catch (IOException e) {
			throw new IllegalArgumentException("unknown extension data in certificate: " + e.getMessage());
		}
	}
	

	
	@Override
	public String getType() {
		return "NPKI";
	}
	
}
