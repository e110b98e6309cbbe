package com.sg.welleza.api.builder;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

/**
 * The regInfo of a signing-certificate request (SEQUENCE OF AttributeTypeAndValue): the user's
 * identity number and the random of the signing key, encrypted to the CA's certificate so that the CA
 * puts the VID made of them into the certificate; and a mark for a key held in secure hardware.
 */
public class RegInfoBuilder {

	/**
	 * Marks a private key held in secure hardware (HSM, TEE, NFC). No specification at hand gives its
	 * identifier: this one is an arc beside the KISA identification data's.
	 */
	public static final ASN1ObjectIdentifier id_secureKeyInfo = new ASN1ObjectIdentifier("1.2.410.200004.10.3");

	/**
	 * Entries stay in the order added; build() wraps them as they are, so an empty builder gives
	 * an empty SEQUENCE, and size() tells whether any was added.
	 */
	private final ASN1EncodableVector entries = new ASN1EncodableVector();

	/** id_kisa_identifyData: RSA(issuer, SEQUENCE { PrintableString idn, BIT STRING random }) */
	public void addIdentity(UserInfo userInfo, SGCertificate issuerCert, String idn) throws SGException {
		if (issuerCert == null) throw new IllegalArgumentException("Issuer certificate is not set.");
		if (userInfo.getRandom() == null) throw new IllegalArgumentException("The random of the key is not set.");
		// The plain text is the DER of SEQUENCE { idn, random }, with the random as a BIT STRING
		// with no unused bits.
		byte[] identity = new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn),
				new DERBitString(userInfo.getRandom()) }).getDEREncoded();
		// Encrypted with the public key of the CA's certificate, so only the CA can read the
		// identity.
		SGRsaCipher rsa = new SGRsaCipher("RSA");
		rsa.init(issuerCert);
		entries.add(new AttributeTypeAndValue(KISAObjectIdentifiers.id_kisa_identifyData, new DEROctetString(rsa.doFinal(identity))));
	}

	public void addSecureKeyInfo() {
		// The value is NULL: the attribute being present is the mark.
		entries.add(new AttributeTypeAndValue(id_secureKeyInfo, DERNull.INSTANCE));
	}

	public int size() {
		return entries.size();
	}

	public DEREncodable build() {
		return new DERSequence(entries);
	}
}
