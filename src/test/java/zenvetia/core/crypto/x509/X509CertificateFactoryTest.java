/*
 * Checks the provider's X.509 CertificateFactory on certificates and CRLs produced by SampleCA or
 * by BouncyCastle's generators. Each one is encoded, parsed back through the factory and compared
 * field by field, and its signature is verified with the right key and the wrong key. make builds
 * the factory and the sample CA once, and every test shares them. read is the common path that
 * takes a certificate's encoding and parses it again. Other tests cover a stream whose available()
 * is zero, a policy with only a CPS qualifier, a CRL entry without extensions and the identity
 * data in a user certificate from NpkiCA.
 */
package zenvetia.core.crypto.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sg.welleza.api.NpkiCA;

import zenvetia.core.crypto.x509.ext.CertificatePolicy;
import zenvetia.core.crypto.x509.ext.InhibitAnyPolicy;
import zenvetia.core.crypto.x509.ext.SubjectAltName;
import zenvetia.core.provider.ZenveTia;

/**
 * Certificates and CRLs read through the provider's "X.509" CertificateFactory.
 */
public class X509CertificateFactoryTest
{
	/**
	 * Set once by make before any test runs; the tests only read these.
	 */
	static SampleCA ca;
	static CertificateFactory cf;

	@BeforeClass
	public static void make() throws Exception
	{
		ZenveTia.addProvider();
		ca = new SampleCA();
		// The provider is named explicitly so that its own factory parses, not another registered
		// one.
		cf = CertificateFactory.getInstance("X.509", ZenveTia.getProviderName());
	}

