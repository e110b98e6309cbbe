/*
 * Builds and checks PSS encodings. encode hashes eight zero bytes, the message hash and the salt
 * into H, lays out DB as zero bytes, a 0x01 byte and the salt, masks DB with MGF1 of H, and
 * appends H and 0xBC. verify undoes the mask and recomputes H from the salt it finds in DB. mgf1
 * and hPrime share the one MessageDigest, and each digest() call resets it, so calls on one
 * instance must not overlap.
 */
package zenvetia.core.provider.rsa.sig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import zenvetia.core.provider.ZenveTia;

/**
 * EMSA-PSS encoding and verification (RFC 3447 §9.1) with MGF1 over the same digest.
 */
public class EMSA_PSS
{
	private MessageDigest md;
	private int hLen;

	private EMSA_PSS(MessageDigest md)
	{
		this.md = md;
		this.hLen = md.getDigestLength();
	}

	public static EMSA_PSS getInstance(String mdName) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		return new EMSA_PSS(MessageDigest.getInstance(mdName, ZenveTia.getProviderName()));
	}

	private byte[] mgf1(byte[] seed, int len)
	{
		byte[] mask = new byte[len];
		byte[] c = new byte[4];
		// Runs ceil(len/hLen) times with a big-endian counter: for example, len 223 with a 32-byte
		// digest takes seven blocks, and the last copies only 31 bytes.
		for (int i = 0, off = 0; off < len; i++, off += hLen)
		{
			c[0] = (byte) (i >>> 24); c[1] = (byte) (i >>> 16); c[2] = (byte) (i >>> 8); c[3] = (byte) i;
			md.update(seed);
			md.update(c);
			byte[] h = md.digest();
			System.arraycopy(h, 0, mask, off, Math.min(hLen, len - off));
		}
		return mask;
	}

	private byte[] hPrime(byte[] mHash, byte[] salt, int saltOff, int sLen)
	{
		md.update(new byte[8]);
		md.update(mHash);
		// saltOff lets verify hash the salt where it sits inside the unmasked DB.
		md.update(salt, saltOff, sLen);
		return md.digest();
	}

	/**
	 * EM of ceil(emBits/8) bytes for the message hash and the salt.
	 */
	public byte[] encode(byte[] mHash, int emBits, byte[] salt)
	{
		int emLen = (emBits + 7) / 8;
		if (emLen < hLen + salt.length + 2)
			throw new IllegalArgumentException("Key too short for PSS");
		byte[] h = hPrime(mHash, salt, 0, salt.length);
		byte[] db = new byte[emLen - hLen - 1];
		db[db.length - salt.length - 1] = 1;
		System.arraycopy(salt, 0, db, db.length - salt.length, salt.length);
		byte[] mask = mgf1(h, db.length);
		for (int i = 0; i < db.length; i++)
			db[i] ^= mask[i];
		// Clears the top 8*emLen-emBits bits: for emBits 2047 and emLen 256 that is one bit, mask
		// 0x7F; when emBits is a multiple of eight the mask is 0xFF and nothing changes.
		db[0] &= (byte) (0xFF >>> (8 * emLen - emBits));
		byte[] em = new byte[emLen];
		System.arraycopy(db, 0, em, 0, db.length);
		System.arraycopy(h, 0, em, db.length, hLen);
		em[emLen - 1] = (byte) 0xBC;
		return em;
	}

	/**
	 * Whether EM (ceil(emBits/8) bytes) is a PSS encoding of the message hash with an sLen-byte
	 * salt.
	 */
	public boolean verify(byte[] mHash, byte[] em, int emBits, int sLen)
	{
		int emLen = (emBits + 7) / 8;
		if (em.length != emLen || emLen < hLen + sLen + 2 || em[emLen - 1] != (byte) 0xBC)
			return false;
		int top = 0xFF >>> (8 * emLen - emBits);
		if ((em[0] & ~top & 0xFF) != 0)
			return false;
		byte[] db = new byte[emLen - hLen - 1];
		byte[] h = new byte[hLen];
		System.arraycopy(em, 0, db, 0, db.length);
		System.arraycopy(em, db.length, h, 0, hLen);
		byte[] mask = mgf1(h, db.length);
		for (int i = 0; i < db.length; i++)
			db[i] ^= mask[i];
		db[0] &= (byte) top;
		// ps counts the zero bytes before the 0x01: for example, a 223-byte DB with a 32-byte salt
		// needs 190 zeros.
		int ps = db.length - sLen - 1;
		for (int i = 0; i < ps; i++)
			if (db[i] != 0)
				return false;
		if (db[ps] != 1)
			return false;
		return MessageDigest.isEqual(h, hPrime(mHash, db, ps + 1, sLen));
	}
}
