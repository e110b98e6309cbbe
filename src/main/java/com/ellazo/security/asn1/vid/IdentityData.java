package com.ellazo.security.asn1.vid;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;

/**
 * KISA identification data, the [0] value of the id_kisa_identifyData otherName of a
 * certificate's subjectAltName:
 * <pre>
 * IdentifyData ::= SEQUENCE {
 *     realName UTF8String,
 *     userInfo SEQUENCE OF AttributeTypeAndValue OPTIONAL }  -- id_VID: VID
 * </pre>
 */
public class IdentityData extends ASN1Encodable
{
	private DERUTF8String realName;
	private ASN1Sequence userInfo;

	public static IdentityData getInstance(Object obj)
	{
		if (obj == null || obj instanceof IdentityData)
		{
			return (IdentityData)obj;
		}
		return new IdentityData(ASN1Sequence.getInstance(obj));
	}

	private IdentityData(ASN1Sequence seq)
	{
		// realName must be the first element. An empty sequence throws.
		realName = DERUTF8String.getInstance(seq.getObjectAt(0));
		// userInfo is read only when a second element exists. Elements after index 1 are ignored.
		if (seq.size() > 1)
		{
			userInfo = ASN1Sequence.getInstance(seq.getObjectAt(1));
		}
	}

	public DERUTF8String getRealName()
	{
		return realName;
	}

	/**
	 * @return the userInfo entries, or null when there are none
	 */
	public AttributeTypeAndValue[] getUserInfo()
	{
		// Absent userInfo gives null, not an empty array.
		if (userInfo == null)
		{
			return null;
		}
		// Each call decodes the entries again into a new array.
		AttributeTypeAndValue[] info = new AttributeTypeAndValue[userInfo.size()];
		for (int i = 0; i != info.length; i++)
		{
			info[i] = AttributeTypeAndValue.getInstance(userInfo.getObjectAt(i));
		}
		return info;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(realName);
		// Left out rather than encoded empty, so a decode then encode keeps it absent.
		if (userInfo != null)
		{
			v.add(userInfo);
		}
		return new DERSequence(v);
	}
}
