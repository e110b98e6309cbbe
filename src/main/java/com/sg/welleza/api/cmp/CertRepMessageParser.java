package com.sg.welleza.api.cmp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.RAWPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.provider.rsa.RSAPrivateCrtKey;

/**
 * Reads the certificates of an ip or kup (CertRepMessage). A certificate the CA sent encrypted
 * (EncryptedValue: an AES-CBC session key under the RSA key of the request) is opened with the
 * signing key (request 0) or the key-management key (request 1, the signing key when there is
 * none); the session key of the first one proves possession in the confirmation. A key-management
 * key pair the CA made comes back encrypted to the signing key and is given by getKmKeyPair().
 */
public class CertRepMessageParser {

	protected final SGPrivateKey signKey;
	protected final SGPrivateKey kmKey;
	protected final List certificates = new ArrayList();
	protected byte[] caPubs;
	protected byte[] sessionKey;
	protected SGKeyPair kmKeyPair;

	public CertRepMessageParser(SGPrivateKey signKey, SGPrivateKey kmKey) {
		this.signKey = signKey;
		this.kmKey = kmKey;
	}

	public void parse(ASN1Encodable body) throws IOException, SGException {
		CertRepMessage rep = CertRepMessage.getInstance(body);
		// Only the first CA certificate is kept; any others are dropped.
		if (rep.getCaPubs() != null && rep.getCaPubs().length > 0) caPubs = rep.getCaPubs()[0].getDEREncoded();
		CertResponse[] responses = rep.getResponse();
		// Indexed by certReqId, not by reply order, so the signing certificate (request 0) comes
		// first even if the CA answers out of order.
		byte[][] certs = new byte[responses.length][];
		for (int i = 0; i < responses.length; i++) {
			checkStatus(responses[i].getStatus());
			int id = responses[i].getCertReqId().getValue().intValue();
			// For two responses the ids must be 0 and 1; any other id has no slot.
			if (id < 0 || id >= certs.length) throw new SGException("cmp.reply.badCertReqId");
			// Request 0 belongs to the signing key; any other id uses the key-management key, or
			// the signing key when there is none.
			certs[id] = readCertifiedKeyPair(responses[i].getCertifiedKeyPair(), id == 0 || kmKey == null ? signKey : kmKey);
		}
		// A slot no response filled, as when two responses both carry id 0, stays null in the
		// list.
		for (int i = 0; i < certs.length; i++) certificates.add(certs[i]);
	}

	/** The certificate of a CertifiedKeyPair; a private key sent with it becomes the key-management key pair. */
	protected byte[] readCertifiedKeyPair(CertifiedKeyPair ckp, SGPrivateKey key) throws IOException, SGException {
		if (ckp == null) throw new SGException("cmp.reply.noCertificate");
		CertOrEncCert coec = ckp.getCertOrEncCert();
		// A plain certificate is taken as it is; only an encrypted one needs the key.
		byte[] cert = coec.getCertificate() != null ? coec.getCertificate().getDEREncoded() : decrypt(coec.getEncryptedCert(), key);
		if (ckp.getPrivateKey() != null) {
			try {
				// The private key is always opened with the signing key, whichever key opened the
				// certificate.
				java.security.PrivateKey pk = new RSAPrivateCrtKey(decrypt(ckp.getPrivateKey(), signKey));
				// The public key comes from the certificate of the same CertifiedKeyPair; a later
				// pair that carries a key replaces an earlier one.
				kmKeyPair = new SGKeyPair(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)).getPublicKey(),
						new RAWPrivateKey(0, pk, null));
			} catch (GeneralSecurityException e) {
				throw new SGCryptoException("cmp.reply.badPrivateKey", e);
			} catch (Asn1Exception e) {
				throw new SGCryptoException("cmp.reply.badPrivateKey", e);
			}
		}
		return cert;
	}

	static void checkStatus(PKIStatusInfo status) throws SGException {
		int s = status.getStatus().intValue();
		// PKIStatus 0 (accepted) and 1 (grantedWithMods) pass; anything else, e.g. 2 (rejection),
		// throws with the first status text.
		if (s == 0 || s == 1) return;
		String text = status.getStatusString() != null && status.getStatusString().size() > 0 ? status.getStatusString().getStringAt(0).getString() : "";
		throw new SGException("cmp.reply.rejected: status " + s + " " + text);
	}

	/** Opens an EncryptedValue with the RSA private key; the first session key is kept. */
	protected byte[] decrypt(EncryptedValue ev, SGPrivateKey key) throws SGException {
		String alg = ev.getSymmAlg().getObjectId().getId();
		// Only AES-128 and AES-256 in CBC pass; the AES key size follows the length of the
		// decrypted key, not the OID.
		if (!alg.equals(NISTObjectIdentifiers.id_aes128_CBC.getId()) && !alg.equals(NISTObjectIdentifiers.id_aes256_CBC.getId())) {
			throw new SGCryptoException("cmp.reply.unknownCipher " + alg);
		}
		SGRsaCipher rsa = new SGRsaCipher("RSA");
		rsa.init(key);
		byte[] symmKey = rsa.doFinal(ev.getEncSymmKey().getBytes());
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(symmKey, "AES"),
					new IvParameterSpec(ASN1OctetString.getInstance(ev.getSymmAlg().getParameters()).getOctets()));
			byte[] value = c.doFinal(ev.getEncValue().getBytes());
			// Kept from the first value opened in reply order, private keys included; later
			// session keys are dropped.
			if (sessionKey == null) sessionKey = symmKey;
			return value;
		} catch (GeneralSecurityException e) {
			throw new SGCryptoException("cmp.reply.cannotDecrypt", e);
		}
	}

	/** The certificates (DER), the signing one first. */
	public List getCertificates() {
		return certificates;
	}

	/** The CA's certificate (DER) the reply carried, or null. */
	public byte[] getCaPubs() {
		return caPubs;
	}

	public byte[] getSessionKey() {
		return sessionKey;
	}

	/** The key-management key pair the CA made or recovered, or null. */
	public SGKeyPair getKmKeyPair() {
		return kmKeyPair;
	}
}
