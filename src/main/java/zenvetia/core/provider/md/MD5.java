/*
 * Computes an MD5 digest as a Java security provider engine, buffering input into 64-byte blocks
 * and folding each full block into four 32-bit state words. engineUpdate fills inputBuffer and
 * calls doDecodeBlock whenever it completes a block, while counting the total bytes seen.
 * engineDigest pads the tail, appends the bit length, runs the last one or two blocks, serializes
 * the state little-endian and then resets, so the instance can be reused straight away. The
 * buffer, offset, length and state are shared between these calls, so one instance must not be fed
 * from several threads at once.
 */
package zenvetia.core.provider.md;

import java.security.MessageDigestSpi;

final public class MD5 extends MessageDigestSpi implements Cloneable {
	
	/**
	 * Block size in bytes; every array sized from it assumes 64, and bytesToInts turns a block
	 * into 16 words.
	 */
	private static int blockSize = 64;
	private byte[] inputBuffer = new byte[blockSize];
    /**
     * Number of buffered bytes not yet processed; it stays between 0 and 63 and equals
     * plainTextLength modulo 64.
     */
    private int inputBufferOffset = 0;
    /**
     * Total bytes fed since the last reset, which is later shifted into the bit length written by
     * the padding.
     */
    private long plainTextLength = 0;
    /**
     * Running state words A, B, C and D, which hold the standard MD5 starting values again after
     * every reset.
     */
    private int[] mdBuffer = new int[4];

	public MD5() {
		mdBuffer[0] = 0x67452301;
  		mdBuffer[1] = 0xefcdab89;
  		mdBuffer[2] = 0x98badcfe;
  		mdBuffer[3] = 0x10325476;
	}

	/**
	 * The padding is one 0x80 byte followed by zeros, sized so that the buffered data ends at byte
	 * 56 of a block, leaving room for the 8-byte length.
	 */
	protected final byte[] engineDigest() {
		int mod = (int) plainTextLength & 0x3f;
        int padding = (56 - mod);
	    
	    // When mod is 56 or more, the length no longer fits in this block, so padding runs into a
	    // second block. For example, mod 60 gives -4 + 64 = 60.
	    if (padding <= 0)
	   		padding += 64;

	    int i = 1;
	    
	    inputBuffer[inputBufferOffset] = (byte) 0x80;
	    // This branch is taken exactly when mod is at least 56. It zero-fills to the end of the
	    // block, processes it, and makes the offset negative so that the loop below, which
	    // continues from the same i, writes from index 0 of the reused buffer.
	    if ((inputBufferOffset + padding) > blockSize) {
	        for (i = 1; i < blockSize - inputBufferOffset; i++)
	            inputBuffer[inputBufferOffset + i] = (byte) 0x00;

	        doDecodeBlock(mdBuffer, bytesToInts(inputBuffer, 0, blockSize));
	        
	        inputBufferOffset = -(blockSize - inputBufferOffset);
	    }

	    // In the mod 60 trace, i starts at 4 and the offset is -4, so indices 0 to 55 are zeroed.
	    // Afterwards the offset becomes 56, where the length goes.
	    for (i = i; i < padding; i++)
	        inputBuffer[inputBufferOffset + i] = (byte) 0x00;

	    inputBufferOffset += padding;
	    // The message length in bits is written little-endian into the last 8 bytes, so it wraps
	    // modulo 2^64 bits.
	    long mlen = plainTextLength << 3;
	    
	    for (i = 0; i < 8; i++)
	        inputBuffer[inputBufferOffset + i] = (byte)((mlen >>> (8 * i)) & 0x0ff);

	    doDecodeBlock(mdBuffer,bytesToInts(inputBuffer,0,blockSize));

	    byte[] result = intsToBytes(mdBuffer);
	    // The result is copied out before the reset, because doReset overwrites mdBuffer.
	    doReset();
	    return result;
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
	}

	protected final void engineUpdate(byte b) {
		engineUpdate(new byte[]{b}, 0, 1);
	}

