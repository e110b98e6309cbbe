package zenvetia.core.crypto.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.ObjectIdentifier;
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
		for (Set certs : new Set[] {Collections.singleton(ca.user), null})
		{
			byte[] encoded = new SignedData(digests, new ContentInfo("1.2.840.113549.1.7.1", null), certs, null,
				Collections.singleton(signer)).encode();
			SignedData read = new SignedData(encoded);
			if (certs == null)
				assertNull(read.getCertificates());
			else
				assertEquals(1, read.getCertificates().size());
			assertEquals(1, read.getSignerInfos().size());
			SignerInfo si = (SignerInfo) read.getSignerInfos().iterator().next();
			assertArrayEquals(sig, si.getSignature());
			assertEquals("SHA256withRSA", si.getSignatureAlgorithm());
			assertNull(si.getToBeSigned());
		}
	}

	@Test
	public void signedAttributesAreSignedAsTheVerifierReadsThem() throws Exception
	{
		ZenveTia.addProvider();
		byte[] digest = new byte[32];
		Set atts = new HashSet(Arrays.asList(new Attribute("1.2.840.113549.1.9.3", new ObjectIdentifier("1.2.840.113549.1.7.1")),
			new Attribute("1.2.840.113549.1.9.4", new Asn1OctetString(digest))));
		SignerInfo signer = new SignerInfo(new IssuerAndSerialNumber(new SampleCA().user), new AlgorithmId("2.16.840.1.101.3.4.2.1"),
			atts, "SHA256withRSA", new byte[] {1, 2, 3, 4});
		SignerInfo read = new SignerInfo(signer.encode());
		assertEquals(0x31, signer.getToBeSigned()[0]);
		assertArrayEquals(read.getToBeSigned(), signer.getToBeSigned());
	}
}
