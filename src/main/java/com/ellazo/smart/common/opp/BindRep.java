/*
 * Models the ASN.1 bind reply as a SEQUENCE of a status INTEGER, an operator UTF8String and an
 * encrypted symmetric key BIT STRING, optionally followed by a [0]-tagged symmetric and a
 * [1]-tagged asymmetric AlgorithmIdentifier. It is parsed from a received sequence through
 * getInstance, or built with the public constructor and encoded with toASN1Object.
 */
package com.ellazo.smart.common.opp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class BindRep extends ASN1Encodable 
{
	/**
	 * Status codes carried in the status INTEGER.
	 */
	public static final int granted              = 0;
	public static final int badSignature         = 1;
	public static final int badCertificate       = 2;
	public static final int deactivatedOperator  = 3;

    private DERInteger status;
    private DERUTF8String operator;
    
    private DERBitString encSymmKey;
    
    private AlgorithmIdentifier symmAlg;
    private AlgorithmIdentifier asymmAlg;

    public static BindRep getInstance(
        Object obj) 
	{
        // Returns an existing BindRep unchanged and parses any ASN1Sequence; anything else,
        // including null, throws.
        if (obj instanceof BindRep) {
            return (BindRep) obj;
        }

        if (obj instanceof ASN1Sequence) {
            return new BindRep((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(
                "Invalid object: " + obj.getClass().getName());
    }

    public static BindRep getInstance(
        ASN1TaggedObject    obj,
        boolean             explicit) 
	{
        // explicit selects whether the tag wraps the sequence or replaces its own tag, as
        // ASN1Sequence.getInstance defines.
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    private BindRep(
        ASN1Sequence   seq) 
	{
		this.status = DERInteger.getInstance(seq.getObjectAt(0));
		this.operator = DERUTF8String.getInstance(seq.getObjectAt(1));
		
		this.encSymmKey = DERBitString.getInstance(seq.getObjectAt(2));
		
		// Optional elements are recognised by tag, not position: tag 0 fills symmAlg and tag 1
		// fills asymmAlg at either index 3 or 4, other tags are skipped, and elements beyond index
		// 4 are never read.
		if(seq.size() > 3)
		{
			ASN1TaggedObject obj = DERTaggedObject.getInstance(seq.getObjectAt(3));
			
			if(obj.getTagNo() == 0)
			{
				this.symmAlg = AlgorithmIdentifier.getInstance(obj.getObject());
			}
			else if(obj.getTagNo() == 1)
			{
				this.asymmAlg = AlgorithmIdentifier.getInstance(obj.getObject());
			}
		}
		
		if(seq.size() > 4)
		{
			ASN1TaggedObject obj = DERTaggedObject.getInstance(seq.getObjectAt(4));
			if(obj.getTagNo() == 0)
			{
				this.symmAlg = AlgorithmIdentifier.getInstance(obj.getObject());
			}
			else if(obj.getTagNo() == 1)
			{
				this.asymmAlg = AlgorithmIdentifier.getInstance(obj.getObject());
			}
		}
    }

    /**
     * Algorithm arguments are OID strings; passing null omits that element from the encoding.
     */
    public BindRep(int status, String operator, byte[] encEncSymmKey, String symmAlg, String asymmAlg) 
	{
		this.status = new DERInteger(status);
		this.operator = new DERUTF8String(operator);
		this.encSymmKey = new DERBitString(encEncSymmKey);
		
		if(symmAlg != null)
		{
			this.symmAlg = new AlgorithmIdentifier(symmAlg);
		}
		
		if(asymmAlg != null)
		{
			this.asymmAlg = new AlgorithmIdentifier(asymmAlg);
		}
    }

    public DERInteger getStatus()
    {
		return status;
	}

	public DERUTF8String getOperator()
	{
		return operator;
	}

	public DERBitString getEncSymmKey()
	{
		return encSymmKey;
	}

	public AlgorithmIdentifier getSymmAlg()
	{
		return symmAlg;
	}

	public AlgorithmIdentifier getAsymmAlg()
	{
		return asymmAlg;
	}

	@Override
	public DERObject toASN1Object() 
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(this.status);
		v.add(this.operator);
		
		v.add(this.encSymmKey);
		
		// The symmetric algorithm always precedes the asymmetric one, each under its own tag, so a
		// reader can tell them apart when only one is present.
		if(this.symmAlg != null)
		{
        	v.add(new DERTaggedObject(0, this.symmAlg));
        }
		
		if(this.asymmAlg != null)
		{
        	v.add(new DERTaggedObject(1, this.asymmAlg));
        }
		
		return new DERSequence(v);
	}
	
	
}
