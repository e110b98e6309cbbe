/*
 * Builds the CMP confirmation message that answers a server reply, copying that reply's nonces and
 * transaction ID into the header. The protection depends on params: a session key gives
 * password-based MAC, a private key gives an RSA signature, and with neither it falls back to
 * password-based MAC.
 */
package com.sg.welleza.api.cmp.request;

import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIConfirmContent;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.sg.welleza.api.builder.CMPMessageBuilder;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.common.util.StringUtils;

import java.security.InvalidKeyException;
import java.util.Date;
import java.util.Map;

/**
 * ConfirmBuilder class implements CMP(Certificate Management Protocol) Confirmation building.
 *
 */
public final class ConfirmBuilder extends CMPMessageBuilder {

	/**
	 * Constructor
	 * 
	 * @param info user info
	 */
	public ConfirmBuilder(UserInfo info) {
		super(info);
	}

	/**
	 * @see com.sg.welleza.api.builder.CMPMessageBuilder#buildMessage(java.util.Map)
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public final PKIMessage buildMessage(Map params) throws CMPException {
		// Both nonces are required; TransactionID and the protection inputs are optional and are
		// passed on as found.
		if (params == null || params.get("RecipNonce") == null || params.get("SenderNonce") == null) {
			throw new IllegalArgumentException("Illegal Parameter: Parameter is null!");
		}
		
		// Authorization Code
		String sToKen = userInfo.getReferNumber();
		// The MAC secret is the session key in hex; a confirmation without one (a renewal's) has none.
		String hashedAuthCode = params.get("SessionKey") == null ? null : StringUtils.bin2str((byte[]) params.get("SessionKey")).toLowerCase();
		PKIMessageBuilder builder = new PKIMessageBuilder(sToKen, hashedAuthCode);
		try {
			// Sender
			builder.setSender(" ");
			// Recipient
			builder.setRecipient(" ");
			// Message Time
			builder.setMessageTime(new Date());
			// Sender Nonce
			builder.setSenderNonce((byte[]) params.get("SenderNonce"));
			// Recipient Nonce
			builder.setRecipientNonce((byte[]) params.get("RecipNonce"));
			// Transaction ID: the one of the answer confirmed
			builder.setTransactionID((byte[]) params.get("TransactionID"));
			// Confirm message procedure
			DERTaggedObject taggedObject = new DERTaggedObject(true, 19, new PKIConfirmContent());
			builder.setBody(PKIBody.getInstance(taggedObject));
			// SessionKey is checked first, so when both SessionKey and PrivateKey are given, the
			// MAC path wins; the auth code bytes serve as the sender key ID.
			if (params.get("SessionKey") != null) {
				builder.setSenderKID(userInfo.getAuthCode().getBytes());
				builder.setProtectionAlg(CMPObjectIdentifiers.passwordBasedMac);
				return builder.generate(true);
			}
			else if (params.get("PrivateKey") != null) {
				// Signature path: an empty key identifier, with the private key from params
				// signing the message.
				builder.setSenderKID("".getBytes());
				builder.setProtectionAlg(PKCSObjectIdentifiers.sha1WithRSAEncryption);
				return builder.generate((SGPrivateKey) params.get("PrivateKey"));
			}
			else {
				builder.setSenderKID(userInfo.getAuthCode().getBytes());
				builder.setProtectionAlg(CMPObjectIdentifiers.passwordBasedMac);
				return builder.generate(true);
			}
		}
		catch (SGException e)			{ throw new CMPException(e); }
		catch (InvalidKeyException e)	{ throw new CMPException(e); }
	}
}
