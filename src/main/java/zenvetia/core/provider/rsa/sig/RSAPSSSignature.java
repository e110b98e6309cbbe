/*
 * Signs by drawing an sLen-byte salt, PSS-encoding the digest to the modulus bit length minus one
 * and applying the private key. Verification applies the public key, checks that any bytes ahead
 * of the last emLen are zero and passes the rest to pss.verify.
 */
package zenvetia.core.provider.rsa.sig;

import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import zenvetia.core.provider.rsa.RSAwithAnyMD;

/**
 * RSASSA-PSS (RFC 3447 §8.1) with the digest md, the encoding pss and the salt length sLen that a
 * subclass sets.
 */
public class RSAPSSSignature extends RSASignatureBase
{
	protected EMSA_PSS pss;
	protected int sLen;

	protected byte[] engineSign() throws SignatureException
	{
		if (!(key instanceof RSAPrivateKey))
			throw new SignatureException("Not initialised for signing");
		// The salt comes from appRandom when it is set, otherwise from a new SecureRandom; sLen 0
		// gives an empty salt.
		byte[] salt = new byte[sLen];
		(appRandom != null ? appRandom : new SecureRandom()).nextBytes(salt);
		byte[] em = pss.encode(md.digest(), key.getModulus().bitLength() - 1, salt);
		return RSAwithAnyMD.rsa((RSAPrivateKey) key, em);
	}

	protected boolean engineVerify(byte[] sig) throws SignatureException
	{
		if (!(key instanceof RSAPublicKey))
			throw new SignatureException("Not initialised for verification");
		byte[] mHash = md.digest();
		// One bit below the modulus size keeps EM under n: for example, a 2048-bit modulus gives
		// emBits 2047 and emLen 256.
		int emBits = key.getModulus().bitLength() - 1;
		byte[] m;
		try
		{
			m = RSAwithAnyMD.rsa((RSAPublicKey) key, sig);
		}
		catch (SignatureException e)
		{
			return false;
		}
		int emLen = (emBits + 7) / 8;
		for (int i = 0; i < m.length - emLen; i++)
			if (m[i] != 0)
				return false;
		byte[] em = new byte[emLen];
		System.arraycopy(m, m.length - emLen, em, 0, emLen);
		return pss.verify(mHash, em, emBits, sLen);
	}
}
