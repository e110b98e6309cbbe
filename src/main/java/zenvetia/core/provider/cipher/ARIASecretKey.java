/*
 * Holds raw ARIA key bytes behind the SecretKey interface, hands out copies of them, and lets the
 * stored bytes be wiped.
 */
package zenvetia.core.provider.cipher;

import javax.crypto.SecretKey;

/**
 * ARIA Secret Key
 *
 */
public class ARIASecretKey implements SecretKey
{
	private byte[] keyBytes;

	protected ARIASecretKey( byte[] bytes )
	{
		keyBytes = bytes;
	}

	public String getAlgorithm()
	{
		return new String( "ARIA" );
	}

	public String getFormat()
	{
		return new String( "RAW" );
	}

	public byte[] getEncoded()
	{
		// Returns a copy, so changes made by callers do not reach the stored key.
		return keyBytes.clone();
	}

	public void doFinal()
	{
		int sz = keyBytes.length;

		for ( int i = 0; i < sz; i++ )
			keyBytes[i] = 0;
	}	
}
