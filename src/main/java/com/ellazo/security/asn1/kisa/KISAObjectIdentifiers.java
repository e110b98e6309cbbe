package com.ellazo.security.asn1.kisa;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * BouncyCastle's KISA object identifiers plus the NPKI identification (VID) ones and the
 * identifiers of the biometric/PIN key protection types BioInfoPrivateKey writes.
 */
public interface KISAObjectIdentifiers extends org.bouncycastle.asn1.kisa.KISAObjectIdentifiers
{
	/** KISA identification data (subjectAltName otherName): 1.2.410.200004.10.1.1 */
	static final ASN1ObjectIdentifier id_kisa_identifyData = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
	/** virtual ID, id_kisa_identifyData.1 */
	static final ASN1ObjectIdentifier id_VID = id_kisa_identifyData.branch("1");
	/** random number kept with the private key, id_kisa_identifyData.3 */
	static final ASN1ObjectIdentifier id_randomNum = id_kisa_identifyData.branch("3");

	/*
	 * Key protection types of BioInfoPrivateKey (use types 2 to 9). No specification at hand
	 * gives their values: these are distinct numbers under one arc so that a key names its type.
	 */
	static final ASN1ObjectIdentifier id_bioInfo = new ASN1ObjectIdentifier("1.2.410.200004.10.2");
	/**
	 * Arcs 1 to 8 under id_bioInfo, for example id_FingerPrint = 1.2.410.200004.10.2.1 and id_PIN
	 * = 1.2.410.200004.10.2.8. If a value changes, a key written with the old one names another
	 * type or none.
	 */
	static final ASN1ObjectIdentifier id_FingerPrint = id_bioInfo.branch("1");
	static final ASN1ObjectIdentifier id_FacePrint = id_bioInfo.branch("2");
	static final ASN1ObjectIdentifier id_VoicePrint = id_bioInfo.branch("3");
	static final ASN1ObjectIdentifier id_EyePrint = id_bioInfo.branch("4");
	static final ASN1ObjectIdentifier id_IrisPrint = id_bioInfo.branch("5");
	static final ASN1ObjectIdentifier id_HandPrint = id_bioInfo.branch("6");
	static final ASN1ObjectIdentifier id_ActofSign = id_bioInfo.branch("7");
	static final ASN1ObjectIdentifier id_PIN = id_bioInfo.branch("8");
}
