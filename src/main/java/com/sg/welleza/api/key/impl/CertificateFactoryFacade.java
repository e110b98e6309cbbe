/*
 * Turns DER or PEM certificate bytes into an SGCertificate by choosing an NPKI or GPKI factory and
 * delegating to it. engineGenerateCertificate strips PEM armour first. getCertificateType then
 * reads the public key algorithm and issuer name from the raw ASN.1, and getCertificateFactorySPI
 * creates a new factory for that type on each call.
 */
package com.sg.welleza.api.key.impl;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.CertificateFactorySPI;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.common.util.Base64;
import com.sg.welleza.common.util.StringUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;

public class CertificateFactoryFacade implements CertificateFactorySPI {

	public SGCertificate engineGenerateCertificate(byte[] encoding) throws SGCryptoException {
		boolean isDER = isDER(encoding);
		if (!isDER) {
			// Removes line breaks, takes the text between the markers and Base64-decodes it to
			// DER.
			encoding = Base64.decode(StringUtils.substring(StringUtils.delCRLF(new String(encoding)), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----"));
		}
		try {
			String type = getCertificateType(encoding);
			return getCertificateFactorySPI(type).engineGenerateCertificate(encoding);
		} catch (IOException e) {
			throw new SGCryptoException(e);
		}
	}

	/**
	 * Needs at least 27 bytes, the length of the begin marker; anything not starting with that
	 * exact marker counts as DER.
	 */
	private boolean isDER(byte[] certificate) {
		int pos = 0;
		byte[] message = new byte[27];
		System.arraycopy(certificate, pos, message, 0, message.length);		
		return !StringUtils.equalsBinData(message, "-----BEGIN CERTIFICATE-----".getBytes());
	}	
	
	private CertificateFactorySPI getCertificateFactorySPI(String type) {
		if (type.equals("NPKI")) {
			return new NPKICertificateFactory();
		} else if (type.equals("GPKI")) {
			return new GPKICertificateFactory();
		}
		throw new IllegalArgumentException(type + " KeyFactory not available");
	}

	private String getType(String dn) {
		// Case-insensitive substring match on the whole DN string; a DN with neither marker is
		// NPKI.
		if (dn.toUpperCase().indexOf("OU=GPKI") != -1 || dn.toUpperCase().indexOf("O=GOVERNMENT OF KOREA") != -1) {
			return "GPKI";
		}
		return "NPKI";
	}

	private String getType(X509Certificate cert) {
		String oid = cert.getPublicKey().getAlgorithm();
		if (oid.equals(GPKICertificate.id_kcdsa.getId())) {
			return "GPKI";
		} else if (oid.equals("1.2.840.113549.1.1.1")) {
			return "NPKI";
		} else {
			String dn = cert.getIssuerDN().getName();
			return getType(dn);
		}
	}

	String getCertificateType(byte[] data) throws IOException {
		ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(data));
		// A certificate sequence holds the to-be-signed body, the signature algorithm and the
		// signature; any other size throws IllegalArgumentException, which is not wrapped in
		// SGCryptoException.
		if (seq.size() != 3) {
			throw new IllegalArgumentException("sequence wrong size for a certificate");
		}
		// Base certificate
		ASN1Sequence tbsCert = (ASN1Sequence) seq.getObjectAt(0);
		int pos = 0;
		// Without the tagged version field every later field moves one place back
		if (!(tbsCert.getObjectAt(0) instanceof DERTaggedObject)) {
			pos = -1;
		}
		// With the version present, index 6 is the subject public key info and index 3 the issuer;
		// without it pos is -1, giving 5 and 2.
		SubjectPublicKeyInfo pKey = SubjectPublicKeyInfo.getInstance(tbsCert.getObjectAt(pos + 6));
		String oid = pKey.getAlgorithmId().getObjectId().getId();
		if (oid.equals(GPKICertificate.id_kcdsa.getId())) {
			return "GPKI";
		} else {
			// Only non-kcdsa keys reach the issuer check, so a kcdsa key is GPKI whatever its
			// issuer.
			X509Name dnName = X509Name.getInstance(tbsCert.getObjectAt(pos + 3));
			String dn = dnName.toString(true, X509Name.DefaultSymbols);
			return getType(dn);
		}
	}

}
