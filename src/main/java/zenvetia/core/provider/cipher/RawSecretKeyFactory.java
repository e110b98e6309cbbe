/*
 * Relabels raw key bytes with the one algorithm name that each subclass passes in, returning
 * SecretKeySpec objects. Only that name is kept as state, so one instance can serve any number of
 * calls.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret keys of one block cipher from raw key bytes (a SecretKeySpec of that algorithm).
 */
public class RawSecretKeyFactory extends SecretKeyFactorySpi
{
	private final String algorithm;

	protected RawSecretKeyFactory(String algorithm)
	{
		this.algorithm = algorithm;
	}

	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException
	{
		// The spec's algorithm must equal this factory's name, ignoring case, so the AES256
		// factory accepts a spec named "aes256" but rejects one named "AES".
		if (!(keySpec instanceof SecretKeySpec) || !((SecretKeySpec) keySpec).getAlgorithm().equalsIgnoreCase(algorithm))
			throw new InvalidKeySpecException("Not a " + algorithm + " key spec");
		return new SecretKeySpec(((SecretKeySpec) keySpec).getEncoded(), algorithm);
	}

	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException
	{
		// isAssignableFrom also accepts a supertype such as KeySpec.class. The returned bytes
		// carry this factory's name whatever the key's own algorithm is.
		if (!keySpec.isAssignableFrom(SecretKeySpec.class))
			throw new InvalidKeySpecException("Only SecretKeySpec is supported");
		return new SecretKeySpec(key.getEncoded(), algorithm);
	}

	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
	{
		// Any key in RAW format passes, and its bytes are relabelled with this factory's name.
		if (!"RAW".equals(key.getFormat()))
			throw new InvalidKeyException("Key in unrecognized format");
		return new SecretKeySpec(key.getEncoded(), algorithm);
	}

	public static class SEED extends RawSecretKeyFactory
	{
		public SEED()
		{
			super("SEED");
		}
	}

	public static class DESede extends RawSecretKeyFactory
	{
		public DESede()
		{
			super("DESede");
		}
	}

	public static class AES256 extends RawSecretKeyFactory
	{
		public AES256()
		{
			super("AES256");
		}
	}
}
