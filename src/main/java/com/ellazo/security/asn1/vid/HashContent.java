package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;

/**
 * Input of the KISA virtual ID hash:
 * <pre>
 * HashContent ::= SEQUENCE {
 *     idn       PrintableString,   -- the holder's identification number
 *     randomNum BIT STRING }       -- the random number kept with the private key
 * </pre>
 */
public class HashContent extends ASN1Encodable
{
	private DERPrintableString idn;
	private DERBitString randomNum;

	public HashContent(DERPrintableString idn, DERBitString randomNum)
	{
		this.idn = idn;
		this.randomNum = randomNum;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The order idn, randomNum is part of the hash input. Swapping them changes the DER bytes
		// and so the virtual ID.
		v.add(idn);
		v.add(randomNum);
		return new DERSequence(v);
	}
}
