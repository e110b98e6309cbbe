/*
 * Builds or decodes the signed body of an X.509 certificate. The field-taking constructor stores
 * its values and appends them as ASN.1 components in schema order. The decoding constructors run
 * doDecode and then read, which walks the components back into the fields. The getters return
 * whatever was stored or decoded.
 */
package zenvetia.core.crypto.x509;

import java.math.BigInteger;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.Sequence;

/**
 * The signed part of an X.509 certificate:
 * <pre>
 * TBSCertificate ::= SEQUENCE {
 *      version         [0] EXPLICIT Version DEFAULT v1,
 *      serialNumber        CertificateSerialNumber,
 *      signature           AlgorithmIdentifier,
 *      issuer              Name,
 *      validity            Validity,
 *      subject             Name,
 *      subjectPublicKeyInfo SubjectPublicKeyInfo,
 *      issuerUniqueID  [1] IMPLICIT UniqueIdentifier OPTIONAL,
 *      subjectUniqueID [2] IMPLICIT UniqueIdentifier OPTIONAL,
 *      extensions      [3] EXPLICIT Extensions OPTIONAL }
 * </pre>
 */
public class TBSCertificate extends Sequence
{
	private int version;
	private BigInteger serialNumber;
	private AlgorithmId sigAlg;
	private X500Name issuer;
	private Validity validity;
	private X500Name subject;
	private SubjectPublicKeyInfo subjectPubKeyInfo;
	private Extensions extensions;

	public TBSCertificate(int version, BigInteger serialNumber, AlgorithmId sigAlg, X500Name issuer, Validity validity,
			X500Name subject, SubjectPublicKeyInfo subjectPubKeyInfo, Extensions extensions)
	{
		this.version = version;
		this.serialNumber = serialNumber;
		this.sigAlg = sigAlg;
		this.issuer = issuer;
		this.validity = validity;
		this.subject = subject;
		this.subjectPubKeyInfo = subjectPubKeyInfo;
		this.extensions = extensions;
		// Version 0 (v1) is the DEFAULT and is left out of the encoding; for example, version 2
		// (v3) is written as a [0] tag wrapping INTEGER 2.
		if (version != 0)
		{
			Asn1Tagged v = new Asn1Tagged(Asn1Object.TAG_CLASS_CONTEXT, 0);
			v.addComponent(new Asn1Integer(version));
			addComponent(v);
		}
		addComponent(new Asn1Integer(serialNumber));
		addComponent(sigAlg);
		addComponent(issuer);
		addComponent(validity);
		addComponent(subject);
		addComponent(subjectPubKeyInfo);
		// The [1] and [2] unique identifiers are never written, and with null extensions the
		// sequence ends at subjectPublicKeyInfo.
		if (extensions != null)
		{
			Asn1Tagged e = new Asn1Tagged(Asn1Object.TAG_CLASS_CONTEXT, 3);
			e.addComponent(extensions);
			addComponent(e);
		}
	}

	public TBSCertificate(Object obj) throws Asn1Exception
	{
		if (!(obj instanceof Sequence))
			throw new Asn1Exception("Bad TBSCertificate info...");
		// Decodes from the Sequence's encoding, so read sees the same component layout as it does
		// for the byte[] constructor.
		doDecode(((Sequence) obj).encode());
		read();
	}

	public TBSCertificate(byte[] encoded) throws Asn1Exception
	{
		doDecode(encoded);
		read();
	}

	private void read() throws Asn1Exception
	{
		try
		{
			Vector c = components;
			int i = 0;
			// A leading tagged element can only be the [0] version. Without it, version stays 0
			// (v1) and index i starts at the serial number.
			if (c.elementAt(0) instanceof Asn1Tagged)
				version = ((Asn1Integer) ((Asn1Tagged) c.elementAt(i++)).getContent()).getInt();
			serialNumber = ((Asn1Integer) c.elementAt(i++)).getBigInteger();
			sigAlg = new AlgorithmId(c.elementAt(i++));
			issuer = new X500Name(c.elementAt(i++));
			validity = new Validity(c.elementAt(i++));
			subject = new X500Name(c.elementAt(i++));
			subjectPubKeyInfo = new SubjectPublicKeyInfo(c.elementAt(i++));
			// The components left over may be [1], [2] or [3]. Only tag number 3 is kept, so
			// unique identifiers are skipped, and a certificate without [3] leaves extensions
			// null.
			for (; i < c.size(); i++)
			{
				Asn1Object o = (Asn1Object) c.elementAt(i);
				if (o instanceof Asn1Tagged && o.getTagNumber() == 3)
					extensions = new Extensions(((Asn1Tagged) o).getContent());
			}
		}
		catch (Asn1Exception e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			// On malformed input, bad casts or out-of-range elementAt calls throw
			// RuntimeExceptions, which are rethrown here as Asn1Exception. An Asn1Exception from a
			// component constructor passes through unchanged.
			throw new Asn1Exception("Failed in TBSCertificate decoding: " + e);
		}
	}

	/** The encoded version: 0 for v1, 2 for v3. */
	public int getVersion()
	{
		return version;
	}

	public BigInteger getSerialNumber()
	{
		return serialNumber;
	}

	public AlgorithmId getSignatureAlgorithm()
	{
		return sigAlg;
	}

	public X500Name getIssuer()
	{
		return issuer;
	}

	public X500Name getSubject()
	{
		return subject;
	}

	public Validity getValidity()
	{
		return validity;
	}

	public SubjectPublicKeyInfo getSubjectPubKeyInfo()
	{
		return subjectPubKeyInfo;
	}

	/** The extensions, or null if the certificate has none. */
	public Extensions getExtensions()
	{
		return extensions;
	}
}
