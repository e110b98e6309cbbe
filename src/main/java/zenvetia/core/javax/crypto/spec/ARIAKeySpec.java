package zenvetia.core.javax.crypto.spec;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * Raw ARIA key bytes, 128, 192 or 256 bits (RFC 5794), in the manner of the JDK's DESKeySpec.
 */
public class ARIAKeySpec implements KeySpec
{
	private byte[] key;

	public ARIAKeySpec(byte[] key) throws InvalidKeyException
	{
		// Accepts only 16, 24 or 32 bytes (128, 192 or 256 bits). null is rejected with the same
		// error.
		if (key == null || (key.length != 16 && key.length != 24 && key.length != 32))
			throw new InvalidKeyException("ARIA key must be 16, 24 or 32 bytes");
		// Copies on the way in and out, so a caller's array never changes the stored key.
		this.key = key.clone();
	}

	public byte[] getKey()
	{
		return key.clone();
	}
}
