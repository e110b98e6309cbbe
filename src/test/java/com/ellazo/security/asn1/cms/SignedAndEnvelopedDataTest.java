/*
 * Checks that SignedAndEnvelopedData writes the RFC 2315 field order and reads the same fields
 * back. The set fields hold single one-byte octet strings: they are compared only as encoded
 * bytes, never parsed as recipient, certificate or signer structures. roundTrip wraps the value in
 * a ContentInfo of type signedAndEnvelopedData, encodes it to DER, parses the bytes and decodes
 * the content again. The tests compare the decoded fields with the originals and check how the
 * optional certificates and crls are told apart.
 */
package com.ellazo.security.asn1.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

public class SignedAndEnvelopedDataTest {

	private final ASN1Set recipientInfos = new DERSet(new DEROctetString(new byte[] { 1 }));
	private final ASN1Set digestAlgorithms = new DERSet(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE));
	private final EncryptedContentInfo content = new EncryptedContentInfo(CMSObjectIdentifiers.data,
			new AlgorithmIdentifier(KISAObjectIdentifiers.id_seedCBC, new DEROctetString(new byte[16])),
			new DEROctetString(new byte[] { 9, 8, 7 }));
	private final ASN1Set certificates = new DERSet(new DEROctetString(new byte[] { 2 }));
	private final ASN1Set crls = new DERSet(new DEROctetString(new byte[] { 3 }));
	private final ASN1Set signerInfos = new DERSet(new DEROctetString(new byte[] { 4 }));

	/** encodes as SGSignedAndEnvelopedDataGenerator does and decodes as SGSignedAndEnvelopedData does */
	private static SignedAndEnvelopedData roundTrip(SignedAndEnvelopedData data) throws Exception {
		// Encodes through ContentInfo, so decoding starts from a full content-type wrapper and not
		// from the bare sequence.
		byte[] der = new ContentInfo(CMSObjectIdentifiers.signedAndEnvelopedData, data).getDEREncoded();
		return SignedAndEnvelopedData.getInstance(ContentInfo.getInstance(ASN1Object.fromByteArray(der)).getContent());
	}

	@Test
	public void encodesRfc2315FieldsAndDecodesThemBack() throws Exception {
		SignedAndEnvelopedData data = new SignedAndEnvelopedData(recipientInfos, digestAlgorithms, content, certificates, null, signerInfos);
		ASN1Sequence seq = ASN1Sequence.getInstance(data.toASN1Object());
		// Six elements: version, recipientInfos, digestAlgorithms, encryptedContentInfo,
		// certificates and signerInfos; crls is null, so it is left out rather than written empty.
		assertEquals(6, seq.size());
		assertEquals(1, DERInteger.getInstance(seq.getObjectAt(0)).getValue().intValue());
		// Certificates are written under implicit tag [0]; DERTaggedObject(false, 0, …) builds
		// that same implicit form for the byte comparison.
		assertArrayEquals(new DERTaggedObject(false, 0, certificates).getDEREncoded(), ((ASN1Object)seq.getObjectAt(4)).getDEREncoded());

		SignedAndEnvelopedData read = roundTrip(data);
		assertArrayEquals(recipientInfos.getDEREncoded(), read.getRecipientInfos().getDEREncoded());
		assertArrayEquals(content.getDEREncoded(), read.getEncryptedContentInfo().getDEREncoded());
		assertArrayEquals(certificates.getDEREncoded(), read.getCertificates().getDEREncoded());
		assertArrayEquals(signerInfos.getDEREncoded(), read.getSignerInfos().getDEREncoded());
		// Comparing the whole re-encoding shows that decoding loses and reorders nothing.
		assertArrayEquals(data.getDEREncoded(), read.getDEREncoded());
	}

	@Test
	public void optionalCertificatesAndCrlsAreToldApartByTag() throws Exception {
		// Only crls is present, so its tagged element sits where certificates would go; the
		// decoder must read it by tag and still return null certificates.
		SignedAndEnvelopedData data = new SignedAndEnvelopedData(recipientInfos, digestAlgorithms, content, null, crls, signerInfos);
		SignedAndEnvelopedData read = roundTrip(data);
		assertNull(read.getCertificates());
		assertArrayEquals(signerInfos.getDEREncoded(), read.getSignerInfos().getDEREncoded());
		assertArrayEquals(data.getDEREncoded(), read.getDEREncoded());

		// With both optional sets absent the sequence has five elements, and signerInfos must
		// still be found after encryptedContentInfo.
		read = roundTrip(new SignedAndEnvelopedData(recipientInfos, digestAlgorithms, content, null, null, signerInfos));
		assertNull(read.getCertificates());
		assertArrayEquals(signerInfos.getDEREncoded(), read.getSignerInfos().getDEREncoded());
	}
}
