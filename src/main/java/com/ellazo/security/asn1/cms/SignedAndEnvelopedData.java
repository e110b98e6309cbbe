/*
 * Holds the PKCS#7 signed-and-enveloped structure and converts it between its fields and DER. The
 * public constructor builds it from parts, getInstance parses an encoding through the private
 * sequence constructor, and toASN1Object writes the fields back in schema order. The optional
 * certificates and CRLs are handled as implicitly tagged sets in both directions.
 */
package com.ellazo.security.asn1.cms;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * PKCS#7 signed-and-enveloped data (RFC 2315, section 11), which CMS dropped:
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *     version              Version,   -- 1
 *     recipientInfos       RecipientInfos,
 *     digestAlgorithms     DigestAlgorithmIdentifiers,
 *     encryptedContentInfo EncryptedContentInfo,
 *     certificates     [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *     crls             [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *     signerInfos          SignerInfos }
 * </pre>
 */
public class SignedAndEnvelopedData extends ASN1Encodable
{
	private DERInteger version;
	private ASN1Set recipientInfos;
	private ASN1Set digestAlgorithms;
	private EncryptedContentInfo encryptedContentInfo;
	private ASN1Set certificates;
	private ASN1Set crls;
	private ASN1Set signerInfos;

	/**
	 * Version is always set to 1 here. Certificates and crls may be null to leave them out of the
	 * encoding.
	 */
	public SignedAndEnvelopedData(
		ASN1Set recipientInfos,
		ASN1Set digestAlgorithms,
		EncryptedContentInfo encryptedContentInfo,
		ASN1Set certificates,
		ASN1Set crls,
		ASN1Set signerInfos)
	{
		this.version = new DERInteger(1);
		this.recipientInfos = recipientInfos;
		this.digestAlgorithms = digestAlgorithms;
		this.encryptedContentInfo = encryptedContentInfo;
		this.certificates = certificates;
		this.crls = crls;
		this.signerInfos = signerInfos;
	}

	public static SignedAndEnvelopedData getInstance(Object obj)
	{
		// Null gives null and an existing object is returned as is; anything else goes through
		// ASN1Sequence.getInstance.
		if (obj == null || obj instanceof SignedAndEnvelopedData)
		{
			return (SignedAndEnvelopedData)obj;
		}
		return new SignedAndEnvelopedData(ASN1Sequence.getInstance(obj));
	}

	private SignedAndEnvelopedData(ASN1Sequence seq)
	{
		// The four required fields are read strictly by position, so an element out of order fails
		// at the matching getInstance.
		Enumeration e = seq.getObjects();
		version = DERInteger.getInstance(e.nextElement());
		recipientInfos = ASN1Set.getInstance(e.nextElement());
		digestAlgorithms = ASN1Set.getInstance(e.nextElement());
		encryptedContentInfo = EncryptedContentInfo.getInstance(e.nextElement());
		Object o = e.nextElement();
		// Tagged elements after the encrypted content are the optional sets. Tag 0 is taken as
		// certificates and any other tag as crls, so a sequence with [0] then [1] fills both,
		// while one with only [1] leaves certificates null.
		while (o instanceof ASN1TaggedObject)
		{
			ASN1TaggedObject tagged = (ASN1TaggedObject)o;
			if (tagged.getTagNo() == 0)
			{
				certificates = ASN1Set.getInstance(tagged, false);
			}
			else
			{
				crls = ASN1Set.getInstance(tagged, false);
			}
			o = e.nextElement();
		}
		// The first untagged element is the signer infos. If the sequence ends after the tagged
		// sets, nextElement throws NoSuchElementException.
		signerInfos = ASN1Set.getInstance(o);
	}

	public ASN1Set getRecipientInfos()
	{
		return recipientInfos;
	}

	public EncryptedContentInfo getEncryptedContentInfo()
	{
		return encryptedContentInfo;
	}

	public ASN1Set getCertificates()
	{
		return certificates;
	}

	public ASN1Set getSignerInfos()
	{
		return signerInfos;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(recipientInfos);
		v.add(digestAlgorithms);
		v.add(encryptedContentInfo);
		// The implicit tags (false) match what the parsing constructor expects.
		if (certificates != null)
		{
			v.add(new DERTaggedObject(false, 0, certificates));
		}
		if (crls != null)
		{
			v.add(new DERTaggedObject(false, 1, crls));
		}
		v.add(signerInfos);
		return new DERSequence(v);
	}
}
