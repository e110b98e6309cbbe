/*
 * Generates one 1024-bit RSA key pair with the provider and checks the provider's RSA pieces
 * against the JDK's SunRsaSign and SunJCE. Keys re-read by its KeyFactory must encode like the
 * JDK's. Deterministic PKCS#1 v1.5 signatures must match byte for byte. PSS signatures must verify
 * across both, and each side must decrypt what the other encrypts. All tests share the static
 * pair.
 */
package zenvetia.core.provider.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvetia.core.provider.ZenveTia;

/**
 * RSA keys, signatures and ciphers of the provider, checked against the JDK's own RSA.
 */
public class RSAProviderTest
{
	static final String P = "ZenveTia_advance";
	/**
	 * Made once in generate() and used read-only by every test.
	 */
	static KeyPair pair;
	static byte[] data = "signed and encrypted data".getBytes();

	@BeforeClass
	public static void generate() throws Exception
	{
		ZenveTia.addProvider();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
		g.initialize(1024);
		pair = g.generateKeyPair();
	}

	@Test
	public void keyPairGeneratorAndKeyFactoryGiveTheProvidersKeys() throws Exception
	{
		assertTrue(pair.getPublic() instanceof RSAPublicKey);
		assertTrue(pair.getPrivate() instanceof RSAPrivateCrtKey);
		// Both factories decode the same encoded keys, so equal re-encodings show the provider's
		// key classes keep every field.
		KeyFactory jdk = KeyFactory.getInstance("RSA", "SunRsaSign"), kf = KeyFactory.getInstance("RSA", P);
		PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
		PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
		assertTrue(pub instanceof RSAPublicKey && priv instanceof RSAPrivateCrtKey);
		assertArrayEquals(jdk.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded())).getEncoded(), pub.getEncoded());
		assertArrayEquals(jdk.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded())).getEncoded(), priv.getEncoded());
	}

	@Test
	public void pkcs1SignaturesMatchTheJdkAndRejectChangedData() throws Exception
	{
		// Each row is {this provider's name, SunRsaSign's name}. By this table, SHA2withRSA and
		// RSASSA_PKCS1_V1_5withSHA2 both sign with SHA-256.
		String[][] names = {{"SHA1withRSA", "SHA1withRSA"}, {"SHA256withRSA", "SHA256withRSA"}, {"SHA2withRSA", "SHA256withRSA"},
			{"MD5withRSA", "MD5withRSA"}, {"RSASSA_PKCS1_V1_5withSHA1", "SHA1withRSA"}, {"RSASSA_PKCS1_V1_5withSHA2", "SHA256withRSA"}};
		for (String[] n : names)
		{
			Signature z = Signature.getInstance(n[0], P), j = Signature.getInstance(n[1], "SunRsaSign");
			z.initSign(pair.getPrivate());
			z.update(data);
			byte[] sig = z.sign();
			j.initSign(pair.getPrivate());
			j.update(data);
			// PKCS#1 v1.5 signing has no random input, so the same key and data must give
			// identical bytes.
			assertArrayEquals(n[0], j.sign(), sig);
			z.initVerify(pair.getPublic());
			z.update(data);
			assertTrue(n[0], z.verify(sig));
			// verify() reset the object, so this checks the signature against the single byte {1}
			// alone, which must fail.
			z.update(new byte[] {1});
			assertFalse(n[0], z.verify(sig));
		}
		// raw RSA pads the data itself as a block of type 1, as the JDK's cipher does with a private key
		Signature raw = Signature.getInstance("RawRSA", P);
		raw.initSign(pair.getPrivate());
		raw.update(data);
		Cipher jdkRaw = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		jdkRaw.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
		// Private-key type-1 padding has no random bytes, so both outputs must match exactly.
		assertArrayEquals("RawRSA", jdkRaw.doFinal(data), raw.sign());

		// HAS160withRSA has no JDK counterpart, so it is only checked by a sign-then-verify round
		// trip.
		Signature has160 = Signature.getInstance("HAS160withRSA", P);
		has160.initSign(pair.getPrivate());
		has160.update(data);
		byte[] sig = has160.sign();
		has160.initVerify(pair.getPublic());
		has160.update(data);
		assertTrue(has160.verify(sig));
	}

	@Test
	public void pssSignaturesVerifyWithTheJdkBothWays() throws Exception
	{
		// Each row gives the provider name, the digest used for both hashing and MGF1, and a salt
		// length in bytes equal to that digest's length. With trailer field 1, this is the setting
		// the JDK signer must copy.
		String[][] names = {{"SHA2withRSASSAv2_1-PSS", "SHA-256", "32"}, {"SHA1withRSASSAv2_1-PSS", "SHA-1", "20"}};
		for (String[] n : names)
		{
			Signature j = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
			j.setParameter(new PSSParameterSpec(n[1], "MGF1", new MGF1ParameterSpec(n[1]), Integer.parseInt(n[2]), 1));
			Signature z = Signature.getInstance(n[0], P);
			z.initSign(pair.getPrivate());
			z.update(data);
			byte[] sig = z.sign();
			j.initVerify(pair.getPublic());
			j.update(data);
			// PSS salts are random, so signatures cannot be compared, only verified by the other
			// side.
			assertTrue(n[0], j.verify(sig));

			j.initSign(pair.getPrivate());
			j.update(data);
			sig = j.sign();
			z.initVerify(pair.getPublic());
			z.update(data);
			assertTrue(n[0], z.verify(sig));
			// The last verify() reset z to the same public key. With one bit of byte 5 flipped,
			// the signature over the same data must fail.
			sig[5] ^= 1;
			z.update(data);
			assertFalse(n[0], z.verify(sig));
		}
	}

	@Test
	public void rsaCiphersDecryptWhatTheJdkEncrypts() throws Exception
	{
		// The OAEP row pairs with the JDK's OAEP using SHA-1 and MGF1-SHA-1.
		String[][] names = {{"RSA", "RSA/ECB/PKCS1Padding"}, {"RSA-OAEPv2_1", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"}};
		for (String[] n : names)
		{
			Cipher j = Cipher.getInstance(n[1], "SunJCE"), z = Cipher.getInstance(n[0], P);
			j.init(Cipher.ENCRYPT_MODE, pair.getPublic());
			z.init(Cipher.DECRYPT_MODE, pair.getPrivate());
			// Both paddings are randomised, so only the decryptions are compared, never the
			// ciphertexts.
			assertArrayEquals(n[0], data, z.doFinal(j.doFinal(data)));
			z.init(Cipher.ENCRYPT_MODE, pair.getPublic());
			j.init(Cipher.DECRYPT_MODE, pair.getPrivate());
			assertArrayEquals(n[0], data, j.doFinal(z.doFinal(data)));
		}
	}
}
