/*
 * Assembles CMP PKIMessages: the setters fill the header fields and the body, then one generate
 * call builds the header and protects header and body together as a ProtectedPart. A signed
 * message uses the given private key under protectionAlg. A MAC-protected one derives an HMAC-SHA1
 * key from the auth code and a fresh salt, and the parser reuses mac() to check the CA's
 * MAC-protected replies. The transaction ID is drawn once per builder and kept, as is a sender KID
 * taken from the reference number, so later messages from the same builder carry both.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.ProtectedPart;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds a PKIMessage (RFC 4210 header, body and protection). generate(SGPrivateKey) signs the
 * message with the key; generate(true) protects it with the password-based MAC (RFC 4210 5.1.3.1,
 * SHA-1 and HMAC-SHA1) keyed by the auth code, its sender KID being the reference number unless set.
 */
public class PKIMessageBuilder {

	/** OID of HMAC-SHA1 (RFC 4210 5.1.3.1) */
	static final String HMAC_SHA1 = "1.3.6.1.5.5.8.1.2";
	/**
	 * Iteration count written into every PBMParameter; mac() hashes this many times, so 1000 means
	 * one digest of secret followed by salt, then 999 more digests of the previous result.
	 */
	private static final int PBM_ITERATIONS = 1000;
	/**
	 * Shared by all builders for both salts and transaction IDs.
	 */
	private static final SecureRandom random = new SecureRandom();

	private final String referenceNumber;
	private final String authCode;
	/**
	 * Sender and recipient default to a one-space rfc822Name, so the header has both names even
	 * when no setter is called; setSender with a null certificate keeps this default.
	 */
	private GeneralName sender = new GeneralName(GeneralName.rfc822Name, " ");
	private GeneralName recipient = new GeneralName(GeneralName.rfc822Name, " ");
	private Date messageTime;
	/**
	 * Used only by generate(SGPrivateKey); the MAC path puts passwordBasedMac into the header
	 * itself.
	 */
	private DERObjectIdentifier protectionAlg = PKCSObjectIdentifiers.sha1WithRSAEncryption;
	private byte[] senderNonce;
	private byte[] recipNonce;
	private byte[] senderKID;
	private byte[] transactionID;
	private PKIBody body;

	public PKIMessageBuilder() {
		this(null, null);
	}

	public PKIMessageBuilder(String referenceNumber, String authCode) {
		this.referenceNumber = referenceNumber;
		this.authCode = authCode;
	}

	/** The sender named by the subject of its certificate; without one, a blank name. */
	public void setSender(SGCertificate cert) {
		if (cert == null) return;
		try {
			sender = new GeneralName(X509Name.getInstance(ASN1Object.fromByteArray(
					cert.getX509Certificate().getSubjectX500Principal().getEncoded())));
		} catch (IOException e) {
			throw new IllegalArgumentException("bad subject name", e);
		}
	}

	public void setSender(String name) {
		sender = new GeneralName(GeneralName.rfc822Name, name);
	}

	public void setRecipient(String name) {
		recipient = new GeneralName(GeneralName.rfc822Name, name);
	}

	public void setMessageTime(Date messageTime) {
		this.messageTime = messageTime;
	}

	public void setProtectionAlg(DERObjectIdentifier protectionAlg) {
		this.protectionAlg = protectionAlg;
	}

	public void setSenderNonce(byte[] senderNonce) {
		this.senderNonce = senderNonce;
	}

	public void setRecipientNonce(byte[] recipNonce) {
		this.recipNonce = recipNonce;
	}

	public void setSenderKID(byte[] senderKID) {
		this.senderKID = senderKID;
	}

	public void setTransactionID(byte[] transactionID) {
		this.transactionID = transactionID;
	}

	public void setBody(PKIBody body) {
		this.body = body;
	}

	/**
	 * Signed with the key under the protection algorithm set (SHA1withRSA by default). Without a key
	 * (an initial request, whose user has no certificate yet) the message gets the MAC of generate(true).
	 */
	public PKIMessage generate(SGPrivateKey key) throws SGException, InvalidKeyException {
		if (key == null) return generate(true);
		PKIHeader header = header(new AlgorithmIdentifier(protectionAlg));
		// OID.getAlgName turns the OID into an algorithm name; when it returns null, the dotted
		// OID string itself is handed to SGSigner.
		String alg = OID.getAlgName(protectionAlg.getId());
		SGSigner signer = new SGSigner(alg == null ? protectionAlg.getId() : alg);
		signer.init(key);
		// The header already carries the protection algorithm, because the signature covers the
		// DER of header and body together; the receiver rebuilds the same ProtectedPart to check
		// it.
		signer.update(new ProtectedPart(header, body).getDEREncoded());
		return new PKIMessage(header, body, new DERBitString(signer.sign()));
	}

	/** With true, MAC-protected with the auth code; with false, not protected. */
	public PKIMessage generate(boolean protect) throws SGException {
		if (!protect) return new PKIMessage(header(null), body);
		if (authCode == null) throw new SGException("no auth code for the password-based MAC");
		// Written back to the field, so this KID stays for later messages from this builder; the
		// reference number is encoded with the platform's default charset.
		if (senderKID == null && referenceNumber != null) senderKID = referenceNumber.getBytes();
		// A fresh 16-byte salt per message, sent in the header's PBMParameter so the CA can derive
		// the same key from the auth code.
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		PBMParameter pbm = new PBMParameter(salt, new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1), PBM_ITERATIONS,
				new AlgorithmIdentifier(HMAC_SHA1));
		PKIHeader header = header(new AlgorithmIdentifier(CMPObjectIdentifiers.passwordBasedMac, pbm));
		return new PKIMessage(header, body, new DERBitString(mac(authCode, pbm, new ProtectedPart(header, body).getDEREncoded())));
	}

	/** The password-based MAC of data: HMAC-SHA1 keyed by SHA-1 iterated over secret || salt. */
	static byte[] mac(String secret, PBMParameter pbm, byte[] data) throws SGCryptoException {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(secret.getBytes("UTF-8"));
			// digest(salt) after update(secret) hashes the secret followed by the salt and resets
			// the digest, so each loop pass hashes only the previous 20-byte result.
			byte[] key = sha1.digest(pbm.getSalt().getOctets());
			for (int i = 1; i < pbm.getIterationCount().getValue().intValue(); i++) key = sha1.digest(key);
			Mac hmac = Mac.getInstance("HmacSHA1");
			hmac.init(new SecretKeySpec(key, "HmacSHA1"));
			return hmac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new SGCryptoException("PBM", e);
		} catch (IOException e) {
			throw new SGCryptoException("PBM", e);
		}
	}

	private PKIHeader header(AlgorithmIdentifier protection) {
		// Drawn only when unset and then stored, so every header this builder makes after the
		// first shares one transaction ID.
		if (transactionID == null) {
			transactionID = new byte[16];
			random.nextBytes(transactionID);
		}
		PKIHeaderBuilder hb = new PKIHeaderBuilder(PKIHeader.CMP_1999, sender, recipient);
		// Optional fields are left out when unset; no message time is filled in automatically.
		if (messageTime != null) hb.setMessageTime(new DERGeneralizedTime(messageTime));
		if (protection != null) hb.setProtectionAlg(protection);
		if (senderKID != null) hb.setSenderKID(senderKID);
		hb.setTransactionID(transactionID);
		if (senderNonce != null) hb.setSenderNonce(senderNonce);
		if (recipNonce != null) hb.setRecipNonce(recipNonce);
		return hb.build();
	}
}
