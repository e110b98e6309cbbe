/*
 * Hashes what the base class fed into md, encodes it to the modulus length and applies
 * RSAwithAnyMD.rsa. Signing uses the private key; verifying uses the public key to recover EM and
 * compares it with a fresh encoding.
 */
package zenvetia.core.provider.rsa.sig;

import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import zenvetia.core.provider.rsa.RSAwithAnyMD;

/**
 * RSASSA-PKCS1-v1_5 (RFC 3447 §8.2) with the digest md and the encoding pkcs1 that a subclass
 * sets.
 */
public class RSAPKCS1V1_5Signature extends RSASignatureBase
{
	protected EMSA_PKCS1_V1_5 pkcs1;

	protected byte[] engineSign() throws SignatureException
	{
		if (!(key instanceof RSAPrivateKey))
			throw new SignatureException("Not initialised for signing");
		return RSAwithAnyMD.rsa((RSAPrivateKey) key, pkcs1.encode(md.digest(), (key.getModulus().bitLength() + 7) / 8));
	}

	protected boolean engineVerify(byte[] sig) throws SignatureException
	{
		if (!(key instanceof RSAPublicKey))
			throw new SignatureException("Not initialised for verification");
		byte[] em = pkcs1.encode(md.digest(), (key.getModulus().bitLength() + 7) / 8);
		try
		{
			// Verification re-encodes and compares whole arrays rather than parsing the recovered
			// EM, and a SignatureException from rsa counts as a mismatch, not an error.
			return Arrays.equals(em, RSAwithAnyMD.rsa((RSAPublicKey) key, sig));
		}
		catch (SignatureException e)
		{
			return false;
		}
	}
}
