/*
 * Tests the "KICA" provider's certificate factory, collection stores and PKIX path builder while a
 * separate provider also holds the name "BC". setUp registers both providers and makes a CA, a
 * user certificate it signs, and a certificate that names the same CA but is signed by another
 * key. Each test passes one certificate to build, which searches a store holding only that
 * certificate and the CA, with the CA as the sole trust anchor. The first test expects a
 * one-certificate path, and the second expects the builder to fail.
 */
package com.ellazo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.ExtendedPKIXBuilderParameters;
import org.bouncycastle.x509.ExtendedPKIXParameters;
import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.X509Store;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

public class KICAProviderTest {

	private static KeyPair caKeys, otherCaKeys, userKeys;
	private static X509Certificate ca, user, strayUser;

	@BeforeClass
	public static void setUp() throws Exception {
		// a platform provider already holding the name "BC", as on Android
		Security.addProvider(new Provider("BC", 1.0, "platform BC") {});
		Security.addProvider(new KICAProvider());

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		caKeys = kpg.generateKeyPair();
		otherCaKeys = kpg.generateKeyPair();
		userKeys = kpg.generateKeyPair();
		// Subject and issuer names match and the CA's own keys sign it, so the CA is self-signed
		// and its basic constraints mark it as a CA.
		ca = certificate("CN=Test CA,O=KICA,C=KR", caKeys, "CN=Test CA,O=KICA,C=KR", caKeys, true);
		user = certificate("CN=Hong Gildong,O=KICA,C=KR", userKeys, "CN=Test CA,O=KICA,C=KR", caKeys, false);
		// The issuer name matches the CA, so the builder can find a candidate issuer, but
		// otherCaKeys signs it, so verification against the CA's key fails.
		strayUser = certificate("CN=Stray,O=KICA,C=KR", userKeys, "CN=Test CA,O=KICA,C=KR", otherCaKeys, false);
	}

	/** a certificate read back through the "KICA" certificate factory, as NPKICertValidator reads trust anchors */
	private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys,
			boolean isCA) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// Taken from the nanosecond clock, so the three certificates made in one run get different
		// serial numbers.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setSubjectDN(new X500Principal(subject));
		// Starts one minute in the past and ends one hour ahead, so the certificate is already
		// valid when a test builds a path moments later.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		gen.setPublicKey(subjectKeys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isCA));
		// generate looks up signing services under the provider name "BC", so it works only if
		// that name resolves to a provider that can do SHA-256 with RSA.
		byte[] der = gen.generate(issuerKeys.getPrivate(), "BC").getEncoded();
		// The encoded bytes go back through the KICA factory, so every certificate a test uses is
		// an object made by that provider.
		return (X509Certificate)CertificateFactory.getInstance("X.509", KICAProvider.PROVIDER_NAME)
				.generateCertificate(new ByteArrayInputStream(der));
	}

	/** builds a path as NPKICertValidator.validate does */
	private static PKIXCertPathBuilderResult build(X509Certificate target) throws Exception {
		X509CertSelector selector = new X509CertSelector();
		// The target is chosen only by subject name; the stores and the trust anchor then decide
		// whether a path exists.
		selector.setSubject(target.getSubjectX500Principal().getEncoded());
		ExtendedPKIXParameters params = ExtendedPKIXBuilderParameters.getInstance(
				new PKIXBuilderParameters(Collections.singleton(new TrustAnchor(ca, null)), selector));
		// Without extra locations and revocation checks, the path depends only on the stores added
		// below.
		params.setAdditionalLocationsEnabled(false);
		params.setRevocationEnabled(false);
		params.addStore(X509Store.getInstance("CERTIFICATE/COLLECTION",
				new X509CollectionStoreParameters(Arrays.asList(new X509Certificate[] { target, ca })), KICAProvider.PROVIDER_NAME));
		// The CRL store is empty, so no revocation data takes part in the build.
		params.addStore(X509Store.getInstance("CRL/COLLECTION",
				new X509CollectionStoreParameters(Collections.EMPTY_LIST), KICAProvider.PROVIDER_NAME));
		return (PKIXCertPathBuilderResult)CertPathBuilder.getInstance("PKIX", "KICA").build(params);
	}

	@Test
	public void buildsPathFromCertificateToItsCaWithBouncyCastleAsBC() throws Exception {
		assertTrue(Security.getProvider("BC") instanceof BouncyCastleProvider);
		PKIXCertPathBuilderResult result = build(user);
		// The trust anchor is not part of the path, so a good build yields a path of the user
		// certificate alone.
		assertEquals(Collections.singletonList(user), result.getCertPath().getCertificates());
		assertEquals(ca, result.getTrustAnchor().getTrustedCert());
	}

	@Test
	public void certificateSignedByAnotherKeyHasNoPath() throws Exception {
		try {
			build(strayUser);
			fail("path built for a certificate the CA did not sign");
		} catch (CertPathBuilderException expected) {
		}
	}
}
