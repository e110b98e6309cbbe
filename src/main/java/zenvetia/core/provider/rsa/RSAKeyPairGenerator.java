/*
 * Keeps the key size, public exponent and random source from initialize until generateKeyPair is
 * called. Each generateKeyPair runs a new BouncyCastle RSA generator with those values and copies
 * the numbers into the provider's key classes. Without any initialize call it makes 2048-bit keys
 * with exponent F4.
 */
package zenvetia.core.provider.rsa;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * RSA key pairs as the provider's own RSAPublicKey and RSAPrivateCrtKey (the primes from
 * BouncyCastle's generator).
 */
public class RSAKeyPairGenerator extends KeyPairGeneratorSpi
{
	private int keysize = 2048;
	private BigInteger publicExponent = RSAKeyGenParameterSpec.F4;
	private SecureRandom random;

	public void initialize(int keysize, SecureRandom random)
	{
		// This size-only form keeps whatever public exponent was set before.
		this.keysize = keysize;
		this.random = random;
	}

	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		if (!(params instanceof RSAKeyGenParameterSpec))
			throw new InvalidAlgorithmParameterException("RSAKeyGenParameterSpec expected");
		keysize = ((RSAKeyGenParameterSpec) params).getKeysize();
		publicExponent = ((RSAKeyGenParameterSpec) params).getPublicExponent();
		this.random = random;
	}

	public KeyPair generateKeyPair()
	{
		org.bouncycastle.crypto.generators.RSAKeyPairGenerator gen = new org.bouncycastle.crypto.generators.RSAKeyPairGenerator();
		// A null random means a new SecureRandom on every call. 80 is the prime certainty handed
		// to BouncyCastle.
		gen.init(new RSAKeyGenerationParameters(publicExponent, random != null ? random : new SecureRandom(), keysize, 80));
		AsymmetricCipherKeyPair pair = gen.generateKeyPair();
		RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
		RSAPrivateCrtKeyParameters priv = (RSAPrivateCrtKeyParameters) pair.getPrivate();
		// The private key gets n, e, d, p and q only; the generator's CRT values are not passed
		// on.
		return new KeyPair(new RSAPublicKey(pub.getModulus(), pub.getExponent()),
				new RSAPrivateCrtKey(priv.getModulus(), priv.getPublicExponent(), priv.getExponent(), priv.getP(), priv.getQ()));
	}
}
