package com.ellazo.security.crypto.generator;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;

/**
 * an RSA key pair generator.
 */
public class RSAKeyPairGenerator implements AsymmetricCipherKeyPairGenerator {
	private static final BigInteger ONE = BigInteger.valueOf(1);

	private RSAKeyGenerationParameters param;

	public void init(KeyGenerationParameters parameters) {
		this.param = (RSAKeyGenerationParameters) parameters;
	}

	/**
	 * Generate a public/private exponent pair for use with RSA, returning the
	 * result as an {@link AsymmetricCipherKeyPair AsymmetricCipherKeyPair}
	 * containing the keys.
	 * <p>
	 * The private key is a {@link RSAPrivateCrtKeyParameters
	 * RSAPrivateCrtKeyParameters} and the public key is a
	 * {@link RSAKeyParameters RSAKeyParameters}.
	 * </p>
	 */
	public AsymmetricCipherKeyPair generateKeyPair() {
		int strength = param.getStrength();
		// Splits the bits, giving p the odd one: 1025 gives 513 and 512.
		int pbitlength = (strength + 1) / 2;
		int qbitlength = strength - pbitlength;
		// q is rejected unless |q - p| has at least this many bits, 341 for 1024.
		int mindiffbits = strength / 3;

		BigInteger publicExponent = param.getPublicExponent();

		BigInteger p, q, n, d;

		// generate p, prime and (p-1) relatively prime to e
		for (;;) {
			p = new BigInteger(pbitlength, 1, param.getRandom());

			// Cheap residue test first, before the costly primality test; the gcd check still
			// decides coprimality with e.
			if (p.mod(publicExponent).equals(ONE))
				continue;
			if (!p.isProbablePrime(param.getCertainty()))
				continue;
			if (!publicExponent.gcd(p.subtract(ONE)).equals(ONE))
				continue;

			break;
		}

		// generate a modulus of the required length
		for (;;) {
			// generate q, prime and (q-1) relatively prime to e,
			// and not equal to p
			for (;;) {
				q = new BigInteger(qbitlength, 1, param.getRandom());

				if (q.subtract(p).abs().bitLength() < mindiffbits)
					continue;

				if (q.mod(publicExponent).equals(ONE))
					continue;
				if (!q.isProbablePrime(param.getCertainty()))
					continue;
				if (!publicExponent.gcd(q.subtract(ONE)).equals(ONE))
					continue;

				break;
			}

			// calculate the modulus
			n = p.multiply(q);

			// Two k-bit primes can multiply to 2k - 1 bits; retry keeping the larger prime.
			if (n.bitLength() == param.getStrength())
				break;

			// if we get here our primes aren't big enough, make the largest
			// of the two p and try again
			p = p.max(q);
		}

		// Keeps p the larger prime, so qInv is q's inverse modulo the larger.
		if (p.compareTo(q) < 0) {
			BigInteger tmp = p;
			p = q;
			q = tmp;
		}

		// The gcd checks make e coprime to PhiN, so modInverse cannot throw.
		BigInteger PhiN = p.subtract(ONE).multiply(q.subtract(ONE));

		// calculate the private exponent
		d = publicExponent.modInverse(PhiN);

		// calculate the CRT factors
		BigInteger dP = d.remainder(p.subtract(ONE));
		BigInteger dQ = d.remainder(q.subtract(ONE));
		BigInteger qInv = q.modInverse(p);

		return new AsymmetricCipherKeyPair(// public key parameters
				new RSAKeyParameters(false, // is private?
						n, publicExponent),
				// private key parameters
				new RSAPrivateCrtKeyParameters(n, publicExponent, d, p, q, dP,
						dQ, qInv));
	}
}
