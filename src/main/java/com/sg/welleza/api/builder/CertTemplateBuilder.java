package com.sg.welleza.api.builder;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

/**
 * A CRMF CertTemplate with the public key to be certified, or the serial number of a certificate to
 * revoke.
 */
public class CertTemplateBuilder {

	private final org.bouncycastle.asn1.crmf.CertTemplateBuilder builder = new org.bouncycastle.asn1.crmf.CertTemplateBuilder();

	public void setPublicKey(PublicKey publicKey) throws IOException {
		// Re-parses the key's X.509 encoding (SubjectPublicKeyInfo) into the ASN.1 form the
		// template holds; an IOException means the encoding was not valid ASN.1.
		builder.setPublicKey(SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(publicKey.getEncoded())));
	}

	public void setSerialNumber(BigInteger serialNumber) {
		builder.setSerialNumber(new DERInteger(serialNumber));
	}

	public CertTemplate build() {
		return builder.build();
	}
}
