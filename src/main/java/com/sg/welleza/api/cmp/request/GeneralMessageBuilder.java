/*
 * Builds a CMP genm message asking for the CA's protection-encryption certificate. buildMessage
 * ignores its params. It sets the current time, a fresh 16-byte random sender nonce and a
 * GenMsgContent holding one InfoTypeAndValue with no value, then has PKIMessageBuilder generate
 * the message.
 */
package com.sg.welleza.api.cmp.request;

import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.builder.CMPMessageBuilder;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

/**
 * A general message (genm) asking the CA for its certificate (id-it-caProtEncCert, RFC 4210 5.3.19.1).
 * It carries nothing secret and is sent unprotected, before the user has a certificate.
 */
public final class GeneralMessageBuilder extends CMPMessageBuilder {

	public GeneralMessageBuilder(UserInfo info) {
		super(info);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public PKIMessage buildMessage(Map params) throws CMPException {
		byte[] senderNonce = new byte[16];
		new SecureRandom().nextBytes(senderNonce);
		PKIMessageBuilder builder = new PKIMessageBuilder();
		builder.setMessageTime(new Date());
		builder.setSenderNonce(senderNonce);
		GenMsgContent content = new GenMsgContent(new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert));
		// Tag 21 is the genm choice of PKIBody, explicitly tagged so that PKIBody.getInstance can
		// read it back.
		builder.setBody(PKIBody.getInstance(new DERTaggedObject(true, 21, content)));
		try {
			// An SGException from generation surfaces to callers as CMPException.
			return builder.generate(false);
		} catch (SGException e) {
			throw new CMPException(e);
		}
	}
}
