/*
 * Parses a DER-encoded CRL once, in the constructor, and serves the result through the X509CRL
 * API. The constructor keeps the full encoding, the re-encoded tbsCertList, the outer signature
 * algorithm and the signature bits. It then walks the optional TBSCertList fields in order,
 * turning each revoked entry into an X509CRLEntryImpl. verify checks a JCA Signature over
 * tbsCertList, using the ZenveTia provider unless another provider is named.
 */
package zenvetia.core.crypto.x509;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1BitString;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.UtcTime;
import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.oid.OID;

/**
 * An X.509 CRL (RFC 5280 §5.1):
 * <pre>
 * CertificateList ::= SEQUENCE { tbsCertList TBSCertList, signatureAlgorithm, signatureValue }
 * TBSCertList ::= SEQUENCE {
 *      version Version OPTIONAL, signature AlgorithmIdentifier, issuer Name,
 *      thisUpdate Time, nextUpdate Time OPTIONAL,
 *      revokedCertificates SEQUENCE OF SEQUENCE { userCertificate, revocationDate,
 *                                                 crlEntryExtensions OPTIONAL } OPTIONAL,
 *      crlExtensions [0] EXPLICIT Extensions OPTIONAL }
 * </pre>
 */
public class X509CRLImpl extends X509CRL
{
	private byte[] encoded;
	private byte[] tbsCertList;
	private int version;
	private X500Name issuer;
	private Date thisUpdate;
	private Date nextUpdate;
	private Vector revoked = new Vector();
	private Extensions extensions;
	private AlgorithmId sigAlg;
	private byte[] signature;

	public X509CRLImpl(byte[] encoded) throws Asn1Exception
	{
		// The caller's array is cloned, and getEncoded returns another clone, so neither side can
		// change the stored bytes.
		this.encoded = encoded.clone();
		try
		{
			Vector crl = ((Sequence) Asn1Object.decode(encoded)).getComponents();
			Sequence tbs = (Sequence) crl.elementAt(0);
			// verify feeds these bytes to Signature.update, so they must be the TBSCertList bytes
			// that were signed.
			tbsCertList = tbs.encode();
			sigAlg = new AlgorithmId(crl.elementAt(1));
			signature = ((Asn1BitString) crl.elementAt(2)).getBytes();

			Vector c = tbs.getComponents();
			int i = 0;
			// The version field is optional and absent in v1 CRLs. In that case the field stays 0
			// and getVersion reports 1.
			if (c.elementAt(0) instanceof Asn1Integer)
				version = ((Asn1Integer) c.elementAt(i++)).getInt();
			i++; // signature, the same as signatureAlgorithm
			issuer = new X500Name(c.elementAt(i++));
			// The cast accepts only UtcTime for thisUpdate; any other element here fails the cast
			// and is reported as an Asn1Exception.
			thisUpdate = Validity.getDate(((UtcTime) c.elementAt(i++)).asString());
			// Each optional field is recognised by its type and guarded by i < c.size(). A list
			// that ends after thisUpdate leaves nextUpdate null, revoked empty and extensions
			// null.
			if (i < c.size() && c.elementAt(i) instanceof UtcTime)
				nextUpdate = Validity.getDate(((UtcTime) c.elementAt(i++)).asString());
			if (i < c.size() && c.elementAt(i) instanceof Sequence)
			{
				Vector entries = ((Sequence) c.elementAt(i++)).getComponents();
				for (int j = 0; j < entries.size(); j++)
					revoked.addElement(new X509CRLEntryImpl(((Asn1Object) entries.elementAt(j)).encode()));
			}
			if (i < c.size() && c.elementAt(i) instanceof Asn1Tagged)
				extensions = new Extensions(((Asn1Tagged) c.elementAt(i)).getContent());
		}
		catch (Asn1Exception e)
		{
			throw e;
		}
		catch (RuntimeException e)
		{
			// A structure that does not match shows up as ClassCastException or
			// ArrayIndexOutOfBoundsException, which is rethrown as Asn1Exception.
			throw new Asn1Exception("Failed in CRL decoding: " + e);
		}
	}

	public byte[] getEncoded() throws CRLException
	{
		return encoded.clone();
	}

	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException
	{
		verify(key, ZenveTia.getProviderName());
	}

	public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException
	{
		// The name comes from mapping the signatureAlgorithm OID through OID.getAlgName.
		// getInstance throws NoSuchProviderException if sigProvider is not installed.
		Signature sig = Signature.getInstance(getSigAlgName(), sigProvider);
		sig.initVerify(key);
		sig.update(tbsCertList);
		// A false result becomes a SignatureException, so a normal return means the signature
		// verified.
		if (!sig.verify(signature))
			throw new SignatureException("Bad CRL signature");
	}

	/** The CRL version: 1 or 2. */
	public int getVersion()
	{
		// The stored value is the encoded INTEGER, so one is added; for example, an encoded 1
		// gives version 2.
		return version + 1;
	}

	public Principal getIssuerDN()
	{
		return issuer;
	}

	public Date getThisUpdate()
	{
		return thisUpdate;
	}

	public Date getNextUpdate()
	{
		return nextUpdate;
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber)
	{
		// Linear scan using BigInteger.equals; the first match wins, and null means the serial
		// number is not listed.
		for (int i = 0; i < revoked.size(); i++)
		{
			X509CRLEntryImpl entry = (X509CRLEntryImpl) revoked.elementAt(i);
			if (entry.getSerialNumber().equals(serialNumber))
				return entry;
		}
		return null;
	}

	public Set getRevokedCertificates()
	{
		// Gives null rather than an empty set when nothing is revoked. Otherwise it returns a new
		// HashSet, so changes to that set do not touch the stored list.
		return revoked.isEmpty() ? null : new HashSet(revoked);
	}

	public byte[] getTBSCertList() throws CRLException
	{
		return tbsCertList.clone();
	}

	public byte[] getSignature()
	{
		return signature.clone();
	}

	public String getSigAlgName()
	{
		return OID.getAlgName(sigAlg.getOid());
	}

	public String getSigAlgOID()
	{
		return sigAlg.getOid();
	}

	public byte[] getSigAlgParams()
	{
		return null;
	}

	public String toString()
	{
		return "X.509 CRL v" + getVersion() + "\nIssuer: " + issuer.getName() + "\nThis Update: " + thisUpdate
			+ "\nNext Update: " + nextUpdate + "\nRevoked: " + revoked.size() + "\n"
			+ (extensions != null ? extensions.toString() : "");
	}

	public boolean isRevoked(Certificate cert)
	{
		return cert instanceof X509Certificate && getRevokedCertificate(((X509Certificate) cert).getSerialNumber()) != null;
	}

	public boolean hasUnsupportedCriticalExtension()
	{
		return false;
	}

	public Set getCriticalExtensionOIDs()
	{
		return extensions == null ? new HashSet() : extensions.getCriticalOIDs();
	}

	public Set getNonCriticalExtensionOIDs()
	{
		return extensions == null ? new HashSet() : extensions.getNonCriticalOIDs();
	}

	/** The content of the extension's extnValue, as X509CertImpl gives it. */
	public byte[] getExtensionValue(String oid)
	{
		return extensions == null ? null : extensions.getValue(oid);
	}
}
