/*
 * Converts between RSA key specs, encodings and key objects, and always returns the provider's
 * RSAPublicKey and RSAPrivateCrtKey classes. Encoded specs are parsed by those classes' byte-array
 * constructors and then rebuilt from their numbers. engineGetKeySpec goes the other way.
 * engineTranslateKey chains the two, turning a key into a numeric spec and then into a new key.
 * Both parse failures and unhandled spec types end as InvalidKeySpecException, with different
 * messages.
 */
package zenvetia.core.provider.rsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA keys from their encodings (X.509 SubjectPublicKeyInfo, PKCS#8, or the bare PKCS#1
 * structures) and from RSA key specs, as the provider's own key classes.
 */
public class RSAKeyFactory extends KeyFactorySpi
{
	protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException
	{
		try
		{
			if (spec instanceof RSAPublicKeySpec)
				return new RSAPublicKey(((RSAPublicKeySpec) spec).getModulus(), ((RSAPublicKeySpec) spec).getPublicExponent());
			if (spec instanceof X509EncodedKeySpec)
			{
				// The parsed key serves only as a carrier: a second key is built from its modulus
				// and exponent alone.
				RSAPublicKey k = new RSAPublicKey(((X509EncodedKeySpec) spec).getEncoded());
				return new RSAPublicKey(k.getModulus(), k.getPublicExponent());
			}
		}
		catch (Exception e)
		{
			throw new InvalidKeySpecException("Bad RSA public key: " + e.getMessage());
		}
		// Reached for a null spec or for any spec type other than the two above.
		throw new InvalidKeySpecException("Unsupported key spec " + spec);
	}

	protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException
	{
		try
		{
			if (spec instanceof RSAPrivateCrtKeySpec)
			{
				RSAPrivateCrtKeySpec s = (RSAPrivateCrtKeySpec) spec;
				// Only n, e, d, p and q reach the key; the spec's CRT exponents and coefficient
				// are not passed on.
				return new RSAPrivateCrtKey(s.getModulus(), s.getPublicExponent(), s.getPrivateExponent(), s.getPrimeP(), s.getPrimeQ());
			}
			if (spec instanceof PKCS8EncodedKeySpec)
			{
				RSAPrivateCrtKey k = new RSAPrivateCrtKey(((PKCS8EncodedKeySpec) spec).getEncoded());
				return new RSAPrivateCrtKey(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ());
			}
		}
		catch (Exception e)
		{
			throw new InvalidKeySpecException("Bad RSA private key: " + e.getMessage());
		}
		throw new InvalidKeySpecException("Unsupported key spec " + spec);
	}

	protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException
	{
		// isAssignableFrom also accepts any supertype of the named spec class. Because the checks
		// run in this order, asking for KeySpec.class with an RSA public key returns an
		// RSAPublicKeySpec.
		if (key instanceof java.security.interfaces.RSAPublicKey && keySpec.isAssignableFrom(RSAPublicKeySpec.class))
		{
			java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) key;
			return new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent());
		}
		if (key instanceof java.security.interfaces.RSAPrivateCrtKey && keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class))
		{
			java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) key;
			return new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(),
					k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
		}
		// Encoded specs take the key's own getEncoded bytes unchanged.
		if (keySpec.isAssignableFrom(X509EncodedKeySpec.class) && key instanceof PublicKey)
			return new X509EncodedKeySpec(key.getEncoded());
		if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class) && key instanceof PrivateKey)
			return new PKCS8EncodedKeySpec(key.getEncoded());
		throw new InvalidKeySpecException("Unsupported key spec " + keySpec);
	}

	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		try
		{
			if (key instanceof java.security.interfaces.RSAPublicKey)
				return engineGeneratePublic(engineGetKeySpec(key, RSAPublicKeySpec.class));
			// A private key that is not an RSAPrivateCrtKey, such as one holding only n and d,
			// cannot be translated.
			if (key instanceof java.security.interfaces.RSAPrivateCrtKey)
				return engineGeneratePrivate(engineGetKeySpec(key, RSAPrivateCrtKeySpec.class));
		}
		catch (InvalidKeySpecException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
		throw new InvalidKeyException("Unsupported key " + key);
	}
}
