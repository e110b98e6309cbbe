/*
 * Builds, with BouncyCastle, a self-signed CA certificate, a user certificate signed by that CA,
 * and a DER-encoded CRL from the CA that revokes the user certificate. Everything is made in the
 * constructor, and the keys, certificates and CRL bytes are exposed as final fields for tests to
 * parse.
 */
package zenvetia.core.crypto.x509;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * A test CA made with BouncyCastle 1.46: a CA certificate, a user certificate it signs and a CRL
 * revoking the user certificate.
 */
public class SampleCA
{
	/**
	 * A negative millisecond count, so the CA certificate's validity starts before the epoch.
	 */
	public static final Date CA_FROM = new Date(-617328000000L); // 1950-06-10 00:00:00 UTC
	public static final Date TO = new Date(2524607999000L); // 2049-12-31 23:59:59 UTC
	public static final Date FROM = new Date(1700000000000L);
	/**
	 * Shared by the user certificate and the CRL entry, so the CRL revokes exactly that
	 * certificate.
	 */
	public static final BigInteger USER_SERIAL = BigInteger.valueOf(4660);

	public final KeyPair caKeys, userKeys;
	public final X509Certificate ca, user;
	public final byte[] crl;

	/**
	 * The CA certificate must be made first, because the user certificate's issuer name and
	 * authority key identifier are read from it.
	 */
	public SampleCA() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		g.initialize(1024);
		caKeys = g.generateKeyPair();
		userKeys = g.generateKeyPair();

		X509V3CertificateGenerator c = new X509V3CertificateGenerator();
		// Issuer and subject are the same name and the certificate is signed with the CA's own
		// key, so it is self-signed.
		c.setSerialNumber(BigInteger.ONE);
		c.setIssuerDN(new X500Principal("CN=Test CA,O=Ellanix,C=KR"));
		c.setSubjectDN(new X500Principal("CN=Test CA,O=Ellanix,C=KR"));
		c.setNotBefore(CA_FROM);
		c.setNotAfter(TO);
		c.setPublicKey(caKeys.getPublic());
		c.setSignatureAlgorithm("SHA256withRSA");
		// Critical basic constraints marking a CA with path length 0, so it may sign only
		// end-entity certificates.
		c.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(0));
		c.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		// This subject key identifier is what the user certificate's authority key identifier
		// points back to.
		c.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(caKeys.getPublic()));
		c.addExtension(X509Extensions.InhibitAnyPolicy, false, new DERInteger(0));
		ca = c.generate(caKeys.getPrivate());

		c = new X509V3CertificateGenerator();
		c.setSerialNumber(USER_SERIAL);
		// The issuer is taken from the CA certificate's subject so the two names match byte for
		// byte.
		c.setIssuerDN(ca.getSubjectX500Principal());
		c.setSubjectDN(new X500Principal("CN=Hong Gildong,OU=Users,O=Ellanix,C=KR"));
		c.setNotBefore(FROM);
		c.setNotAfter(TO);
		c.setPublicKey(userKeys.getPublic());
		c.setSignatureAlgorithm("SHA256withRSA");
		c.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		c.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(ca));
		user = c.generate(caKeys.getPrivate());

		X509V2CRLGenerator r = new X509V2CRLGenerator();
		r.setIssuerDN(ca.getSubjectX500Principal());
		r.setThisUpdate(FROM);
		r.setNextUpdate(TO);
		r.setSignatureAlgorithm("SHA256withRSA");
		// One entry, for the user certificate's serial, revoked from FROM with reason
		// keyCompromise; the CRL carries CRL number 10.
		r.addCRLEntry(USER_SERIAL, FROM, CRLReason.keyCompromise);
		r.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.TEN));
		crl = r.generate(caKeys.getPrivate()).getEncoded();
	}
}
