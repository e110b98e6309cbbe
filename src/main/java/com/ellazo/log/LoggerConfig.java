/*
 * Holds the appender config maps, per-category level names and default level that
 * LogManager.configure reads through package access; only the maps' values are used, each cast to
 * HashMap. Also builds a CRMF signature proof of possession from a key pair and decodes bytes in a
 * named charset.
 */
package com.ellazo.log;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.POPOSigningKeyInput;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGKeyPair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import zenvetia.core.provider.rsa.RSAPublicKey;

public class LoggerConfig {
	HashMap appenderConfigs = new HashMap();
	
	HashMap levelConfigs = null;
	
	String defaultLevel = "all";
	
	public LoggerConfig() {
		levelConfigs = new HashMap();
	}
	
	public LoggerConfig(HashMap appenderConfigs, HashMap levelConfigs, String defaultLevel) {
		this.appenderConfigs = appenderConfigs;
		this.levelConfigs = levelConfigs;
		this.defaultLevel = defaultLevel;
	}
	
	public static ProofOfPossession createProofOfPossession(SGKeyPair kp) throws IOException, SGException {

		ASN1EncodableVector asn1vec = new ASN1EncodableVector();
		asn1vec.add(new DERTaggedObject(false, 0, new GeneralName(1, " ")));
		// The key's encoded form is parsed back into an ASN.1 object so it can sit beside the
		// sender name in the signing-key input sequence.
		asn1vec.add(ASN1Object.fromByteArray(kp.getPublic().getEncoded()));

		POPOSigningKeyInput poposkInput = POPOSigningKeyInput.getInstance(new DERSequence(asn1vec));
		
		asn1vec = new ASN1EncodableVector();
		asn1vec.add(new DERTaggedObject(false, 0, poposkInput));
		String sigAlgOid = "1.2.840.113549.1.1.11";
		
		// Keys that are not the provider's RSAPublicKey are cast to the standard java.security RSA
		// interface; either way a modulus of 1024 bits or fewer switches the OID, while 2048 bits
		// keeps the first.
		if(kp.getPublic() instanceof RSAPublicKey) {
			if(((RSAPublicKey)kp.getPublic()).getModulus().bitLength() <= 1024) {
				sigAlgOid = "1.2.840.113549.1.1.5";
			}
		} else {
			if(((java.security.interfaces.RSAPublicKey)kp.getPublic()).getModulus().bitLength() <= 1024) {
				sigAlgOid = "1.2.840.113549.1.1.5";
			}
		}
		
		asn1vec.add(new AlgorithmIdentifier(sigAlgOid));			
		
		// The signature covers the DER encoding of the signing-key input, and the algorithm name
		// below uses the same modulus test as the OID so the two agree: 1024 bits gives
		// SHA1withRSA, 2048 gives SHA256withRSA.
		byte[] tobeSignedContent = poposkInput.getDEREncoded();
		
		String algorithmName = "SHA256withRSA";
		
		if(kp.getPublic() instanceof RSAPublicKey) {
			if(((RSAPublicKey)kp.getPublic()).getModulus().bitLength() <= 1024) {
				algorithmName = "SHA1withRSA";
			}
		} else {
			if(((java.security.interfaces.RSAPublicKey)kp.getPublic()).getModulus().bitLength() <= 1024) {
				algorithmName = "SHA1withRSA";
			}
		}
		
		SGSigner tSignature = new SGSigner(algorithmName);	
		tSignature.init(kp.getPrivate());
		tSignature.update(tobeSignedContent);
		byte[] sig = tSignature.sign();
		
		asn1vec.add(new DERBitString(sig));
		
		// The sequence holds the tagged input, the algorithm identifier and the signature bits, in
		// that order.
		POPOSigningKey popooSigningKey = POPOSigningKey.getInstance(new DERSequence(asn1vec));
		return ProofOfPossession.getInstance(new DERTaggedObject(false, 1, popooSigningKey));
	}

	public static String decodeString(byte[] bin, String charSet) {
		// Null input returns null; an unknown charset name becomes an IllegalStateException
		// carrying that name and the original exception text.
		if(bin == null) return null;
		
		try {
			return new String(bin, charSet);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(new StringBuilder(charSet).append(": ").append(e).toString());
		}
	}
}
