/*
 * Converts the virtual-ID pair of hash algorithm and hashed value between its fields and DER.
 * getInstance parses by position, and toASN1Object rebuilds the sequence.
 */
package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * KISA virtual ID, the id_VID value of IdentityData's userInfo:
 * <pre>
 * VID ::= SEQUENCE {
 *     hashAlg   AlgorithmIdentifier,
 *     virtualID [0] EXPLICIT OCTET STRING }   -- H(H(DER(HashContent)))
 * </pre>
 */
public class VID extends ASN1Encodable
{
	private AlgorithmIdentifier hashAlg;
	private ASN1OctetString virtualID;

	public static VID getInstance(Object obj)
	{
		// Null gives null and an existing VID is returned unchanged.
		if (obj == null || obj instanceof VID)
		{
			return (VID)obj;
		}
		return new VID(ASN1Sequence.getInstance(obj));
	}

	private VID(ASN1Sequence seq)
	{
		// Elements are read by index, so a sequence with fewer than two elements throws rather
		// than leaving a field null.
		hashAlg = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
		virtualID = ASN1OctetString.getInstance(seq.getObjectAt(1));
	}

	public AlgorithmIdentifier getHashAlg()
	{
		return hashAlg;
	}

	public ASN1OctetString getVirtualID()
	{
		return virtualID;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(hashAlg);
		// The value is written under an explicit context tag 0, as the schema above requires.
		v.add(new DERTaggedObject(true, 0, virtualID));
		return new DERSequence(v);
	}
}
