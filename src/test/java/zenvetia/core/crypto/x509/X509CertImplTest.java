/*
 * Issues self-signed certificates with the tree's X509CertImpl and its extension classes, then
 * parses them with the JDK's SUN certificate factory. The tests check that the JDK verifies the
 * signature and reads the same serial, subject, basic constraints and key usage. A further test
 * checks that X500Name keeps a string's order and spelling, and round-trips Korean text through
 * its encoding.
 */
package zenvetia.core.crypto.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

import zenvetia.core.crypto.x509.ext.BasicConstraints;
import zenvetia.core.crypto.x509.ext.KeyUsage;
import zenvetia.core.provider.ZenveTia;

/**
 * A certificate issued with the tree's own classes, read back by the JDK.
 */
public class X509CertImplTest
{
	/** A new key pair of the provider's RSA key generator. */
	private static KeyPair newKeys() throws Exception
	{
		// Registers the provider before asking for its RSA key generator by name.
		ZenveTia.addProvider();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", ZenveTia.getProviderName());
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** A certificate of dn signed by its own key, with the given extensions. */
	private static X509CertImpl selfIssued(KeyPair keys, String dn, int serial, Extension... exts) throws Exception
	{
		// One X500Name is used as both issuer and subject, and the certificate is signed with the
		// subject's own private key, so the JDK can verify it with the matching public key.
		X500Name name = new X500Name(dn);
		return new X509CertImpl(2, BigInteger.valueOf(serial), name, new Validity(30), name,
			new SubjectPublicKeyInfo(keys.getPublic().getEncoded()), "SHA256withRSA", keys.getPrivate(), new Extensions(new Vector(Arrays.asList(exts))));
	}

	private static X509Certificate byJdk(X509CertImpl c) throws Exception
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(new ByteArrayInputStream(c.getEncoded()));
	}

	@Test
	public void issuedCertificateIsValidDerThatTheJdkVerifies() throws Exception
	{
		KeyPair keys = newKeys();
		X509Certificate jdk = byJdk(selfIssued(keys, "cn=Issued CA,o=Ellanix,c=KR", 77,
			new BasicConstraints(true, true, 1), new KeyUsage(KeyUsage.KEY_CERT_SIGN)));
		jdk.verify(keys.getPublic());
		assertEquals(BigInteger.valueOf(77), jdk.getSerialNumber());
		// The JDK prints RFC1779 form with upper-case keys and ", " separators, although the name
		// was given in lower case without spaces.
		assertEquals("CN=Issued CA, O=Ellanix, C=KR", jdk.getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC1779));
		assertEquals(1, jdk.getBasicConstraints());
		assertTrue(jdk.getCriticalExtensionOIDs().contains("2.5.29.19"));
		// Index 5 of the JDK's key usage array is keyCertSign.
		assertTrue(jdk.getKeyUsage()[5]);
	}

	@Test
	public void caWithPathLengthZeroKeepsTheConstraint() throws Exception
	{
		X509CertImpl issued = selfIssued(newKeys(), "cn=Last CA,o=Ellanix,c=KR", 78, new BasicConstraints(true, true, 0));
		assertEquals(0, issued.getBasicConstraints());
		// The JDK returns -1 for a non-CA certificate, so 0 here proves the zero path length was
		// encoded and read back.
		assertEquals(0, byJdk(issued).getBasicConstraints());
	}

	@Test
	public void nameBuiltFromAStringKeepsItsOrderAndItsKoreanValue() throws Exception
	{
		X500Name name = new X500Name("cn=Issued CA,o=Ellanix,c=KR");
		assertEquals("cn=Issued CA,o=Ellanix,c=KR", name.getName());
		// Decoding the encoded name must give back an equal X500Name.
		assertEquals(new X500Name(name.encode()), name);
		X500Name korean = new X500Name("cn=홍길동,o=Ellanix,c=KR");
		assertEquals("CN=홍길동,O=Ellanix,C=KR", new X500Principal(korean.encode()).getName());
	}
}
