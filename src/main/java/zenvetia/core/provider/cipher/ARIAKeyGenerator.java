/*
 * Generates random ARIA secret keys for the JCA key generator framework. The init calls can
 * replace the random source and set the key length in bits. Generation fills a byte array of
 * length/8 random bytes and wraps it in an ARIASecretKey.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * ARIA Key Generator
 *
 */
public class ARIAKeyGenerator extends KeyGeneratorSpi
{
	private SecureRandom random = new SecureRandom();

	/**
	 * Key length is in bits, so the default of 128 gives a 16-byte key.
	 */
	private int keyLength=128;	// Default

	/** Creates a new instance of ARIAKeyGenerator */
	public ARIAKeyGenerator() {
	}

	protected void engineInit( SecureRandom rand )
	{
		this.random = rand;
	}

	protected void engineInit( AlgorithmParameterSpec algspec, SecureRandom rand )
		throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException( "Params not supported" );
	}

	protected void engineInit( int keysize, SecureRandom rand )
	{
		this.keyLength = keysize;
		this.random = rand;
	}

	protected SecretKey engineGenerateKey()
	{
		byte[] key = new byte[keyLength / 8];
		this.random.nextBytes( key );

		return new ARIASecretKey( key );
	}
}
