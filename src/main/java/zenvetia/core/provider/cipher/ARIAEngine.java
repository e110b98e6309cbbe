/*
 * Implements the ARIA block cipher behind BouncyCastle's BlockCipher interface. A static block
 * builds four S-boxes from GF(2^8) arithmetic. init expands the key into n+1 round keys (n = 12,
 * 14 or 16); for decryption it reverses their order and passes the inner keys through the
 * diffusion layer A. processBlock then runs one 16-byte block. init must be called before
 * processBlock, and roundKeys is the only state.
 */
package zenvetia.core.provider.cipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The ARIA block cipher (RFC 5794, KS X 1213): 128-bit blocks, 128/192/256-bit keys, 12/14/16
 * rounds, as a BouncyCastle block cipher engine.
 */
public class ARIAEngine implements BlockCipher
{
	private static final byte[] SB1 = new byte[256], SB2 = new byte[256], SB3 = new byte[256], SB4 = new byte[256];
	/** Rows of the matrix of SB2 = B * x^247 + 0xE2, row i giving bit i, bit j of a row for bit j of x^247. */
	private static final int[] B = {0x7A, 0xBC, 0xEB, 0xB9, 0x34, 0x81, 0xBA, 0xCB};
	private static final byte[][] C = {hex("517cc1b727220a94fe13abe8fa9a6ee0"),
		hex("6db14acc9e21c820ff28b1d5ef5de2b0"), hex("db92371d2126e9700324977504e8c90e")};
	/** Byte positions XORed into each output byte of the diffusion layer A. */
	private static final int[][] A = {
		{3, 4, 6, 8, 9, 13, 14}, {2, 5, 7, 8, 9, 12, 15}, {1, 4, 6, 10, 11, 12, 15}, {0, 5, 7, 10, 11, 13, 14},
		{0, 2, 5, 8, 11, 14, 15}, {1, 3, 4, 9, 10, 14, 15}, {0, 2, 7, 9, 10, 12, 13}, {1, 3, 6, 8, 11, 12, 13},
		{0, 1, 4, 7, 10, 13, 15}, {0, 1, 5, 6, 11, 12, 14}, {2, 3, 5, 6, 8, 13, 15}, {2, 3, 4, 7, 9, 12, 14},
		{1, 2, 6, 7, 9, 11, 12}, {0, 3, 6, 7, 8, 10, 13}, {0, 3, 4, 5, 9, 11, 14}, {1, 2, 4, 5, 8, 10, 15}};

	static
	{
		for (int x = 0; x < 256; x++)
		{
			// x^254 is the multiplicative inverse, since x^255 = 1 for nonzero x, and 0 maps to 0.
			// The affine map ending in 0x63 then gives SB1, and SB3 is filled as its inverse.
			int inv = x == 0 ? 0 : pow(x, 254);
			int s = inv ^ rotl8(inv, 1) ^ rotl8(inv, 2) ^ rotl8(inv, 3) ^ rotl8(inv, 4) ^ 0x63;
			SB1[x] = (byte) s;
			SB3[s] = (byte) x;
			// Each output bit of the matrix product is the parity of B[row] AND x^247; 0xE2 is
			// added to give SB2, and SB4 is filled as its inverse.
			int v = pow(x, 247), t = 0;
			for (int row = 0; row < 8; row++)
				t |= (Integer.bitCount(B[row] & v) & 1) << row;
			SB2[x] = (byte) (t ^ 0xE2);
			SB4[t ^ 0xE2] = (byte) x;
		}
	}

	private byte[][] roundKeys;

	private static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static int rotl8(int x, int n)
	{
		return ((x << n) | (x >>> (8 - n))) & 0xFF;
	}

