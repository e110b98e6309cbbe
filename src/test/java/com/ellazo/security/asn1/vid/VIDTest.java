/*
 * Checks the KISA identity-data ASN.1 classes: IdentityData with a real name and an optional
 * userInfo sequence, VID with a hash algorithm and an explicitly tagged virtual ID, and the DER
 * layout of HashContent. The tests build the structures by hand with Bouncy Castle primitives,
 * decode them through the classes under test and compare the fields and encodings.
 */
package com.ellazo.security.asn1.vid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

import com.ellazo.security.asn1.kisa.KISAObjectIdentifiers;

public class VIDTest {

	private static final String IDN = "8001011234567";
	private static final byte[] RAND = { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88 };

	/**
	 * Arbitrary eight bytes; the test only checks that they come back unchanged, so they are not a
	 * real hash result.
	 */
	private static final byte[] VIRTUAL_ID = { 0x5a, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07 };

	@Test
	public void identityDataWithVidIsReadBack() throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE));
		// The virtual ID sits under explicit tag [0]; VID.getVirtualID must remove that tag and
		// return the octet string.
		v.add(new DERTaggedObject(true, 0, new DEROctetString(VIRTUAL_ID)));
		DERSequence vid = new DERSequence(v);
		v = new ASN1EncodableVector();
		v.add(new DERUTF8String("홍길동"));
		// userInfo is a SEQUENCE of AttributeTypeAndValue; here it holds one entry of type id_VID
		// whose value is the VID sequence.
		v.add(new DERSequence(new AttributeTypeAndValue(KISAObjectIdentifiers.id_VID, vid)));
		byte[] encoded = new DERSequence(v).getDEREncoded();

		IdentityData data = IdentityData.getInstance(ASN1Object.fromByteArray(encoded));
		assertEquals("홍길동", data.getRealName().getString());
		AttributeTypeAndValue[] info = data.getUserInfo();
		assertEquals(1, info.length);
		assertEquals(KISAObjectIdentifiers.id_VID, info[0].getType());
		VID read = VID.getInstance(info[0].getValue());
		assertEquals(NISTObjectIdentifiers.id_sha256, read.getHashAlg().getAlgorithm());
		assertArrayEquals(VIRTUAL_ID, read.getVirtualID().getOctets());
		assertArrayEquals(vid.getDEREncoded(), read.getDEREncoded());
	}

	@Test
	public void hashContentIsPrintableStringThenBitString() {
		// Lengths are 2 for the SEQUENCE header, 2 for the PrintableString header, 13 for the
		// characters, 3 for the BIT STRING header and pad byte, and 8 for RAND, which totals 28.
		byte[] expected = new byte[2 + 2 + IDN.length() + 3 + RAND.length];
		int i = 0;
		expected[i++] = 0x30;
		// The content length is 28 - 2 = 26. Every length here is below 128, so each one fits in a
		// single short-form byte.
		expected[i++] = (byte)(expected.length - 2);
		expected[i++] = 0x13;
		expected[i++] = (byte)IDN.length();
		// The characters are digits, so one byte per char is their PrintableString encoding.
		for (char c : IDN.toCharArray()) expected[i++] = (byte)c;
		expected[i++] = 0x03;
		// Nine bytes: one unused-bits byte followed by the eight RAND bytes.
		expected[i++] = (byte)(RAND.length + 1);
		// RAND fills whole bytes, so the count of unused bits is zero.
		expected[i++] = 0;
		System.arraycopy(RAND, 0, expected, i, RAND.length);
		assertArrayEquals(expected, new HashContent(new DERPrintableString(IDN), new DERBitString(RAND)).getDEREncoded());
	}

	@Test
	public void identityDataWithoutUserInfoHasNone() throws Exception {
		byte[] encoded = new DERSequence(new DERUTF8String("Kim")).getDEREncoded();
		IdentityData data = IdentityData.getInstance(ASN1Object.fromByteArray(encoded));
		assertEquals("Kim", data.getRealName().getString());
		// A sequence with only the real name yields null userInfo, not an empty array.
		assertNull(data.getUserInfo());
	}
}
