/*
 * Builds and checks PKCS#7/CMS SignerInfo structures for signed data. getSignerInfo either signs a
 * set of authenticated attributes (content type, message digest, signing time) or wraps a
 * ready-made raw signature, and can pass the signature bytes through a block cipher. verifySign
 * takes a parsed SignerInfo set and checks each messageDigest attribute against the caller's
 * finished digests. It then verifies the signature over the DER-encoded attributes with a
 * certificate found by findCertificate, which searches the message's certificate set first and
 * then customSignerCerts. Signers without attributes are checked with verifiers the caller
 * prepared, looked up by signer identifier.
 */
package com.sg.welleza.api.pkcs7;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGMessageDigest;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SignedDataCommon extends SGPKCS7Data {
	private static Logger log = LogManager.getInstance().getLogger(SignedDataCommon.class);

	/**
	 * Extra certificates that findCertificate searches after the message's own certificate set;
	 * null means there are none to search.
	 */
	protected SGCertificate[] customSignerCerts = null;

	/**
	 * Returns a new array holding len bytes of original starting at pos, e.g. {1,2,3,4} with pos 1
	 * and len 2 gives {2,3}; System.arraycopy throws if pos+len runs past the end.
	 */
	public byte[] copyBytes(byte[] original, int pos, int len) {
		byte[] copy = new byte[len];
		System.arraycopy(original, pos, copy, 0, len);
		return copy;
	}

	/**
	 * Calls digest() on every SGMessageDigest in the map and keys the result by the same name, so
	 * each digest must already have consumed all content before this runs; keys must be Strings or
	 * the cast fails.
	 */
	protected Map getDigestValues(Map digests) {
		Map results = new HashMap();

		Iterator it = digests.keySet().iterator();
		for (; it.hasNext();) {
			String key = (String) it.next();

			SGMessageDigest md = (SGMessageDigest) digests.get(key);

			results.put(key, md.digest());
		}

		return results;
	}

	/**
	 * Returns the first certificate whose issuer DN and serial number form an
	 * IssuerAndSerialNumber equal to issuerSerial, or null when none matches; a certificate that
	 * cannot be parsed aborts the search with SGPkcs7Exception.
	 */
	protected SGCertificate getCertificate(ASN1Set certificates, IssuerAndSerialNumber issuerSerial)
			throws SGPkcs7Exception {
		for (Enumeration e = certificates.getObjects(); e.hasMoreElements();) {
			try {
				SGCertificate cert = SGCertificateFactory.getInstance()
						.generateCertificate(((ASN1Object) e.nextElement()).getDEREncoded());

				if (issuerSerial.equals(new IssuerAndSerialNumber((X509Name) cert.getX509Certificate().getIssuerDN(),
						cert.getX509Certificate().getSerialNumber()))) {
					return cert;
				}
			} catch (SGCryptoException e1) {
				throw new SGPkcs7Exception(e1);
			}
		}

		return null;
	}

	/**
	 * contentData is stored as the messageDigest attribute unchanged, so the caller passes the
	 * already computed content digest, not the content. With rawSignature null the attribute set
	 * is signed with "<digestAlg>with<keyAlg>", e.g. "SHA256" and "RSA" give "SHA256withRSA", and
	 * tstToken (if non-null) becomes an unsigned signatureTimeStampToken attribute. With
	 * rawSignature set, no attributes are written and tstToken is ignored.
	 */
	protected SignerInfo getSignerInfo(SGBlockCipher cipher, SGCertificate cert, SGPrivateKey key, String digestAlg,
			byte[] contentData, byte[] rawSignature, byte[] tstToken) throws SGPkcs7Exception {
		SignerInfo ret = null;

		SignerIdentifier sid = null;
		// Branching for RAW verification
		if (cert.getType().equalsIgnoreCase("RAW")) {
			try {
				SubjectPublicKeyInfo info = SubjectPublicKeyInfo
						.getInstance(ASN1Object.fromByteArray(cert.getEncoded()));
				byte[] keyData = info.getPublicKeyData().getBytes();
				sid = new SignerIdentifier(new DEROctetString(new SGMessageDigest("SHA1").digest(keyData)));
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception(e);
			} catch (IOException e) {
				throw new SGPkcs7Exception("ASN1Object Memory Error", e);
			}
		} else {
			sid = new SignerIdentifier(P7Utillities.getIssuerAndSerialNumber(cert));
		}

		String keyAlg = cert.getKeyAlgorithm();

		AlgorithmIdentifier digestAlgID = new AlgorithmIdentifier(
				new DERObjectIdentifier(OID.getAlgOid(digestAlg)), new DERNull());

		if (rawSignature == null) {

			// * add the signing time

			byte[] digest = contentData;
			ASN1EncodableVector sSigned = new ASN1EncodableVector();
			sSigned.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_contentType,
					new DERSet(CMSObjectIdentifiers.data)));
			sSigned.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
					new DERSet(new DEROctetString(digest))));
			sSigned.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_signingTime,
					new DERSet(new DERUTCTime(new Date()))));

			DERSet signedAttrs = new DERSet(sSigned);

			byte[] signature = null;
			try {
				SGSigner sigRun = new SGSigner(digestAlg + "with" + keyAlg);

				sigRun.init(key, cert);
				// The signature covers the DER encoding of the whole attribute set, which is
				// exactly what verifySign feeds to the verifier, so the attributes must not change
				// after signing.
				sigRun.update(signedAttrs.getDEREncoded());
				signature = sigRun.sign();
			} catch (Exception e) {
				Object[] args = { "SGSignedData" };

				throw new SGPkcs7Exception("sg.pkcs7.signatureFail", args, e);
			}

			DERSet unsignedAttrs = null;
			if (tstToken != null) {
				ASN1EncodableVector unauthAtts = new ASN1EncodableVector();
				unauthAtts
						.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
								new DERSet(new DEROctetString(tstToken))));
				unsignedAttrs = new DERSet(unauthAtts);
			}

			try {
				// If a cipher is given, the stored signature is its doFinal output; verifySign
				// applies its own cipher to these bytes before verifying.
				ret = new SignerInfo(sid, digestAlgID, signedAttrs, new AlgorithmIdentifier(
						new DERObjectIdentifier(OID.getAlgOid(keyAlg)), new DERNull()), new DEROctetString(
						cipher != null ? cipher.doFinal(signature) : signature), unsignedAttrs);
			} catch (SGCryptoException e1) {
				throw new SGPkcs7Exception(e1);
			}
		} else {
			// Without signed attributes, verifySign later handles this signer through its
			// verifierList branch rather than recomputing from attributes.
			try {
				ret = new SignerInfo(sid, digestAlgID, null, new AlgorithmIdentifier(new DERObjectIdentifier(
						OID.getAlgOid(keyAlg)), new DERNull()), new DEROctetString(
						cipher != null ? cipher.doFinal(rawSignature) : rawSignature), null);
			} catch (SGCryptoException e1) {
				throw new SGPkcs7Exception(e1);
			}
		}
		return ret;
	}

	/**
	 * Same construction as the overload with a time-stamp token, but the unsigned attributes are
	 * always null.
	 */
	protected SignerInfo getSignerInfo(SGBlockCipher cipher, SGCertificate cert, SGPrivateKey key, String digestAlg,
			byte[] contentData, byte[] rawSignature) throws SGPkcs7Exception {
		SignerInfo ret = null;

		SignerIdentifier sid = null;
		// Branching for RAW verification
		if (cert.getType().equalsIgnoreCase("RAW")) {
			try {
				SubjectPublicKeyInfo info = SubjectPublicKeyInfo
						.getInstance(ASN1Object.fromByteArray(cert.getEncoded()));
				byte[] keyData = info.getPublicKeyData().getBytes();
				sid = new SignerIdentifier(new DEROctetString(new SGMessageDigest("SHA1").digest(keyData)));
			} catch (SGCryptoException e) {
				throw new SGPkcs7Exception(e);
			} catch (IOException e) {
				throw new SGPkcs7Exception("ASN1Object Memory Error", e);
			}
		} else {
			sid = new SignerIdentifier(P7Utillities.getIssuerAndSerialNumber(cert));
		}

		String keyAlg = cert.getKeyAlgorithm();

		AlgorithmIdentifier digestAlgID = new AlgorithmIdentifier(
				new DERObjectIdentifier(OID.getAlgOid(digestAlg)), new DERNull());

		if (rawSignature == null) {

			// * add the signing time

			byte[] digest = contentData;
			ASN1EncodableVector sSigned = new ASN1EncodableVector();
			sSigned.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_contentType,
					new DERSet(CMSObjectIdentifiers.data)));
			sSigned.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
					new DERSet(new DEROctetString(digest))));
			sSigned.add(new AttributeTypeAndValue(PKCSObjectIdentifiers.pkcs_9_at_signingTime,
					new DERSet(new DERUTCTime(new Date()))));

			DERSet signedAttrs = new DERSet(sSigned);

			byte[] signature = null;
			try {
				SGSigner sigRun = new SGSigner(digestAlg + "with" + keyAlg);

				sigRun.init(key, cert);
				sigRun.update(signedAttrs.getDEREncoded());
				signature = sigRun.sign();
			} catch (Exception e) {
				Object[] args = { "SGSignedData" };

				throw new SGPkcs7Exception("sg.pkcs7.signatureFail", args, e);
			}

			try {
				ret = new SignerInfo(sid, digestAlgID, signedAttrs, new AlgorithmIdentifier(
						new DERObjectIdentifier(OID.getAlgOid(keyAlg)), new DERNull()), new DEROctetString(
						cipher != null ? cipher.doFinal(signature) : signature), null);
			} catch (SGCryptoException e1) {
				throw new SGPkcs7Exception(e1);
			}
		} else {
			try {
				ret = new SignerInfo(sid, digestAlgID, null, new AlgorithmIdentifier(new DERObjectIdentifier(
						OID.getAlgOid(keyAlg)), new DERNull()), new DEROctetString(
						cipher != null ? cipher.doFinal(rawSignature) : rawSignature), null);
			} catch (SGCryptoException e1) {
				throw new SGPkcs7Exception(e1);
			}
		}
		return ret;
	}

	/**
	 * Fails with SGPkcs7Exception on the first signer that does not verify, so returning normally
	 * means every SignerInfo passed; an empty signerInfos set returns without any check.
	 */
	protected void verifySign(SGBlockCipher cipher, Map digests, Map verifierList, ASN1Set certificates,
			ASN1Set signerInfos) throws SGPkcs7Exception {
		Map digestValues = getDigestValues(digests);

		Enumeration e = signerInfos.getObjects();
		while (e.hasMoreElements()) {
			SignerInfo info = SignerInfo.getInstance(e.nextElement());
			try {
				if (info.getAuthenticatedAttributes() != null) {
					Enumeration eAttributes = info.getAuthenticatedAttributes().getObjects();
					byte[] messageDigest = null;

					while (eAttributes.hasMoreElements()) {
						AttributeTypeAndValue attr = AttributeTypeAndValue.getInstance(eAttributes.nextElement());

						if (attr.getType().equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
							messageDigest = DEROctetString.getInstance(
									DERSet.getInstance(attr.getValue()).getObjectAt(0)).getOctets();
						}
					}
					// The lookup key is the algorithm name from OID.getAlgName, so the digests map
					// must use those same names; a missing entry gives null, which never equals a
					// present messageDigest, and verification fails.
					byte[] calculated = (byte[]) digestValues.get(OID.getAlgName(info.getDigestAlgorithm()
							.getObjectId().getId()));
					// If no messageDigest attribute is present, messageDigest stays null and
					// the check fails.
					if (messageDigest == null || !Arrays.equals(calculated, messageDigest))
						throw new SGPkcs7Exception("sg.pkcs7.verifyFail");

					String digestAlg = OID.getAlgName(info.getDigestEncryptionAlgorithm().getObjectId().getId());

					// Some OIDs name only the key algorithm, e.g. "RSA"; the digest name is then
					// prefixed to form "SHA1withRSA" style names SGSignVerifier accepts.
					if (digestAlg.toUpperCase().indexOf("WITH") < 0) {
						digestAlg = OID.getAlgName(info.getDigestAlgorithm().getObjectId().getId()) + "with"
								+ digestAlg;
					}

					SGSignVerifier verifier = new SGSignVerifier(digestAlg);

					verifier.init(findCertificate(certificates, info));

					verifier.update(info.getAuthenticatedAttributes().getDEREncoded());

					// Verification first tries the cipher-processed signature; if that throws, or
					// returns false without throwing, the bytes are retried as stored, so with a
					// cipher both forms are accepted. Without a cipher an exception leaves success
					// false.
					boolean success = false;
					boolean tried = false;
					try {
						success = verifier.verify(cipher != null ? cipher.doFinal(info.getEncryptedDigest()
								.getOctets()) : info.getEncryptedDigest().getOctets());
					} catch (Exception ee) {
						if (cipher != null) {
							success = verifier.verify(info.getEncryptedDigest().getOctets());
							tried = true;
						} else {
							tried = false;
						}
					}
					if (cipher != null && !success && !tried) {
						success = verifier.verify(info.getEncryptedDigest().getOctets());
					}

					if (!success) {
						throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
					}
				} else {
					// This branch only calls verify, so the caller must have initialized each
					// verifier and fed it the signed data; lookup depends on SignerIdentifier
					// equality, and a signer with no matching verifier fails.
					SGSignVerifier verifier = (SGSignVerifier) verifierList.get(info.getSID());
					if (verifier != null) {
						boolean success = false;
						success = verifier.verify(cipher != null ? cipher.doFinal(info.getEncryptedDigest()
								.getOctets()) : info.getEncryptedDigest().getOctets());

						if (!success) {
							throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
						}
					} else {
						throw new SGPkcs7Exception("sg.pkcs7.verifyFail");
					}
				}
			} catch (SGPkcs7Exception ee) {
				throw ee;
			} catch (Exception e1) {
				throw new SGPkcs7Exception("sg.pkcs7.verifyFail", e1);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("signature verification successful!");
		}
	}

	/**
	 * In CMS the subjectKeyIdentifier choice of SignerIdentifier is context-tagged while
	 * IssuerAndSerialNumber is not, which picks the lookup method.
	 */
	protected SGCertificate findCertificate(ASN1Set certificates, SignerInfo info) throws SGCryptoException {
		if (info.getSID().isTagged()) {
			return findCertificate(certificates, SubjectKeyIdentifier.getInstance(info.getSID().getId()));
		} else {
			return findCertificate(certificates, IssuerAndSerialNumber.getInstance(info.getSID().getId()));
		}
	}

	/**
	 * Matches by issuer name string, ignoring case, and then by serial number compared
	 * numerically; returns null when neither the message certificates nor customSignerCerts match.
	 */
	private SGCertificate findCertificate(ASN1Set certificates, IssuerAndSerialNumber iSN) throws SGCryptoException {
		SGCertificate cert = null;
		// toString(true, DefaultSymbols) renders the name in reversed order, so a match needs
		// cert.getIssuerDN() to produce the same string form apart from case.
		String issuerName = X509Name.getInstance(iSN.getName().getDERObject()).toString(true, X509Name.DefaultSymbols).toUpperCase();
		BigInteger serialNumber = iSN.getSerialNumber().getValue();

		if (certificates != null && certificates.getObjects() != null) {
			Enumeration e = certificates.getObjects();
			while (e.hasMoreElements()) {
				cert = SGCertificateFactory.getInstance().generateCertificate(
						((ASN1Object) e.nextElement()).getDEREncoded());

				if (cert.getIssuerDN().toUpperCase().equals(issuerName)) {
					if (serialNumber.compareTo(new BigInteger(cert.getSerialNumber())) == 0)
						return cert;
				}
			}
		}

		// Entries with a null issuer DN or serial number are skipped rather than causing an
		// exception.
		if (this.customSignerCerts != null) {
			for (int i = 0; i < this.customSignerCerts.length; i++) {
				cert = this.customSignerCerts[i];
				if (cert.getIssuerDN() != null && cert.getIssuerDN().toUpperCase().equals(issuerName)) {
					if (cert.getSerialNumber() != null
							&& serialNumber.compareTo(new BigInteger(cert.getSerialNumber())) == 0)
						return cert;
				}
			}
		}

		return null;
	}

	/**
	 * Message certificates are matched on their subject key identifier extension; custom RAW
	 * entries instead get a SHA-1 of their public key bits, matching how getSignerInfo built the
	 * identifier.
	 */
	private SGCertificate findCertificate(ASN1Set certificates, SubjectKeyIdentifier sKID) throws SGCryptoException {
		SGCertificate cert = null;
		byte[] subjectKeyIdentifier = sKID.getKeyIdentifier();

		if (certificates != null && certificates.getObjects() != null) {
			Enumeration e = certificates.getObjects();
			while (e.hasMoreElements()) {
				cert = SGCertificateFactory.getInstance().generateCertificate(
						((ASN1Object) e.nextElement()).getDEREncoded());
				if (Arrays.equals(subjectKeyIdentifier, cert.getExtension().getSubjectKeyIdentifier())) {
					return cert;
				}
			}
		}

		if (this.customSignerCerts != null) {
			for (int i = 0; i < this.customSignerCerts.length; i++) {
				cert = this.customSignerCerts[i];

				byte[] SKI;

				try {
					if (cert.getType().equals("RAW")) {
						SKI = new SGMessageDigest("SHA1").digest(SubjectPublicKeyInfo.getInstance(
								ASN1Object.fromByteArray(cert.getEncoded())).getPublicKeyData().getBytes());
					} else {
						SKI = cert.getExtension().getSubjectKeyIdentifier();
					}
					if (Arrays.equals(subjectKeyIdentifier, SKI))
						return cert;
				} catch (IOException ex) {
					throw new SGCryptoException("Failed to parse the certificate", ex);
				}
			}
		}
		return null;
	}

	/**
	 * Returns set with obj added, as a new DER set (BouncyCastle's ASN1Set.addObject is protected).
	 */
	static DERSet addObject(ASN1Set set, DEREncodable obj) {
		// Copies every element of set into a new vector and appends obj, so the input set is left
		// as it was.
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Enumeration e = set.getObjects(); e.hasMoreElements();) {
			v.add((DEREncodable) e.nextElement());
		}
		v.add(obj);
		return new DERSet(v);
	}
}
