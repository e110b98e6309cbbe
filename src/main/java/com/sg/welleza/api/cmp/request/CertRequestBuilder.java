/*
 * Builds a CMP PKIMessage that requests certificates for a user. buildMessage fills the header
 * from UserInfo and creates a CertReqMsg with id 0 for the signing key pair. If a key management
 * pair exists, it adds a second one with id 1. It wraps them in CertReqMessages under the
 * configured body tag and signs the message with the user's signing private key. buildCertReqMsg
 * relies on buildMessage having stored the issuer certificate first, because the RegInfo identity
 * entry uses it.
 */
package com.sg.welleza.api.cmp.request;

import com.ellazo.log.LoggerConfig;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertRequest;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.builder.CMPMessageBuilder;
import com.sg.welleza.api.builder.CertTemplateBuilder;
import com.sg.welleza.api.builder.ControlsBuilder;
import com.sg.welleza.api.builder.RegInfoBuilder;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGKeyPair;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

/**
 * CertRequestBuilder class implements CMP(Certificate Management Protocol) CertReqMessage building.
 *
 */
public final class CertRequestBuilder extends CMPMessageBuilder {

	/**
	 * Set from the "issuerCert" entry on each buildMessage call; it is null when that entry is
	 * absent.
	 */
	private SGCertificate issuerCertificate;

	/** PKIBody tag of the request: ir (0), kur (7) or krr (9) */
	private int bodyType = 7;

	/**
	 * Constructor
	 * 
	 * @param info user info
	 */
	public CertRequestBuilder(UserInfo info) {
		super(info);
	}

	/**
	 * bodyType goes straight into the PKIBody tag in buildMessage.
	 */
	public CertRequestBuilder(UserInfo info, int bodyType) {
		super(info);
		this.bodyType = bodyType;
	}

	/**
	 * @see com.sg.welleza.api.builder.CMPMessageBuilder#buildMessage(java.util.Map)
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public final PKIMessage buildMessage(Map params) throws CMPException {
		
		// Issuer Certificate
		issuerCertificate = (SGCertificate) params.get("issuerCert");
		
		// Sender Nonce Generation
		byte[] senderNonce = new byte[128];
		// A fresh 128 random bytes for each call.
		new SecureRandom().nextBytes(senderNonce);
		
		// Authorization Code
		String sToKen = userInfo.getReferNumber();
		String hashedAuthCode = userInfo.getAuthCode();
		// The reference number and the user's auth code are passed to the builder as its
		// credentials; neither is checked for null here.
		PKIMessageBuilder builder = new PKIMessageBuilder(sToKen, hashedAuthCode);
		try {
			builder.setRecipient(" ");
			builder.setMessageTime(new Date());
			builder.setSender(userInfo.getSignCert());
			builder.setProtectionAlg(PKCSObjectIdentifiers.sha1WithRSAEncryption);
			builder.setSenderNonce(senderNonce);

			// Signature Certificate Request
			if (userInfo.getSignKeyPair() == null) throw new IllegalArgumentException("Signature Key Pair is NULL.");
			ASN1EncodableVector acmcrm = new ASN1EncodableVector();
			acmcrm.add(buildCertReqMsg(0, userInfo.getSignKeyPair(), userInfo.getSignCert(), userInfo.getIdn()));
			
			// KeyManagement Certificate Request
			if (userInfo.getKmKeyPair() != null) acmcrm.add(buildCertReqMsg(1, userInfo.getKmKeyPair(), userInfo.getKmCert(), null));

			CertReqMessages crmm = CertReqMessages.getInstance(new DERSequence(acmcrm));
			// The body tag is the request's type (ir, kur or krr), wrapped with the two-argument tagged-object constructor.
			builder.setBody(PKIBody.getInstance(new DERTaggedObject(bodyType, crmm)));
			// IOException, SGException and InvalidKeyException from building or signing are
			// rethrown as CMPException; the IllegalArgumentException above propagates unwrapped.
			return builder.generate(userInfo.getSignPriKey());
		}
		catch (IOException e)			{ throw new CMPException(e); }
		catch (SGException e)			{ throw new CMPException(e); }
		catch (InvalidKeyException e)	{ throw new CMPException(e); }
	}

	/**
	 * Assembles the CertRequest (id, a template holding only the public key, controls holding the
	 * existing certificate), then the proof of possession, then RegInfo for id 0 only.
	 */
	private CertReqMsg buildCertReqMsg(int certReqId, SGKeyPair keyPair, SGCertificate cert, String idn) throws IOException, SGException {


		// cert req id
		DERInteger reqId = new DERInteger(certReqId);
		
		// cert template
		PublicKey publicKey = keyPair.getPublic();
		CertTemplateBuilder certTemplateBuilder = new CertTemplateBuilder();
		certTemplateBuilder.setPublicKey(publicKey);
		CertTemplate template = certTemplateBuilder.build();

		// controls
		ControlsBuilder controlsBuilder = new ControlsBuilder();
		controlsBuilder.setCertificate(cert);
		CertRequest cr = new CertRequest(reqId, template, controlsBuilder.build());

		//POPO
		ASN1EncodableVector atcr = new ASN1EncodableVector();
		atcr.add(cr);
		atcr.add(LoggerConfig.createProofOfPossession(keyPair).getDERObject());

		//RegInfo
		if (certReqId == 0) {
			RegInfoBuilder regInfoBuilder = new RegInfoBuilder();
			if (idn != null) regInfoBuilder.addIdentity(userInfo, issuerCertificate, idn);
			// Hardware-backed key types
			if (keyPair.getPrivate().getKeyType().equals("HSM")
				|| keyPair.getPrivate().getKeyType().equals("TZ") 
				|| keyPair.getPrivate().getKeyType().equals("NFC") 
				|| keyPair.getPrivate().getKeyType().equals("SS_TEE")) {
				regInfoBuilder.addSecureKeyInfo();
			}
			// Add RegInfo
			if(regInfoBuilder.size() > 0)
				atcr.add(regInfoBuilder.build());
		}

		return CertReqMsg.getInstance(new DERSequence(atcr));
	}
}
