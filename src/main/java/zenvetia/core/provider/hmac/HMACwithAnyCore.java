package zenvetia.core.provider.hmac;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.MacSpi;
import java.security.MessageDigest;

public class HMACwithAnyCore extends MacSpi 
{
	
	protected MessageDigest md;
	protected int L;
	/**
	 * True while k_ipad has not yet been fed to the digest for the current message.
	 */
	protected boolean first;
	/**
	 * Block size in bytes; both pad arrays and the key-hashing threshold use it.
	 */
	protected int blockLen = 128;
	protected byte[] k_ipad;
	protected byte[] k_opad;

	protected int engineGetMacLength() 
	{
		return L;
	}

	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException 
	{
		k_ipad = new byte[blockLen];
		k_opad = new byte[blockLen];

		first = false;

		if (params != null) throw new InvalidAlgorithmParameterException("HMAC does not use parameters");

		byte[] keyBlock = key.getEncoded();

		if (keyBlock == null || keyBlock.length == 0)
			throw new InvalidKeyException("Missing key data");

		// If length of key K > block length of hash, hash K to obtain an L byte string
		if (keyBlock.length > blockLen) 
		{   
			byte[] keyBlockTemp = null;

			// The hashed key is L bytes, for example 48 for SHA-384, and is zero-padded below.
			keyBlockTemp = md.digest(keyBlock);

			Arrays.fill(keyBlock, (byte) 0);
			keyBlock = keyBlockTemp;
		}

		// Append zeros to K to create a b byte string
		for (int i = 0; i < blockLen; i++)
		{
			// Keys shorter than the block are padded with zeros up to blockLen.
			byte b = (i < keyBlock.length) ? keyBlock[i] : 0;
			k_ipad[i] = (byte)(b ^ 0x36);
			k_opad[i] = (byte)(b ^ 0x5C);
		}

		// Clean key from memory
		Arrays.fill(keyBlock, (byte) 0);

		// first is false at this point, so the digest is reset of any earlier partial message.
		engineReset();
	}

	protected void engineUpdate(byte input) 
	{
		if (first) 
		{
			md.update(k_ipad);
			first = false;
		}
		md.update(input);
	}

	protected void engineUpdate(byte input[], int offset, int len) 
	{
		if (first) 
		{
			md.update(k_ipad);
			first = false;
		}
		md.update(input,offset,len);
	}

	protected byte[] engineDoFinal() 
	{
		// A message with no update calls still gets k_ipad, so an empty message has a valid MAC.
		if (first) md.update(k_ipad);
		else first = true;
		try 
		{
			// digest() also resets md, so the outer hash starts from an empty state.
			byte[] hash1 = md.digest();
			md.update(k_opad);
			md.update(hash1);
			return md.digest();    // returns the outer hash and resets the digest
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return null;
	}

	protected void engineReset() 
	{
		// Only reset the digest if data has been fed since the last reset
		if (!first) 
		{
			md.reset();
			first = true;
		}
	}
}