	/** Multiplication in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1. */
	private static int mul(int a, int b)
	{
		int p = 0;
		// Shift-and-add: each set bit of b adds the current a, and a is doubled and reduced by
		// 0x11B on overflow. For example, mul(0x80, 2) = 0x100 ^ 0x11B = 0x1B.
		for (; b != 0; b >>= 1, a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11B : 0))
			if ((b & 1) != 0)
				p ^= a;
		return p;
	}

	private static int pow(int x, int e)
	{
		int r = 1;
		for (; e != 0; e >>= 1, x = mul(x, x))
			if ((e & 1) != 0)
				r = mul(r, x);
		return r;
	}

	/** Substitution layer type 1 (odd) or 2 (even), in place. */
	private static void sl(byte[] x, boolean odd)
	{
		for (int i = 0; i < 16; i += 4)
		{
			x[i] = (odd ? SB1 : SB3)[x[i] & 0xFF];
			x[i + 1] = (odd ? SB2 : SB4)[x[i + 1] & 0xFF];
			x[i + 2] = (odd ? SB3 : SB1)[x[i + 2] & 0xFF];
			x[i + 3] = (odd ? SB4 : SB2)[x[i + 3] & 0xFF];
		}
	}

	private static byte[] a(byte[] x)
	{
		byte[] y = new byte[16];
		for (int i = 0; i < 16; i++)
			for (int j : A[i])
				y[i] ^= x[j];
		return y;
	}

	private static byte[] xor(byte[] x, byte[] y)
	{
		byte[] z = new byte[16];
		for (int i = 0; i < 16; i++)
			z[i] = (byte) (x[i] ^ y[i]);
		return z;
	}

	/** FO (odd) or FE (even) round function: A(SL(d ^ rk)). */
	private static byte[] round(byte[] d, byte[] rk, boolean odd)
	{
		byte[] t = xor(d, rk);
		sl(t, odd);
		return a(t);
	}

	/** 128-bit rotation to the right by n bits. */
	private static byte[] rotr(byte[] x, int n)
	{
		byte[] y = new byte[16];
		int q = n / 8, r = n % 8;
		for (int i = 0; i < 16; i++)
		{
			// Output byte i takes high bits from byte i-q and low bits from the byte before it,
			// with indexes taken mod 16. When r is 0, lo << 8 lands above the low byte and is
			// dropped by the cast.
			int hi = x[(i - q + 16) % 16] & 0xFF, lo = x[(i - q + 15) % 16] & 0xFF;
			y[i] = (byte) ((hi >>> r) | (lo << (8 - r)));
		}
		return y;
	}

	public void init(boolean forEncryption, CipherParameters params)
	{
		if (!(params instanceof KeyParameter))
			throw new IllegalArgumentException("ARIA needs a KeyParameter");
		byte[] key = ((KeyParameter) params).getKey();
		if (key.length != 16 && key.length != 24 && key.length != 32)
			throw new IllegalArgumentException("ARIA key must be 16, 24 or 32 bytes");
		// The round count n is 16/4+8 = 12, 24/4+8 = 14 or 32/4+8 = 16. c (0, 1 or 2) selects the
		// first constant, and the others follow in rotated order.
		int n = key.length / 4 + 8;
		int c = (key.length - 16) / 8;
		byte[] kl = new byte[16], kr = new byte[16];
		System.arraycopy(key, 0, kl, 0, 16);
		// KR holds the key bytes beyond the first 16, and the rest of the array stays zero-padded.
		System.arraycopy(key, 16, kr, 0, key.length - 16);
		byte[][] w = new byte[4][];
		w[0] = kl;
		w[1] = xor(round(w[0], C[c], true), kr);
		w[2] = xor(round(w[1], C[(c + 1) % 3], false), w[0]);
		w[3] = xor(round(w[2], C[(c + 2) % 3], true), w[1]);
		// Keys 0-3 rotate right by 19, keys 4-7 by 31, keys 8-11 by 67 (left 61), keys 12-15 by 97
		// (left 31) and key 16 by 109.
		int[] rot = {19, 31, 128 - 61, 128 - 31, 128 - 19};
		byte[][] ek = new byte[n + 1][];
		for (int i = 0; i <= n; i++)
			ek[i] = xor(w[i % 4], rotr(w[(i + 1) % 4], rot[i / 4]));
		if (!forEncryption)
		{
			byte[][] dk = new byte[n + 1][];
			dk[0] = ek[n];
			for (int i = 1; i < n; i++)
				dk[i] = a(ek[n - i]);
			dk[n] = ek[0];
			ek = dk;
		}
		roundKeys = ek;
	}

	public String getAlgorithmName()
	{
		return "ARIA";
	}

	public int getBlockSize()
	{
		return 16;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		if (roundKeys == null)
			throw new IllegalStateException("ARIA engine not initialised");
		if (inOff + 16 > in.length || outOff + 16 > out.length)
			throw new DataLengthException("ARIA block too short");
		int n = roundKeys.length - 1;
		byte[] p = new byte[16];
		System.arraycopy(in, inOff, p, 0, 16);
		// Rounds alternate FO and FE. The last round replaces A with a key XOR, so a 12-round key
		// uses keys 0-10 in the loop and keys 11 and 12 at the end.
		for (int i = 0; i < n - 1; i++)
			p = round(p, roundKeys[i], i % 2 == 0);
		p = xor(p, roundKeys[n - 1]);
		sl(p, false);
		p = xor(p, roundKeys[n]);
		System.arraycopy(p, 0, out, outOff, 16);
		return 16;
	}

	public void reset()
	{
	}
}
