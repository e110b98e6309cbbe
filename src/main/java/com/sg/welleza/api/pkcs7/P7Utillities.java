package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.util.encoders.Base64;

/**
 * PEM text of PKCS#7 messages, and the issuer-and-serial identifier of a certificate.
 */
public class P7Utillities {

	/** der between "-----BEGIN PKCS7-----" and "-----END PKCS7-----", in Base64 lines of 64. */
	public static String toPEM(byte[] der) {
		String b64 = new String(Base64.encode(der));
		StringBuffer sb = new StringBuffer(SGPKCS7Data.P7_HEADER).append('\n');
		// Lines of 64 characters with the remainder on the last: 100 characters give lines of 64
		// and 36.
		for (int i = 0; i < b64.length(); i += 64) {
			sb.append(b64, i, Math.min(i + 64, b64.length())).append('\n');
		}
		return sb.append(SGPKCS7Data.p7_FOOTER).append('\n').toString();
	}

	/** The issuer name as encoded in the certificate, and its serial number. */
	public static IssuerAndSerialNumber getIssuerAndSerialNumber(SGCertificate cert) throws SGPkcs7Exception {
		try {
			// The issuer is read from the certificate's own DER, so the name keeps the encoding
			// the certificate has, not a re-encoded form.
			X509CertificateStructure c = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded()));
			return new IssuerAndSerialNumber(c.getIssuer(), c.getSerialNumber());
		} catch (Exception e) {
			throw new SGPkcs7Exception("sg.certificate.failCertificateDecoding", e);
		}
	}
}
