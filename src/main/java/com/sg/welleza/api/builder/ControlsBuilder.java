package com.sg.welleza.api.builder;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.Controls;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;

/**
 * The controls of a certificate request: the oldCertID (RFC 4211 6.5) of the certificate that a
 * renewal replaces; none for an initial request.
 */
public class ControlsBuilder {

	private SGCertificate certificate;

	public void setCertificate(SGCertificate certificate) {
		this.certificate = certificate;
	}

	/** null when there is no certificate to name */
	public Controls build() throws IOException {
		if (certificate == null) return null;
		// The issuer comes from the certificate's encoded DN, not its string form, so the bytes
		// match what the CA put in the certificate.
		X509Name issuer = X509Name.getInstance(ASN1Object.fromByteArray(
				certificate.getX509Certificate().getIssuerX500Principal().getEncoded()));
		// CertId ::= SEQUENCE { issuer GeneralName, serialNumber INTEGER }; the two together
		// identify the replaced certificate at the CA.
		DERSequence certId = new DERSequence(new ASN1Encodable[] { new GeneralName(issuer),
				new DERInteger(certificate.getX509Certificate().getSerialNumber()) });
		return new Controls(new AttributeTypeAndValue(CMPObjectIdentifiers.regCtrl_oldCertID, certId));
	}
}
