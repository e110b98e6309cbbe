/*
 * Hashes a message incrementally. engineUpdate collects bytes in a 64-byte buffer and passes each
 * full block to doDecodeBlock, which folds it into the five chaining words in mdBuffer.
 * engineDigest sends the padding and the bit length through the same engineUpdate path, reads the
 * result from mdBuffer and then resets, so the instance is ready for the next message. clone
 * copies all of this state into a fresh instance, so the two continue independently.
 */
package zenvetia.core.provider.md;

import java.security.MessageDigestSpi;

/**
 * Streaming HAS-160 digest (TTAS.KO-12.0011/R2): 64-byte blocks of little-endian words, padded
 * as MD5 is, 80 steps over five chaining words and a 20-byte result.
 */
final public class HAS160 extends MessageDigestSpi implements Cloneable {

	private static int blockSize = 64;
	private byte[] inputBuffer = new byte[blockSize];
	private int inputBufferOffset = 0;
	private long plainTextLength = 0;
	private int[] mdBuffer = new int[5];

	/** Word order of the 20 steps of each round (16..19 are the round's extra words). */
	private static final int[][] ORDER = {
		{18, 0, 1, 2, 3, 19, 4, 5, 6, 7, 16, 8, 9, 10, 11, 17, 12, 13, 14, 15},
		{18, 3, 6, 9, 12, 19, 15, 2, 5, 8, 16, 11, 14, 1, 4, 17, 7, 10, 13, 0},
		{18, 12, 5, 14, 7, 19, 0, 9, 2, 11, 16, 4, 13, 6, 15, 17, 8, 1, 10, 3},
		{18, 7, 2, 13, 8, 19, 3, 14, 9, 4, 16, 15, 10, 5, 0, 17, 11, 6, 1, 12}};
	/** The four words XORed into each extra word 16..19, per round. */
	private static final int[][] EXTRA = {
		{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
		{3, 6, 9, 12, 15, 2, 5, 8, 11, 14, 1, 4, 7, 10, 13, 0},
		{12, 5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3},
		{7, 2, 13, 8, 3, 14, 9, 4, 15, 10, 5, 0, 11, 6, 1, 12}};
	private static final int[] S1 = {5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13};
	private static final int[] S2 = {10, 17, 25, 30};
	private static final int[] K = {0, 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc};

	public HAS160() {
		doReset();
	}

	protected final byte[] engineDigest() {
		// The bit length is taken before padding, because the engineUpdate calls below also add
		// the pad and length bytes to plainTextLength.
		long mlen = plainTextLength << 3;
		// The pad leaves exactly 8 bytes before a block ends. At offset 10 the pad is 46 bytes,
		// 0x80 and then zeros, and the length completes the block. At offset 60 the pad is 60
		// bytes: 60 + 60 = 120 = 64 + 56, so the length ends a second block.
		byte[] pad = new byte[(inputBufferOffset < 56 ? 56 : 120) - inputBufferOffset];
		pad[0] = (byte) 0x80;
		engineUpdate(pad, 0, pad.length);
		byte[] len = new byte[8];
		for (int i = 0; i < 8; i++)
			len[i] = (byte) (mlen >>> (8 * i));
		engineUpdate(len, 0, 8);

		byte[] result = new byte[20];
		// Each chaining word is written low byte first: byte i is byte i & 3 of word i >> 2.
		for (int i = 0; i < 20; i++)
			result[i] = (byte) (mdBuffer[i >> 2] >>> (8 * (i & 3)));
		doReset();
		return result;
	}

	protected final int engineGetDigestLength() {
		return 20;
	}

	protected final void engineReset() {
		doReset();
	}

	private final void doReset() {
		inputBufferOffset = 0;
		plainTextLength = 0;
		mdBuffer[0] = 0x67452301;
		mdBuffer[1] = 0xefcdab89;
		mdBuffer[2] = 0x98badcfe;
		mdBuffer[3] = 0x10325476;
		mdBuffer[4] = 0xc3d2e1f0;
	}

	protected final void engineUpdate(byte b) {
		engineUpdate(new byte[]{b}, 0, 1);
	}

	protected final void engineUpdate(byte[] input, int offset, int len) {
		plainTextLength += len;
		while (len > 0) {
			// n is bounded by both the input left and the room in the buffer, so a long input is
			// consumed one block-sized piece at a time.
			int n = Math.min(len, blockSize - inputBufferOffset);
			System.arraycopy(input, offset, inputBuffer, inputBufferOffset, n);
			inputBufferOffset += n;
			offset += n;
			len -= n;
			if (inputBufferOffset == blockSize) {
				doDecodeBlock(mdBuffer, inputBuffer);
				inputBufferOffset = 0;
			}
		}
	}

	public final Object clone() throws CloneNotSupportedException {
		HAS160 result = new HAS160();
		result.inputBufferOffset = inputBufferOffset;
		result.plainTextLength = plainTextLength;
		System.arraycopy(mdBuffer, 0, result.mdBuffer, 0, 5);
		System.arraycopy(inputBuffer, 0, result.inputBuffer, 0, blockSize);
		return result;
	}

	private static int f(int round, int x, int y, int z) {
		switch (round) {
		case 0: return (x & y) | (~x & z);
		case 2: return y ^ (x | ~z);
		default: return x ^ y ^ z;
		}
	}

	private static void doDecodeBlock(int[] mdBuffer, byte[] block) {
		int[] x = new int[20];
		for (int i = 0; i < 16; i++)
			x[i] = (block[4 * i] & 0xff) | (block[4 * i + 1] & 0xff) << 8
				| (block[4 * i + 2] & 0xff) << 16 | (block[4 * i + 3] & 0xff) << 24;
		int a = mdBuffer[0], b = mdBuffer[1], c = mdBuffer[2], d = mdBuffer[3], e = mdBuffer[4];
		for (int r = 0; r < 4; r++) {
			// Each round first recomputes words 16..19, each as the XOR of the four words that the
			// round's EXTRA row lists, before ORDER refers to them.
			for (int i = 0; i < 4; i++)
				x[16 + i] = x[EXTRA[r][4 * i]] ^ x[EXTRA[r][4 * i + 1]] ^ x[EXTRA[r][4 * i + 2]] ^ x[EXTRA[r][4 * i + 3]];
			for (int j = 0; j < 20; j++) {
				// Each step adds four things to a rotated by S1[j]: the round function of b, c and
				// d, then e, the word ORDER[r][j] and K[r]. The registers then shift down, and
				// only c is rotated, by S2[r].
				int t = Integer.rotateLeft(a, S1[j]) + f(r, b, c, d) + e + x[ORDER[r][j]] + K[r];
				e = d;
				d = c;
				c = Integer.rotateLeft(b, S2[r]);
				b = a;
				a = t;
			}
		}
		mdBuffer[0] += a;
		mdBuffer[1] += b;
		mdBuffer[2] += c;
		mdBuffer[3] += d;
		mdBuffer[4] += e;
	}
}
