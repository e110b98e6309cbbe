package zenvetia.core.javax.crypto.spec;

import java.security.spec.KeySpec;

/**
 * Raw HMAC key bytes (the JDK has no HMAC key spec).
 */
public class HMACKeySpec implements KeySpec
{
	private byte[] key;

	public HMACKeySpec(byte[] key)
	{
		// Any length is accepted, and null throws NullPointerException. The key is copied on the
		// way in and out.
		this.key = key.clone();
	}

	public byte[] getKey()
	{
		return key.clone();
	}
}
