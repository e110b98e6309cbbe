/*
 * Runs ARIA through the provider in ECB mode with the 128-, 192- and 256-bit keys of a
 * known-answer vector, checking encryption and the way back. It also shows that a key from the
 * provider's generator, used without calling init, works in CBC mode with the "PKCS5" padding
 * name.
 */
package zenvetia.core.provider.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvetia.core.provider.ZenveTia;

/**
 * ARIA through the provider against RFC 5794 appendix A, and its key generator and factory.
 */
public class ARIATest
{
	static final String P = "ZenveTia_advance";
	static final HexFormat HEX = HexFormat.of();

	@BeforeClass
	public static void install()
	{
		ZenveTia.addProvider();
	}

	@Test
	public void encryptsAndDecryptsTheRfcVectors() throws Exception
	{
		// One expected ciphertext per key size, in the order the loop builds the keys.
		String[] expected = {"d718fbd6ab644c739da95f3be6451778", "26449c1805dbe7aa25a468ce263a9e79", "f92bd7c79fb72e2f2b8f80c1972d24fc"};
		byte[] plain = HEX.parseHex("00112233445566778899aabbccddeeff");
		for (int n = 0; n < 3; n++)
		{
			// Key lengths are 16, 24 and 32 bytes for n = 0, 1, 2, each filled with the bytes 0,
			// 1, 2, and so on.
			byte[] k = new byte[16 + 8 * n];
			for (int i = 0; i < k.length; i++)
				k[i] = (byte) i;
			SecretKey key = SecretKeyFactory.getInstance("ARIA", P).generateSecret(new SecretKeySpec(k, "ARIA"));
			Cipher c = Cipher.getInstance("ARIA/ECB/NoPadding", P);
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] enc = c.doFinal(plain);
			assertEquals(expected[n], HEX.formatHex(enc));
			c.init(Cipher.DECRYPT_MODE, key);
			assertArrayEquals(plain, c.doFinal(enc));
		}
	}

	@Test
	public void generatedKeyWorksInCbcWithoutInit() throws Exception
	{
		SecretKey key = javax.crypto.KeyGenerator.getInstance("ARIA", P).generateKey();
		// With no init call, the generator must default to a 16-byte key.
		assertEquals(16, key.getEncoded().length);
		Cipher c = Cipher.getInstance("ARIA/CBC/PKCS5", P);
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		c.init(Cipher.ENCRYPT_MODE, key, iv);
		// The 11-byte text is padded to one 16-byte block, and decryption must strip the padding
		// back off.
		byte[] enc = c.doFinal("ARIA in CBC".getBytes());
		c.init(Cipher.DECRYPT_MODE, key, iv);
		assertArrayEquals("ARIA in CBC".getBytes(), c.doFinal(enc));
	}
}
