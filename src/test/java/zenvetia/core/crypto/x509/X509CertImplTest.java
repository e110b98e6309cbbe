package zenvetia.core.crypto.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.Test;

import zenvetia.core.crypto.x509.ext.BasicConstraints;
import zenvetia.core.crypto.x509.ext.KeyUsage;
import zenvetia.core.provider.ZenveTia;

/**
 * A certificate issued with the tree's own classes, read back by the JDK.
 */
public class X509CertImplTest
{
	@Test
	public void issuedCertificateIsValidDerThatTheJdkVerifies() throws Exception
	{
		ZenveTia.addProvider();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", ZenveTia.getProviderName());
		g.initialize(1024);
		KeyPair keys = g.generateKeyPair();
		X500Name name = new X500Name("cn=Issued CA,o=Ellanix,c=KR");
		Vector exts = new Vector();
		exts.add(new BasicConstraints(true, true, 1));
		exts.add(new KeyUsage(KeyUsage.KEY_CERT_SIGN));
		X509CertImpl issued = new X509CertImpl(2, BigInteger.valueOf(77), name, new Validity(30), name,
			new SubjectPublicKeyInfo(keys.getPublic().getEncoded()), "SHA256withRSA", keys.getPrivate(), new Extensions(exts));

		X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
			.generateCertificate(new ByteArrayInputStream(issued.getEncoded()));
		jdk.verify(keys.getPublic());
		assertEquals(BigInteger.valueOf(77), jdk.getSerialNumber());
		assertEquals("CN=Issued CA, O=Ellanix, C=KR", jdk.getSubjectX500Principal().getName(javax.security.auth.x500.X500Principal.RFC1779));
		assertEquals(1, jdk.getBasicConstraints());
		assertTrue(jdk.getCriticalExtensionOIDs().contains("2.5.29.19"));
		assertTrue(jdk.getKeyUsage()[5]);
	}
}
