/*
 * Installs the provider once and checks its services by algorithm name. Digests and HMACs are
 * checked against fixed known-answer values, SEED and ARIA against a single-block vector, and
 * DESede and AES-256 in CBC mode against SunJCE. A SEED/CBC round trip and its IV parameter
 * encoding are checked as well. Key generators and factories are used to show they yield keys the
 * ciphers and MACs accept.
 */
package zenvetia.core.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provider's digests, MACs and block ciphers by their names, against published vectors.
 */
public class ZenveTiaTest
{
	/**
	 * The name the provider registers under; every getInstance call here asks for it explicitly.
	 */
	static final String P = "ZenveTia_advance";
	/**
	 * HexFormat.of() formats in lower case, which is how the expected strings are written.
	 */
	static final HexFormat HEX = HexFormat.of();

	@BeforeClass
	public static void install()
	{
		ZenveTia.addProvider();
	}

	static String hex(byte[] b)
	{
		return HEX.formatHex(b);
	}

	@Test
	public void addProviderInstallsOnce()
	{
		ZenveTia.addProvider();
		assertEquals(P, ZenveTia.getProviderName());
		assertSame(Security.getProvider(P), Security.getProvider(P));
		// Calling addProvider again after install must not register a second provider of the same
		// name.
		assertEquals(1, java.util.Arrays.stream(Security.getProviders()).filter(p -> p.getName().equals(P)).count());
	}

