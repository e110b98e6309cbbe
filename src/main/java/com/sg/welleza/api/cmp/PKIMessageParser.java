/*
 * Decodes the CA's DER reply into a PKIMessage and exposes its header, and its body as a tag and
 * content pair. verify() first ties the reply to the request given by setRequestMessage, then
 * checks protection. A password-based MAC is recomputed with PKIMessageBuilder.mac and the user's
 * auth code; any other algorithm is checked as a signature with the issuer certificate. parse()
 * must run before getHeader, getBody or verify.
 */
package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.ProtectedPart;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads the CA's reply to a request. verify() checks that it answers that request (its recipNonce is
 * the request's senderNonce) and its protection: the CA's signature, checked with the issuer
 * certificate once that is known, or the password-based MAC keyed by the user's auth code.
 */
public class PKIMessageParser {

	/** The reply's body: its tag (PKIMessageType) and its content. */
	public static class Body {
		private final int tagNo;
		private final ASN1Encodable body;

		Body(int tagNo, ASN1Encodable body) {
			this.tagNo = tagNo;
			this.body = body;
		}

		public int getTagNo() {
			return tagNo;
		}

		public ASN1Encodable getBody() {
			return body;
		}
	}

	private final UserInfo userInfo;
	private SGCertificate issuerCert;
	private PKIMessage request;
	private PKIMessage message;

	public PKIMessageParser(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void setIssuerCert(SGCertificate issuerCert) {
		this.issuerCert = issuerCert;
	}

	public void setRequestMessage(PKIMessage request) {
		this.request = request;
	}

	public void parse(byte[] encoded) throws IOException, SGException {
		try {
			// getInstance rejects a structure that is not a PKIMessage with
			// IllegalArgumentException, which is turned into SGException.
			message = PKIMessage.getInstance(ASN1Object.fromByteArray(encoded));
		} catch (IllegalArgumentException e) {
			throw new SGException("not a PKIMessage", e);
		}
	}

	public PKIHeader getHeader() {
		return message.getHeader();
	}

	public Body getBody() {
		// getType gives the PKIBody tag, which callers compare with PKIMessageType, e.g. 1 for ip.
		return new Body(message.getBody().getType(), message.getBody().getContent());
	}

	public void verify() throws SGCryptoException, SGException {
		ASN1OctetString sent = request == null ? null : request.getHeader().getSenderNonce();
		ASN1OctetString answered = getHeader().getRecipNonce();
		// Runs only when a request with a senderNonce was given; then a reply without a
		// recipNonce, or with different bytes, fails.
		if (sent != null && (answered == null || !Arrays.equals(sent.getOctets(), answered.getOctets()))) {
			throw new SGCryptoException("cmp.reply.wrongNonce");
		}
		AlgorithmIdentifier alg = getHeader().getProtectionAlg();
		// Rebuilt from the parsed header and body; the MAC and the signature are checked over this
		// DER encoding.
		byte[] protectedPart = new ProtectedPart(getHeader(), message.getBody()).getDEREncoded();
		if (alg != null && alg.getObjectId().equals(CMPObjectIdentifiers.passwordBasedMac)) {
			// Salt and iteration count come from the reply's own PBMParameter, so the derived key
			// follows what the CA chose.
			byte[] mac = PKIMessageBuilder.mac(userInfo.getAuthCode(), PBMParameter.getInstance(alg.getParameters()), protectedPart);
			if (!Arrays.equals(mac, message.getProtection().getBytes())) throw new SGCryptoException("cmp.reply.badMac");
		} else if (issuerCert != null) {
			if (alg == null || message.getProtection() == null) throw new SGCryptoException("cmp.reply.notProtected");
			String name = OID.getAlgName(alg.getObjectId().getId());
			// As in the builder, an OID without a known name reaches the verifier as its dotted
			// string.
			SGSignVerifier verifier = new SGSignVerifier(name == null ? alg.getObjectId().getId() : name);
			verifier.init(issuerCert);
			verifier.update(protectedPart);
			if (!verifier.verify(message.getProtection().getBytes())) throw new SGCryptoException("cmp.reply.badSignature");
		}
	}
}
