/*
 * Encrypts an RSA private key, carrying a random-bytes attribute, with each of four password-based
 * schemes and reads it back with PKCS8EncryptedPrivateKey. For each scheme it checks the reported
 * OID, the recovered modulus and private exponent, the random bytes, and the error message a wrong
 * password gives.
 */
package zenvetia.core.crypto.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

import zenvetia.core.provider.ZenveTia;
import zenvetia.core.provider.pbe.PBEKey;

/**
 * NPKI-style encrypted private keys (PKCS#8 with the randomNum attribute) read with each PBE
 * scheme the class knows.
 */
public class PKCS8EncryptedPrivateKeyTest
{
	@Test
	public void keyDecryptsWithTheRightPasswordOnlyForEachScheme() throws Exception
	{
		ZenveTia.addProvider();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		g.initialize(1024);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		// Re-parses the JDK's PKCS#8 encoding with BouncyCastle so the key can be rebuilt with an
		// attribute set.
		org.bouncycastle.asn1.pkcs.PrivateKeyInfo plain =
			org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded()));
		byte[] random = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
		// Adds the attribute holding the random bytes as a bit string; getRandom must return
		// exactly these 20 bytes after decryption.
		byte[] withRandom = new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(plain.getAlgorithmId(), plain.getPrivateKey(),
			new DERSet(new Attribute(new DERObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(random)))))
			.getEncoded();
		byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
		// The same salt and 2048 iterations go into the cipher here and into the PKCS12PBEParams
		// below, so the reader derives the same key from the password.
		PBEParameterSpec spec = new PBEParameterSpec(salt, 2048);

		// OID, cipher, provider (the JDK where it has the scheme)
		String[][] schemes = {
			{"1.2.410.200004.1.15", "PBEwithSHA1andSEED-CBC2", ZenveTia.getProviderName()},
			{"1.2.410.200004.1.4", "PBEwithSHA1andSEED-CBC", ZenveTia.getProviderName()},
			{"1.2.840.113549.1.5.3", "PBEWithMD5AndDES", "SunJCE"},
			{"1.2.840.113549.1.12.1.3", "PBEWithSHA1AndDESede", "SunJCE"}};
		for (String[] s : schemes)
		{
			Cipher c = Cipher.getInstance(s[1], s[2]);
			// The JDK's PBE ciphers need a key built by its own SecretKeyFactory from a
			// PBEKeySpec, while the provider's ciphers take a PBEKey of the password bytes.
			if (s[2].equals("SunJCE"))
				c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(s[1], "SunJCE").generateSecret(new PBEKeySpec("password".toCharArray())), spec);
			else
				c.init(Cipher.ENCRYPT_MODE, new PBEKey("password".getBytes()), spec);
			byte[] epki = new org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(
				new AlgorithmIdentifier(new DERObjectIdentifier(s[0]), new PKCS12PBEParams(salt, 2048)), c.doFinal(withRandom)).getEncoded();

			PKCS8EncryptedPrivateKey read = new PKCS8EncryptedPrivateKey(epki);
			assertEquals(s[0], read.getKeyEncAlgorithm());
			read.decrypt("password");
			RSAPrivateCrtKey got = (RSAPrivateCrtKey) read.getPrivateKey();
			// The scheme's cipher name is the assertion message, so a failure tells which scheme
			// broke.
			assertEquals(s[1], key.getModulus(), got.getModulus());
			assertEquals(s[1], key.getPrivateExponent(), got.getPrivateExponent());
			assertArrayEquals(s[1], random, read.getRandom());

			// A new instance is used so nothing is left over from the successful decrypt. fail
			// throws an AssertionError, which catch (Exception) does not catch, so a wrong
			// password that is accepted still fails the test.
			try
			{
				new PKCS8EncryptedPrivateKey(epki).decrypt("passwort");
				fail(s[1] + ": a wrong password was taken");
			}
			catch (Exception expected)
			{
				assertEquals("private key decoding failed. please check password.", expected.getMessage());
			}
		}
	}
}