	/**
	 * Fills the free part of the block buffer and processes it each time it becomes full. For
	 * example, with offset 60 and len 70, it copies 4 bytes and processes a block, then copies 64
	 * bytes and processes another, and leaves 2 bytes buffered at offset 2.
	 */
	protected final void engineUpdate(byte[] input, int offset, int len) {
		int remaining = len;
		int idx = 0;
		int space;

		// process every block that the input completes
		while ((space = blockSize - inputBufferOffset) <= remaining) {
			System.arraycopy(input, idx + offset, inputBuffer, inputBufferOffset, 
					space);

			doDecodeBlock(mdBuffer, bytesToInts(inputBuffer, 0, blockSize));
			remaining -= space;
			inputBufferOffset = 0;
			idx += space;
		}

		// Whatever is left is shorter than the free space, so it is only buffered. It is processed
		// by a later update or by engineDigest.
		System.arraycopy(input, idx + offset, inputBuffer, inputBufferOffset, remaining);

		inputBufferOffset += remaining;
		// The full len is counted here, both the bytes already processed and the bytes left in the
		// buffer.
		plainTextLength += len;
	}

	/**
	 * Builds a fresh instance and copies the offset, the length and both arrays element by
	 * element, so the clone and the original can be updated independently afterwards.
	 */
	public final Object clone() throws CloneNotSupportedException {
		MD5 result = new MD5();
    	result.inputBufferOffset = inputBufferOffset;
    	result.plainTextLength = plainTextLength;
    	System.arraycopy(mdBuffer, 0, result.mdBuffer, 0, 4);
    	System.arraycopy(inputBuffer, 0, result.inputBuffer, 0, blockSize);
    	return result;
	}

	/**
	 * One round-one step sets a = b + rotl(a + F(b,c,d) + X[k] + t, s), where F picks c where b is
	 * 1 and d where b is 0. The indices a to d choose which state word plays each role.
	 */
	private static void FF(int[] buffer, int[] block, int a, int b, int c, int d, 
			int k, int s, int t) {
		
	    buffer[a] += ((buffer[b] & buffer[c]) | 
	    		((~buffer[b]) & buffer[d])) + block[k] + t;
	    // The rotate is built from a left shift and an unsigned right shift, which works for the
	    // shift amounts used here, from 4 to 23.
	    buffer[a] = (buffer[a] << s ) | (buffer[a] >>> (32 - s));
	    buffer[a] += buffer[b];
	}

	/**
	 * This is the same step with G, which picks b where d is 1 and c where d is 0.
	 */
	private static void GG(int[] buffer, int[] block, int a, int b, int c, int d, 
			int k, int s, int t) {
		
	    buffer[a] += ((buffer[b] & buffer[d]) | 
	    		(buffer[c] & (~buffer[d]))) + block[k] + t;
	    buffer[a] = (buffer[a] << s) | (buffer[a] >>> (32 - s));
	    buffer[a] += buffer[b];
	}

	/**
	 * This is the same step with the parity of b, c and d.
	 */
	private static void HH(int[] buffer, int[] block, int a, int b, int c, int d,
			int k, int s, int t) {
		
	    buffer[a] += (buffer[b] ^ buffer[c] ^ buffer[d]) + block[k] + t;
	    buffer[a] = (buffer[a] << s) | (buffer[a] >>> (32-s));
	    buffer[a] += buffer[b];
	}

	/**
	 * This is the same step with c XOR (b OR NOT d).
	 */
	private static void II(int[] buffer, int[] block, int a, int b, int c, int d,
			int k, int s, int t) {
		
	    buffer[a] += (buffer[c] ^ (buffer[b] | (~buffer[d]))) + block[k] + t;
	    buffer[a] = (buffer[a] << s) | (buffer[a] >>> (32-s));
	    buffer[a] += buffer[b];
	}