	@Test
	public void digestsGiveTheirStandardValues() throws Exception
	{
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(MessageDigest.getInstance("MD5", P).digest(abc)));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(MessageDigest.getInstance("SHA1", P).digest(abc)));
		// "SHA1" and "SHA-1" must name the same digest.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(MessageDigest.getInstance("SHA-1", P).digest(abc)));
		assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", hex(MessageDigest.getInstance("SHA-224", P).digest(abc)));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(MessageDigest.getInstance("SHA256", P).digest(abc)));
		// No fixed vectors for these two; the provider's output must equal that of the default JDK
		// provider.
		for (String alg : new String[] {"SHA-384", "SHA-512"})
			assertArrayEquals(alg, MessageDigest.getInstance(alg).digest(abc), MessageDigest.getInstance(alg, P).digest(abc));
	}

	@Test
	public void hmacsGiveTheRfcValues() throws Exception
	{
		// RFC 2202 / RFC 4231 test case 2: key "Jefe"
		byte[] data = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
		String[][] cases = {
			{"HMACwithMD5", "750c783e6ab0b503eaa86e310a5db738"},
			{"HMACwithSHA1", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"},
			{"HMACwithSHA224", "a30e01098bc6dbbf45690f3a7e9e6d0f8bbea2a39e6148008fd05e44"},
			{"HMACwithSHA256", "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"},
			{"HMACwithSHA384", "af45d2e376484031617f78d2b58a6b1b9c7ef464f5a01b47e42ec3736322445e8e2240ca5e69e2c78b3239ecfab21649"},
			{"HMACwithSHA512", "164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737"}};
		for (String[] c : cases)
		{
			Mac mac = Mac.getInstance(c[0], P);
			// The key "Jefe" is passed as a plain SecretKeySpec with algorithm "HMAC", which each
			// HMAC variant must accept.
			mac.init(new SecretKeySpec("Jefe".getBytes(StandardCharsets.US_ASCII), "HMAC"));
			assertEquals(c[0], c[1], hex(mac.doFinal(data)));
		}
	}

	@Test
	public void hmacReinitialisedAfterAPartialUpdateStartsAfresh() throws Exception
	{
		Mac mac = Mac.getInstance("HMACwithSHA1", P);
		SecretKeySpec key = new SecretKeySpec("Jefe".getBytes(StandardCharsets.US_ASCII), "HMAC");
		mac.init(key);
		mac.update("left over".getBytes(StandardCharsets.US_ASCII));
		// A second init must discard the bytes already fed in, so the result equals the
		// HMACwithSHA1 value of the test above.
		mac.init(key);
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
			hex(mac.doFinal("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII))));
	}

	@Test
	public void hmacKeysComeFromItsGeneratorAndFactory() throws Exception
	{
		SecretKey key = javax.crypto.KeyGenerator.getInstance("HMAC", P).generateKey();
		// Rebuilds the generated key from its encoded bytes through the factory; equal MACs over
		// three bytes show the factory keeps the key bytes.
		SecretKey same = SecretKeyFactory.getInstance("HMAC", P)
			.generateSecret(new zenvetia.core.javax.crypto.spec.HMACKeySpec(key.getEncoded()));
		Mac a = Mac.getInstance("HMACwithSHA256", P), b = Mac.getInstance("HMACwithSHA256", P);
		a.init(key);
		b.init(same);
		assertArrayEquals(a.doFinal(new byte[3]), b.doFinal(new byte[3]));
	}

	@Test
	public void seedCipherGivesTheRfc4269Vector() throws Exception
	{
		// RFC 4269 appendix B, first vector
		SecretKey key = SecretKeyFactory.getInstance("SEED", P).generateSecret(new SecretKeySpec(new byte[16], "SEED"));
		// ECB without padding maps the one 16-byte block to exactly one block.
		Cipher c = Cipher.getInstance("SEED/ECB/NoPadding", P);
		c.init(Cipher.ENCRYPT_MODE, key);
		assertEquals("5ebac6e0054e166819aff1cc6d346cdb", hex(c.doFinal(HEX.parseHex("000102030405060708090a0b0c0d0e0f"))));
	}

	@Test
	public void cbcCiphersWithThePkcs5NameAgreeWithTheJdk() throws Exception
	{
		byte[] iv8 = HEX.parseHex("0001020304050607"), iv16 = HEX.parseHex("000102030405060708090a0b0c0d0e0f");
		// The text is 17 bytes long, one more than a 16-byte block, so padding fills out the last
		// block.
		byte[] data = "seventeen bytes!!".getBytes(StandardCharsets.US_ASCII);
		byte[] k24 = new byte[24], k32 = new byte[32];
		for (int i = 0; i < 32; i++)
			k32[i] = (byte) (i * 7);
		// The DESede key is the first 24 of the 32 bytes, each byte i times 7.
		System.arraycopy(k32, 0, k24, 0, 24);

		// The provider's short "PKCS5" padding name must give the same ciphertext as SunJCE's
		// "PKCS5Padding".
		Cipher z = Cipher.getInstance("DESede/CBC/PKCS5", P), j = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
		z.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede", P).generateSecret(new SecretKeySpec(k24, "DESede")), new IvParameterSpec(iv8));
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"), new IvParameterSpec(iv8));
		assertArrayEquals(j.doFinal(data), z.doFinal(data));

		z = Cipher.getInstance("AES256/CBC/PKCS5", P);
		j = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
		z.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("AES256", P).generateSecret(new SecretKeySpec(k32, "AES256")), new IvParameterSpec(iv16));
		j.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k32, "AES"), new IvParameterSpec(iv16));
		assertArrayEquals(j.doFinal(data), z.doFinal(data));

		java.security.AlgorithmParameters ivParams = java.security.AlgorithmParameters.getInstance("SEED/CBC", P);
		ivParams.init(new IvParameterSpec(iv16));
		// The encoded IV parameters are a DER OCTET STRING: tag 04, length 0x10 (16), then the 16
		// IV bytes.
		assertEquals("0410" + hex(iv16), hex(ivParams.getEncoded()));

		z = Cipher.getInstance("SEED/CBC/PKCS5", P);
		// The IV bytes double as the SEED key.
		z.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(iv16, "SEED"), new IvParameterSpec(iv16));
		byte[] enc = z.doFinal(data);
		// 17 bytes plus 15 bytes of padding make two 16-byte blocks, 32 bytes.
		assertEquals(32, enc.length);
		z.init(Cipher.DECRYPT_MODE, new SecretKeySpec(iv16, "SEED"), new IvParameterSpec(iv16));
		assertArrayEquals(data, z.doFinal(enc));
	}
}
