/*
 * Checks the provider's HAS-160 digest against known hex outputs, first for short ASCII strings
 * and then for a million 'a' bytes fed in chunks.
 */
package zenvetia.core.provider.md;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;

import zenvetia.core.provider.ZenveTia;

/**
 * HAS-160 through the provider against the test vectors of TTAS.KO-12.0011/R2.
 */
public class HAS160Test
{
	@Test
	public void digestsGiveTheSpecificationVectors() throws Exception
	{
		ZenveTia.addProvider();
		MessageDigest md = MessageDigest.getInstance("HAS160", ZenveTia.getProviderName());
		String[][] vectors = {
			{"", "307964ef34151d37c8047adec7ab50f4ff89762d"},
			{"a", "4872bcbc4cd0f0a9dc7c2f7045e5b43b6c830db8"},
			{"abc", "975e810488cf2a3d49838478124afce4b1c78804"},
			{"message digest", "2338dbc8638d31225f73086246ba529f96710bc6"},
			{"abcdefghijklmnopqrstuvwxyz", "596185c9ab6703d0d0dbb98702bc0f5729cd1d3c"}};
		// digest() resets the MessageDigest after each call, so one instance serves every vector,
		// and the input string is the failure message.
		for (String[] v : vectors)
			assertEquals(v[0], v[1], HexFormat.of().formatHex(md.digest(v[0].getBytes(StandardCharsets.US_ASCII))));

		byte[] thousand = new byte[1000];
		java.util.Arrays.fill(thousand, (byte) 'a');
		// 1000 updates of 1000 bytes feed 1,000,000 'a' bytes before the single final digest().
		for (int i = 0; i < 1000; i++)
			md.update(thousand, 0, 1000);
		assertEquals("d6ad6f0608b878da9b87999c2525cc84f4c9f18d", HexFormat.of().formatHex(md.digest()));
	}
}
