/*
 * Generates random HMAC keys for the KeyGenerator API. The init methods store the SecureRandom
 * and, optionally, a key size in bits. engineGenerateKey then fills keyLength/8 random bytes and
 * wraps them in an HMACSecretKey.
 */
package zenvetia.core.provider.hmac;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class HMACKeyGenerator extends KeyGeneratorSpi 
{
	/**
	 * Key size is counted in bits, so the default of 128 yields a 16-byte key.
	 */
	private int keyLength = 128;
	private SecureRandom random = new SecureRandom();

	protected void engineInit (SecureRandom random)
	{
		this.random = random;
	}
	
	protected void engineInit (AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException("No AlgorithmParameterSpec supported.");
	}
	
	protected void engineInit (int keySize, SecureRandom random)
	{
		this.random = random;
		// Integer division by 8 drops any remainder later, so a size of 100 gives a 12-byte key.
		this.keyLength = keySize;
	}
	
	protected SecretKey engineGenerateKey ()
	{
		// random starts non-null and becomes null only if an init call passes null.
		if (random == null) throw new IllegalStateException ("KeyGenerator not initialized.");
		
		byte[] key = new byte[keyLength/8];
		
		random.nextBytes(key);

		return new HMACSecretKey(key);
	}
}
