/*
 * Models the ASN.1 bind request: a SEQUENCE of the signed input (itself a SEQUENCE wrapping the
 * operator certificate), the signature AlgorithmIdentifier and the signature BIT STRING. Callers
 * build it, sign the DER of getBindReqInput, store the result with setSignature and then
 * DER-encode the whole request.
 */
package com.ellazo.smart.common.opp;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;

public class BindReq extends ASN1Encodable 
{
    private ASN1Sequence bindReqInput;
    private AlgorithmIdentifier algId;
    private DERBitString signature;

    public static BindReq getInstance(Object obj) 
	{
        if (obj instanceof BindReq) {
            return (BindReq) obj;
        }

        if (obj instanceof ASN1Sequence) {
            return new BindReq((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(
                "Invalid object: " + obj.getClass().getName());
    }

    public static BindReq getInstance(
        ASN1TaggedObject    obj,
        boolean             explicit) 
	{
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    private BindReq(
        ASN1Sequence   seq) 
	{
		// Reads exactly the first three elements in fixed order; a shorter sequence fails in
		// getObjectAt.
		this.bindReqInput = ASN1Sequence.getInstance(seq.getObjectAt(0));
		this.algId = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		this.signature = DERBitString.getInstance(seq.getObjectAt(2));
    }

    public BindReq(AlgorithmIdentifier algId, byte[] signature, byte[] operatorCertificate) 
	{
		this.algId = algId;
		this.signature = new DERBitString(signature);
		
		ASN1EncodableVector tmpV = new ASN1EncodableVector();
		
		try
		{
			// The certificate bytes must parse as a DER sequence; a parse IOException becomes an
			// IllegalArgumentException carrying its message.
			tmpV.add( ASN1Sequence.getInstance(ASN1Object.fromByteArray(operatorCertificate)) );
		}
		catch (IOException e) 
		{
			throw new IllegalArgumentException(e.getMessage());
		}
		
		this.bindReqInput = new DERSequence(tmpV);
    }

    public BindReq(String algName, byte[] signature, byte[] operatorCertificate) 
	{
		this(new AlgorithmIdentifier(algName), signature, operatorCertificate);
	}
    
    public BindReq(byte[] signature, byte[] operatorCertificate) 
	{
		// Defaults the signature algorithm to sha1WithRSAEncryption, matching the SHA1withRSA
		// signer OppConnection uses.
		this(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption), signature, operatorCertificate);
    }
    
    public AlgorithmIdentifier getAlgorithmIdentifier()
    {
		return algId;
	}

	public DERBitString getSignature()
	{
		return signature;
	}
	
	/**
	 * Lets the signature be filled in after construction, since it covers the already built
	 * bindReqInput.
	 */
	public void setSignature(DERBitString signature)
	{
		this.signature = signature;
	}

	public ASN1Sequence getBindReqInput()
	{
		return bindReqInput;
	}

	@Override
	public DERObject toASN1Object() 
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(this.bindReqInput);
		v.add(this.algId);
		// Element order here must match the parsing constructor: input, algorithm, signature.
		v.add(this.signature);
		
		return new DERSequence(v);
	}
	
	
}
