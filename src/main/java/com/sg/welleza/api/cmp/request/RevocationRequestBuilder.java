/*
 * Builds a CMP revocation request for the user's signing certificate and, if one exists, the key
 * management certificate, both with the same reason. buildRevDetails turns each certificate into a
 * RevDetails sequence. The sequences go into RevReqContent under PKIBody tag 11 (rr), and the
 * message is signed with the user's signing private key.
 */
package com.sg.welleza.api.cmp.request;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ReasonFlags;
import com.sg.welleza.api.builder.CMPMessageBuilder;
import com.sg.welleza.api.builder.CertTemplateBuilder;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Map;

/**
 * RevocationRequestBuilder class implements CMP(Certificate Management Protocol) Revocation Request Message building.
 *
 */
public final class RevocationRequestBuilder extends CMPMessageBuilder {
	
	/**
	 * Constructor
	 * 
	 * @param info user info
	 */
	public RevocationRequestBuilder(UserInfo info) {
		super(info);
	}

	/**
	 * @see com.sg.welleza.api.builder.CMPMessageBuilder#buildMessage(java.util.Map)
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public final PKIMessage buildMessage(Map params) throws CMPException {

		// Sender Nonce Generation
		byte[] senderNonce = new byte[128];
		// A fresh 128-byte nonce for each call.
		new SecureRandom().nextBytes(senderNonce);
		// Revocation Reason
		Integer reasonFlag = (Integer) params.get("ReasonFlag");
		// Without a ReasonFlag entry, the flag value defaults to 64; a value that is not an
		// Integer fails with ClassCastException.
		if (reasonFlag == null) reasonFlag = new Integer(64);

		// PKIMessage operation
		PKIMessageBuilder builder = new PKIMessageBuilder();
		try {
			builder.setSender(userInfo.getSignCert());
			builder.setRecipient(" ");
			builder.setProtectionAlg(PKCSObjectIdentifiers.sha1WithRSAEncryption);
			builder.setSenderNonce(senderNonce);

			int reason = reasonFlag.intValue();
			// Required before any details are built; the signing certificate's entry always comes
			// first in the list.
			if (userInfo.getSignCert() == null) throw new IllegalArgumentException("Signature Certificate is not setted.");
			
			ASN1EncodableVector acrd = new ASN1EncodableVector();
			acrd.add(buildRevDetails(userInfo.getSignCert(), reason));
			
			if (userInfo.getKmCert() != null) acrd.add(buildRevDetails(userInfo.getKmCert(), reason));

			RevReqContent rrcnt = RevReqContent.getInstance(new DERSequence(acrd));
			// Explicitly tagged [11], the rr choice of PKIBody.
			DERTaggedObject taggedObject = new DERTaggedObject(true, 11, rrcnt);
			builder.setBody(PKIBody.getInstance(taggedObject));
			// Library exceptions are rethrown as CMPException; the IllegalArgumentException above
			// is not wrapped.
			return builder.generate(userInfo.getSignPriKey());
		}
		catch (IOException e)			{ throw new CMPException(e); }
		catch (SGException e)			{ throw new CMPException(e); }
		catch (InvalidKeyException e)	{ throw new CMPException(e); }
	}

	/**
	 * The template carries only the serial number, which identifies the certificate to revoke; the
	 * reason is encoded as a BIT STRING of flags.
	 */
	private static DERSequence buildRevDetails(SGCertificate cert, int reason) throws IOException, SGException {
		
		CertTemplateBuilder certTemplateBuilder = new CertTemplateBuilder();
		// The serial number is decimal and may exceed an int.
		certTemplateBuilder.setSerialNumber(new BigInteger(cert.getSerialNumber()));

		// CMPv1 RevDetails (RFC 2510): certDetails, revocationReason; BouncyCastle's RevDetails has no reason
		return new DERSequence(new ASN1Encodable[] { certTemplateBuilder.build(), new ReasonFlags(reason) });
	}
}