	static X509Certificate read(X509Certificate c) throws Exception
	{
		// The input is the DER produced by the generating library, so each read exercises the
		// provider's parser on an encoding it did not write.
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(c.getEncoded()));
	}

	@Test
	public void certificateFieldsAreReadAndItsSignatureVerified() throws Exception
	{
		X509Certificate user = read(ca.user);
		assertTrue(user instanceof X509CertImpl);
		assertEquals(3, user.getVersion());
		assertEquals(SampleCA.USER_SERIAL, user.getSerialNumber());
		assertEquals("cn=Hong Gildong,ou=Users,o=Ellanix,c=KR", user.getSubjectDN().getName());
		assertEquals("cn=Test CA,o=Ellanix,c=KR", user.getIssuerDN().getName());
		// Times are compared in whole seconds because the encoded certificate times keep no
		// milliseconds, while the source Date values may have them.
		assertEquals(SampleCA.FROM.getTime() / 1000, user.getNotBefore().getTime() / 1000);
		assertEquals(SampleCA.TO.getTime() / 1000, user.getNotAfter().getTime() / 1000);
		assertEquals("SHA256withRSA", user.getSigAlgName());
		// Key usage bits 0 and 1 (digitalSignature, nonRepudiation) must be set and bit 2
		// (keyEncipherment) clear.
		assertTrue(user.getKeyUsage()[0] && user.getKeyUsage()[1] && !user.getKeyUsage()[2]);
		// -1 is the value getBasicConstraints gives for a certificate that is not a CA.
		assertEquals(-1, user.getBasicConstraints());
		assertTrue(user.getCriticalExtensionOIDs().contains("2.5.29.15"));
		assertTrue(user.getNonCriticalExtensionOIDs().contains("2.5.29.35"));
		assertArrayEquals(ca.userKeys.getPublic().getEncoded(), user.getPublicKey().getEncoded());
		// The TBS bytes must match byte for byte because the signature is checked over them.
		assertArrayEquals(ca.user.getTBSCertificate(), user.getTBSCertificate());

		user.verify(ca.caKeys.getPublic());
		try
		{
			user.verify(ca.userKeys.getPublic());
			fail("verified with the wrong key");
		}
		catch (CertificateException expected)
		{
		}
	}

	@Test
	public void caCertificateWithInhibitAnyPolicyFrom1950IsRead() throws Exception
	{
		X509CertImpl ca1 = (X509CertImpl) read(ca.ca);
		// floorDiv is needed because notBefore lies before 1970, where getTime is negative; for
		// example, -1500 ms gives -1 with / but -2 with floorDiv, which is the second the encoded
		// time names.
		assertEquals(Math.floorDiv(SampleCA.CA_FROM.getTime(), 1000), Math.floorDiv(ca1.getNotBefore().getTime(), 1000));
		assertEquals(0, ((InhibitAnyPolicy) ca1.getExtension("2.5.29.54")).getInhibitAnyPolicy());
		// 0 means a CA with a path length constraint of 0.
		assertEquals(0, ca1.getBasicConstraints());
		// The CA certificate is self-signed, so it verifies with its own public key.
		ca1.verify(ca1.getPublicKey());
	}

	@Test
	public void certificateIsReadFromAStreamThatReportsNothingAvailable() throws Exception
	{
		// available() always reporting 0 checks that the factory reads until the DER length is
		// met, not just the bytes available() promises.
		InputStream in = new FilterInputStream(new ByteArrayInputStream(ca.user.getEncoded()))
		{
			public int available()
			{
				return 0;
			}
		};
		assertEquals(SampleCA.USER_SERIAL, ((X509Certificate) cf.generateCertificate(in)).getSerialNumber());
	}

	@Test
	public void certificateWhosePolicyHasOnlyACpsQualifierIsRead() throws Exception
	{
		X509V3CertificateGenerator c = new X509V3CertificateGenerator();
		c.setSerialNumber(BigInteger.TEN);
		c.setIssuerDN(ca.ca.getSubjectX500Principal());
		c.setSubjectDN(new X500Principal("CN=Kim,O=Ellanix,C=KR"));
		c.setNotBefore(SampleCA.FROM);
		c.setNotAfter(SampleCA.TO);
		c.setPublicKey(ca.userKeys.getPublic());
		c.setSignatureAlgorithm("SHA256withRSA");
		// The single policy carries only a CPS URI qualifier and no user notice, and it must still
		// be parsed into a CertificatePolicy.
		c.addExtension(X509Extensions.CertificatePolicies, false, new DERSequence(new PolicyInformation(
			new DERObjectIdentifier("1.2.410.200004.5.2.1.1"), new DERSequence(new PolicyQualifierInfo("http://cps.example/")))));
		CertificatePolicy policy = (CertificatePolicy) ((X509CertImpl) read(c.generate(ca.caKeys.getPrivate()))).getExtension("2.5.29.32");
		assertEquals("1.2.410.200004.5.2.1.1", policy.getCertificatePolicyOid());
		assertEquals("http://cps.example/", policy.getCPSUri());
	}

	@Test
	public void crlFieldsAndEntriesAreReadAndItsSignatureVerified() throws Exception
	{
		X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(ca.crl));
		// getVersion returns 2 for a v2 CRL, the form that allows extensions.
		assertEquals(2, crl.getVersion());
		assertEquals("cn=Test CA,o=Ellanix,c=KR", crl.getIssuerDN().getName());
		assertEquals(SampleCA.FROM.getTime() / 1000, crl.getThisUpdate().getTime() / 1000);
		assertEquals(SampleCA.TO.getTime() / 1000, crl.getNextUpdate().getTime() / 1000);
		// The value comes back as the inner encoding without an OCTET STRING wrapper: INTEGER tag
		// 2, length 1, value 10.
		assertArrayEquals(new byte[] {2, 1, 10}, crl.getExtensionValue("2.5.29.20"));
		assertTrue(crl.isRevoked(ca.user));
		assertFalse(crl.isRevoked(ca.ca));
		// A serial number that is not on the CRL gives null.
		assertNull(crl.getRevokedCertificate(BigInteger.ONE));

		X509CRLEntry entry = crl.getRevokedCertificate(SampleCA.USER_SERIAL);
		assertNotNull(entry);
		assertEquals(SampleCA.FROM.getTime() / 1000, entry.getRevocationDate().getTime() / 1000);
		assertTrue(entry.hasExtensions());
		// reasonCode keyCompromise: ENUMERATED 1
		assertArrayEquals(new byte[] {10, 1, 1}, entry.getExtensionValue("2.5.29.21"));
		// RevokedCertificate, parsed from the entry's own encoding, gives the reason code as a
		// decimal string.
		assertEquals("1", new RevokedCertificate(entry.getEncoded()).getRevocationReasonCode());

		crl.verify(ca.caKeys.getPublic());
		try
		{
			// With the wrong key, the CRL's verify throws SignatureException.
			crl.verify(ca.userKeys.getPublic());
			fail("verified with the wrong key");
		}
		catch (java.security.SignatureException expected)
		{
		}
	}

	@Test
	public void crlEntryWithoutExtensionsHasNoExtensionValue() throws Exception
	{
		X509V2CRLGenerator r = new X509V2CRLGenerator();
		r.setIssuerDN(ca.ca.getSubjectX500Principal());
		r.setThisUpdate(SampleCA.FROM);
		r.setNextUpdate(SampleCA.TO);
		r.setSignatureAlgorithm("SHA256withRSA");
		// BouncyCastle's generator adds a reason code extension only for a reason other than 0, so
		// this entry has no extensions.
		r.addCRLEntry(SampleCA.USER_SERIAL, SampleCA.FROM, 0);
		X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(r.generate(ca.caKeys.getPrivate()).getEncoded()));
		X509CRLEntry entry = crl.getRevokedCertificate(SampleCA.USER_SERIAL);
		assertFalse(entry.hasExtensions());
		assertNull(entry.getExtensionValue("2.5.29.21"));
	}

	@Test
	public void identityDataOfAnNpkiCertificateGivesRealNameAndVid() throws Exception
	{
		// NpkiCA issues a user certificate whose subject alternative name holds a real name and a
		// VID derived from the identification number and a random value kept in u.random.
		NpkiCA npki = new NpkiCA("CN=Test CA,O=yessign,C=kr");
		NpkiCA.User u = npki.issueUser("CN=Hong,OU=personal,O=yessign,C=kr", "홍길동", "8001011234567", "pass1234!");
		SubjectAltName san = (SubjectAltName) ((X509CertImpl) read(u.signCert)).getExtension("2.5.29.17");
		assertEquals("홍길동", san.getName());
		assertEquals("SHA256", san.getHashAlgo());
		// The VID is recomputed from the same number and u.random, so it matches only if the
		// parser returns the stored hash bytes unchanged.
		assertArrayEquals(NpkiCA.vid("8001011234567", u.random), san.getVID());
	}
}
