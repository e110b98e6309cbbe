/*
 * Exercises the provider's password-based ciphers. The PKCS#5 DES and PKCS#12 triple-DES schemes
 * must give the same ciphertext as SunJCE for one password, salt and count. Their ciphertext is
 * deterministic, so it can be compared byte for byte. The two SEED schemes have no JDK
 * counterpart, so they are checked by parameter encoding, round trip and a wrong password instead.
 * The provider is registered once before all tests.
 */
package zenvetia.core.provider.pbe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.security.AlgorithmParameters;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvetia.core.provider.ZenveTia;

/**
 * The provider's PBE ciphers and their parameters: the PKCS#5 and PKCS#12 schemes against the
 * JDK's, the KISA SEED schemes by round trip.
 */
public class PBECipherTest
{
	/**
	 * The provider name passed to every getInstance call below.
	 */
	static final String P = "ZenveTia_advance";
	static final byte[] SALT = {1, 2, 3, 4, 5, 6, 7, 8};
	static final byte[] DATA = "a private key to protect".getBytes();

	@BeforeClass
	public static void install()
	{
		ZenveTia.addProvider();
	}

	@Test
	public void pkcs5AndPkcs12SchemesMatchTheJdk() throws Exception
	{
		// Each pair is {this provider's name, SunJCE's name} for the same scheme.
		String[][] names = {{"PBEwithMD5andDES-CBC", "PBEWithMD5AndDES"}, {"PBEwithSHAandDESede-CBC", "PBEWithSHA1AndDESede"}};
		PBEParameterSpec spec = new PBEParameterSpec(SALT, 1024);
		for (String[] n : names)
		{
			Cipher j = Cipher.getInstance(n[1], "SunJCE");
			// SunJCE needs its own SecretKeyFactory to turn the char password into a key, while
			// the provider takes a PBEKey of the password's bytes. Both come from the ASCII
			// "password", so both sides derive from the same secret.
			j.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(n[1], "SunJCE").generateSecret(new PBEKeySpec("password".toCharArray())), spec);
			Cipher z = Cipher.getInstance(n[0], P);
			z.init(Cipher.ENCRYPT_MODE, new PBEKey("password".getBytes()), spec);
			assertArrayEquals(n[0], j.doFinal(DATA), z.doFinal(DATA));
		}
	}

	@Test
	public void seedSchemesRoundTripAndRefuseAWrongPassword() throws Exception
	{
		for (String name : new String[] {"PBEwithSHA1andSEED-CBC", "PBEwithSHA1andSEED-CBC2"})
		{
			AlgorithmParameters ap = AlgorithmParameters.getInstance(name, P);
			ap.init(new PBEParameterSpec(SALT, 2048));
			AlgorithmParameters decoded = AlgorithmParameters.getInstance(name, P);
			// The spec used below is the one read back from the encoded parameters. That way the
			// salt and count pass through the provider's encoding and decoding.
			decoded.init(ap.getEncoded());
			PBEParameterSpec spec = decoded.getParameterSpec(PBEParameterSpec.class);

			Cipher c = Cipher.getInstance(name, P);
			c.init(Cipher.ENCRYPT_MODE, new PBEKey("password".getBytes()), spec);
			byte[] enc = c.doFinal(DATA);
			c.init(Cipher.DECRYPT_MODE, new PBEKey("password".getBytes()), spec);
			assertArrayEquals(name, DATA, c.doFinal(enc));
			// A different password must not give the plaintext back.
			c.init(Cipher.DECRYPT_MODE, new PBEKey("passw0rd".getBytes()), spec);
			try
			{
				// Depending on the derived key, the wrong key either fails the padding check or
				// decrypts to other bytes, and either outcome passes.
				assertFalse(name, java.util.Arrays.equals(DATA, c.doFinal(enc)));
			}
			catch (BadPaddingException expected)
			{
			}
		}
		try
		{
			// A plain SecretKeySpec is not a PBE key, so init must refuse it with
			// InvalidKeyException.
			Cipher.getInstance("PBEwithSHA1andSEED-CBC", P).init(Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(new byte[16], "SEED"),
				new PBEParameterSpec(SALT, 1));
			fail("a non-PBE key was taken");
		}
		catch (java.security.InvalidKeyException expected)
		{
		}
	}
}
