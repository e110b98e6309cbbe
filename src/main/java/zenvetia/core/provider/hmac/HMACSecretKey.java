/*
 * Holds raw HMAC key bytes, reported as algorithm "HMAC" in format "RAW".
 */
package zenvetia.core.provider.hmac;

import javax.crypto.SecretKey;

public class HMACSecretKey implements SecretKey 
{
	private byte keyBytes[] = null;
	
	protected HMACSecretKey(byte[] key)
	{
		// The caller's array is stored, not copied.
		this.keyBytes = key;
	}
	
	public String getAlgorithm() 
	{
		return new String("HMAC");
	}

	public String getFormat() 
	{
		return new String("RAW");
	}

	public byte[] getEncoded() 
	{
		return keyBytes.clone();
	}

	/**
	 * Zeroes the stored bytes, so getEncoded afterwards returns all zeros.
	 */
	public void doFinal() 
	{
		int last = keyBytes.length;
		for (int i=0; i<last; i++)
			keyBytes[i] = 0;
	}
}