	/**
	 * Runs 64 steps, in four rounds of 16, on a copy of the state. Each call passes the roles
	 * rotated by one, and the order of the message word indices changes from round to round.
	 */
	private static void doDecodeBlock(int[] mdBuffer, int[] decodedBuffer) {
		int[] mdbtmp = new int[4];
	    int a = 0;
	    int b = 1;
	    int c = 2;
	    int d = 3;
	    
	    // Working on a copy keeps the pre-block state available for the feed-forward addition at
	    // the end.
	    System.arraycopy(mdBuffer, 0, mdbtmp, 0, 4);
	    FF (mdbtmp, decodedBuffer,  a, b, c, d, 0, 7, 0xd76aa478);
	    FF (mdbtmp, decodedBuffer,  d, a, b, c, 1, 12, 0xe8c7b756);
	    FF (mdbtmp, decodedBuffer,  c, d, a, b, 2, 17, 0x242070db);
	    FF (mdbtmp, decodedBuffer,  b, c, d, a, 3, 22, 0xc1bdceee);
	    FF (mdbtmp, decodedBuffer,  a, b, c, d, 4, 7, 0xf57c0faf);
	    FF (mdbtmp, decodedBuffer,  d, a, b, c, 5, 12, 0x4787c62a);
	    FF (mdbtmp, decodedBuffer,  c, d, a, b, 6, 17, 0xa8304613);
	    FF (mdbtmp, decodedBuffer,  b, c, d, a, 7, 22, 0xfd469501);
	    FF (mdbtmp, decodedBuffer,  a, b, c, d, 8, 7, 0x698098d8);
	    FF (mdbtmp, decodedBuffer,  d, a, b, c, 9, 12, 0x8b44f7af);
	    FF (mdbtmp, decodedBuffer,  c, d, a, b, 10, 17, 0xffff5bb1);
	    FF (mdbtmp, decodedBuffer,  b, c, d, a, 11, 22, 0x895cd7be);
	    FF (mdbtmp, decodedBuffer,  a, b, c, d, 12, 7, 0x6b901122);
	    FF (mdbtmp, decodedBuffer,  d, a, b, c, 13, 12, 0xfd987193);
	    FF (mdbtmp, decodedBuffer,  c, d, a, b, 14, 17, 0xa679438e);
	    FF (mdbtmp, decodedBuffer,  b, c, d, a, 15, 22, 0x49b40821);

	    GG (mdbtmp, decodedBuffer,  a, b, c, d, 1, 5, 0xf61e2562);
	    GG (mdbtmp, decodedBuffer,  d, a, b, c, 6, 9, 0xc040b340);
	    GG (mdbtmp, decodedBuffer,  c, d, a, b, 11, 14, 0x265e5a51);
	    GG (mdbtmp, decodedBuffer,  b, c, d, a, 0, 20, 0xe9b6c7aa);
	    GG (mdbtmp, decodedBuffer,  a, b, c, d, 5, 5, 0xd62f105d);
	    GG (mdbtmp, decodedBuffer,  d, a, b, c, 10, 9, 0x02441453);
	    GG (mdbtmp, decodedBuffer,  c, d, a, b, 15, 14, 0xd8a1e681);
	    GG (mdbtmp, decodedBuffer,  b, c, d, a, 4, 20, 0xe7d3fbc8);
	    GG (mdbtmp, decodedBuffer,  a, b, c, d, 9, 5, 0x21e1cde6);
	    GG (mdbtmp, decodedBuffer,  d, a, b, c, 14, 9, 0xc33707d6);
	    GG (mdbtmp, decodedBuffer,  c, d, a, b, 3, 14, 0xf4d50d87);
	    GG (mdbtmp, decodedBuffer,  b, c, d, a, 8, 20, 0x455a14ed);
	    GG (mdbtmp, decodedBuffer,  a, b, c, d, 13, 5, 0xa9e3e905);
	    GG (mdbtmp, decodedBuffer,  d, a, b, c, 2, 9, 0xfcefa3f8);
	    GG (mdbtmp, decodedBuffer,  c, d, a, b, 7, 14, 0x676f02d9);
	    GG (mdbtmp, decodedBuffer,  b, c, d, a, 12, 20, 0x8d2a4c8a);

	    HH (mdbtmp, decodedBuffer,  a, b, c, d, 5, 4, 0xfffa3942);
	    HH (mdbtmp, decodedBuffer,  d, a, b, c, 8, 11, 0x8771f681);
	    HH (mdbtmp, decodedBuffer,  c, d, a, b, 11, 16, 0x6d9d6122);
	    HH (mdbtmp, decodedBuffer,  b, c, d, a, 14, 23, 0xfde5380c);
	    HH (mdbtmp, decodedBuffer,  a, b, c, d, 1, 4, 0xa4beea44);
	    HH (mdbtmp, decodedBuffer,  d, a, b, c, 4, 11, 0x4bdecfa9);
	    HH (mdbtmp, decodedBuffer,  c, d, a, b, 7, 16, 0xf6bb4b60);
	    HH (mdbtmp, decodedBuffer,  b, c, d, a, 10, 23, 0xbebfbc70);
	    HH (mdbtmp, decodedBuffer,  a, b, c, d, 13, 4, 0x289b7ec6);
	    HH (mdbtmp, decodedBuffer,  d, a, b, c, 0, 11, 0xeaa127fa);
	    HH (mdbtmp, decodedBuffer,  c, d, a, b, 3, 16, 0xd4ef3085);
	    HH (mdbtmp, decodedBuffer,  b, c, d, a, 6, 23, 0x04881d05);
	    HH (mdbtmp, decodedBuffer,  a, b, c, d, 9, 4, 0xd9d4d039);
	    HH (mdbtmp, decodedBuffer,  d, a, b, c, 12, 11, 0xe6db99e5);
	    HH (mdbtmp, decodedBuffer,  c, d, a, b, 15, 16, 0x1fa27cf8);
	    HH (mdbtmp, decodedBuffer,  b, c, d, a, 2, 23, 0xc4ac5665);

	    II (mdbtmp, decodedBuffer,  a, b, c, d, 0, 6, 0xf4292244);
	    II (mdbtmp, decodedBuffer,  d, a, b, c, 7, 10, 0x432aff97);
	    II (mdbtmp, decodedBuffer,  c, d, a, b, 14, 15, 0xab9423a7);
	    II (mdbtmp, decodedBuffer,  b, c, d, a, 5, 21, 0xfc93a039);
	    II (mdbtmp, decodedBuffer,  a, b, c, d, 12, 6, 0x655b59c3);
	    II (mdbtmp, decodedBuffer,  d, a, b, c, 3, 10, 0x8f0ccc92);
	    II (mdbtmp, decodedBuffer,  c, d, a, b, 10, 15, 0xffeff47d);
	    II (mdbtmp, decodedBuffer,  b, c, d, a, 1, 21, 0x85845dd1);
	    II (mdbtmp, decodedBuffer,  a, b, c, d, 8, 6, 0x6fa87e4f);
	    II (mdbtmp, decodedBuffer,  d, a, b, c, 15, 10, 0xfe2ce6e0);
	    II (mdbtmp, decodedBuffer,  c, d, a, b, 6, 15, 0xa3014314);
	    II (mdbtmp, decodedBuffer,  b, c, d, a, 13, 21, 0x4e0811a1);
	    II (mdbtmp, decodedBuffer,  a, b, c, d, 4, 6, 0xf7537e82);
	    II (mdbtmp, decodedBuffer,  d, a, b, c, 11, 10, 0xbd3af235);
	    II (mdbtmp, decodedBuffer,  c, d, a, b, 2, 15, 0x2ad7d2bb);
	    II (mdbtmp, decodedBuffer,  b, c, d, a, 9, 21, 0xeb86d391);

	    // Adding the block result to the previous state, with int overflow wrapping modulo 2^32,
	    // chains each block onto the ones before it.
	    for (int k = 0; k < 4; k++)
	        mdBuffer[k] += mdbtmp[k];
	}

	/**
	 * Serializes each int low byte first. For example, 0x67452301 becomes 01 23 45 67.
	 */
	private static final byte[] intsToBytes(int[] buffer) {
		byte[] result = new byte[buffer.length * 4];
		for (int n = 0; n < result.length; n++)
		    result[n] = (byte) (buffer[n / 4] >>> ((n % 4) * 8));
		
		return result;
	}

	/**
	 * Packs bytes little-endian into ints, rounding the count up. Because the array starts at zero
	 * and each masked byte lands in its own 8 bits, += acts like OR. For example, the bytes 01 02
	 * 03 04 give 0x04030201.
	 */
	private static final int[] bytesToInts(byte[] buffer, int offset, int len) {
		int[] result = new int[(len + 3) / 4];
		for (int n = 0; n < len; n++)
	    	result[n/4] += (buffer[n + offset] & 0xff) << ((n % 4) * 8);
		
		return result;
	}

}
