/*
 * Round-trips PKCS#7 SignedData and SignerInfo structures through the library's encoder and
 * decoder, and reads version-3 signers that BouncyCastle's ASN.1 classes build. The first three
 * tests register the provider, and SampleCA supplies the user certificate whose issuer and serial
 * identify the signer. Signature bytes are arbitrary because only the encoding and decoding are
 * checked, not a verification. The last test checks that a decoded Sequence re-encodes after a
 * component is added.
 */
package zenvetia.core.crypto.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.Test;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.crypto.x509.Attribute;
import zenvetia.core.crypto.x509.SampleCA;
import zenvetia.core.provider.ZenveTia;

/**
 * PKCS#7 SignedData built and read back by the tree, with and without its optional certificates.
 */
public class SignedDataTest
{
	@Test
	public void signerInfosAreReadWithOrWithoutCertificates() throws Exception
	{
		ZenveTia.addProvider();
		SampleCA ca = new SampleCA();
		byte[] sig = {1, 2, 3, 4};
		SignerInfo signer = new SignerInfo(new IssuerAndSerialNumber(ca.user), new AlgorithmId("2.16.840.1.101.3.4.2.1"), null,
			"SHA256withRSA", sig);
		Set digests = Collections.singleton(new AlgorithmId("2.16.840.1.101.3.4.2.1"));
		// The loop runs once with a one-certificate set and once with null, so the optional
		// certificates field is both written and left out, and the signer infos must be found
		// either way.
		for (Set certs : new Set[] {Collections.singleton(ca.user), null})
		{
			byte[] encoded = new SignedData(digests, new ContentInfo("1.2.840.113549.1.7.1", null), certs, null,
				Collections.singleton(signer)).encode();
			SignedData read = new SignedData(encoded);
			// A SignedData written without certificates reads back as null, not as an empty set.
			if (certs == null)
				assertNull(read.getCertificates());
			else
				assertEquals(1, read.getCertificates().size());
			assertEquals(1, read.getSignerInfos().size());
			SignerInfo si = (SignerInfo) read.getSignerInfos().iterator().next();
			assertArrayEquals(sig, si.getSignature());
			assertEquals("SHA256withRSA", si.getSignatureAlgorithm());
			// The signer was built with null signed attributes, so there are no to-be-signed
			// attribute bytes, and the decoded copy keeps that null.
			assertNull(si.getToBeSigned());
		}
		// Signature algorithm names are checked when a SignerInfo is built, so an unknown name
		// throws IllegalArgumentException before anything is encoded.
		try
		{
			new SignerInfo(new IssuerAndSerialNumber(ca.user), new AlgorithmId("2.16.840.1.101.3.4.2.1"), null, "NoSuchAlgorithm", sig);
			fail("a signer with an unknown signature algorithm was built");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void signedAttributesAreSignedAsTheVerifierReadsThem() throws Exception
	{
		ZenveTia.addProvider();
		// The digest is 32 bytes, the length of a SHA-256 digest.
		byte[] digest = new byte[32];
		// The attributes come in a HashSet, so the caller gives them in no particular order.
		Set atts = new HashSet(Arrays.asList(new Attribute("1.2.840.113549.1.9.3", new ObjectIdentifier("1.2.840.113549.1.7.1")),
			new Attribute("1.2.840.113549.1.9.4", new Asn1OctetString(digest))));
		SignerInfo signer = new SignerInfo(new IssuerAndSerialNumber(new SampleCA().user), new AlgorithmId("2.16.840.1.101.3.4.2.1"),
			atts, "SHA256withRSA", new byte[] {1, 2, 3, 4});
		SignerInfo read = new SignerInfo(signer.encode());
		// The to-be-signed bytes start with 0x31, the universal SET tag, not the implicit [0] tag
		// that the attributes carry inside SignerInfo, because CMS signs the attributes in their
		// SET form.
		assertEquals(0x31, signer.getToBeSigned()[0]);
		// The decoded signer must rebuild exactly the bytes the signer produced, or a verifier
		// would hash something other than what was signed.
		assertArrayEquals(read.getToBeSigned(), signer.getToBeSigned());
		// The message digest attribute is found among the decoded attributes and its octets are
		// returned unchanged.
		assertArrayEquals(digest, read.getSignedAttrsMessageDigestValue());
	}

	/** A version-3 signer as CMS writes it: the signer identifier, then the optional [0] signed attributes. */
	private static byte[] version3(DEREncodable sid, ASN1Set signed)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(3));
		v.add(sid);
		v.add(new AlgorithmIdentifier(new DERObjectIdentifier("2.16.840.1.101.3.4.2.1"), new DERNull()));
		// Null leaves out the optional signed attributes; when they are present, they are written
		// with implicit tag [0] between the digest algorithm and the signature algorithm.
		if (signed != null)
			v.add(new DERTaggedObject(false, 0, signed));
		v.add(new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.1.11"), new DERNull()));
		v.add(new DEROctetString(new byte[] {1, 2, 3, 4}));
		return new DERSequence(v).getDEREncoded();
	}

	@Test
	public void version3SignersAreRead() throws Exception
	{
		ZenveTia.addProvider();
		SampleCA ca = new SampleCA();
		byte[] digest = new byte[32];
		ASN1EncodableVector a = new ASN1EncodableVector();
		a.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.contentType, new DERSet(new DERObjectIdentifier("1.2.840.113549.1.7.1"))));
		a.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
		a.add(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(new Date()))));
		// Two signer identifiers are tried: issuer and serial number, and a subject key identifier
		// made from the SHA-1 of the encoded public key.
		DEREncodable[] sids = {new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(new X509Name(ca.user.getIssuerX500Principal().getName()),
			ca.user.getSerialNumber()), new SignerIdentifier(new DEROctetString(MessageDigest.getInstance("SHA-1").digest(ca.user.getPublicKey().getEncoded())))};
		// sorted as DER sets are, the signing time comes before the message digest
		for (ASN1Set signed : new ASN1Set[] {new DERSet(a), null})
		for (DEREncodable sid : sids)
		{
			SignerInfo si = new SignerInfo(version3(sid, signed));
			// Without signed attributes there is no message digest to read, so null is expected.
			assertArrayEquals(signed == null ? null : digest, si.getSignedAttrsMessageDigestValue());
			assertArrayEquals(new byte[] {1, 2, 3, 4}, si.getSignature());
			assertEquals("SHA256", si.getDigestAlgorithm());
			assertEquals("SHA256withRSA", si.getSignatureAlgorithm());
			// Only the issuer-and-serial form yields an IssuerAndSerialNumber; for the
			// key-identifier form the reader gives null, and the conditional maps that to a null
			// serial.
			assertEquals(sid == sids[0] ? ca.user.getSerialNumber() : null,
				si.getIssuerAndSerialNumber() == null ? null : si.getIssuerAndSerialNumber().getSerialNumber());
		}
	}

	@Test
	public void componentAddedToADecodedSequenceIsEncoded() throws Exception
	{
		// The bytes are a SEQUENCE (0x30) of length 3 holding INTEGER 1 (02 01 01).
		Sequence seq = (Sequence) Asn1Object.decode(new byte[] {0x30, 3, 2, 1, 1});
		seq.addComponent(new Asn1Integer(2));
		// Appending INTEGER 2 (02 01 02) must raise the length byte from 3 to 6, so the encoding
		// is built from the current components, not from the bytes first decoded.
		assertArrayEquals(new byte[] {0x30, 6, 2, 1, 1, 2, 1, 2}, seq.encode());
	}
}
