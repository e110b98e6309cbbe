package zenvetia.core.provider.pbe;

import javax.crypto.SecretKey;

/**
 * A password used as the key of the provider's PBE ciphers; getEncoded gives the password bytes.
 */
public class PBEKey implements SecretKey
{
	private byte[] password;

	public PBEKey(byte[] password)
	{
		// Copied on the way in and on the way out, so later changes to either array do not affect
		// the key.
		this.password = password.clone();
	}

	public String getAlgorithm()
	{
		return "PBE";
	}

	public String getFormat()
	{
		return "RAW";
	}

	public byte[] getEncoded()
	{
		return password.clone();
	}
}
