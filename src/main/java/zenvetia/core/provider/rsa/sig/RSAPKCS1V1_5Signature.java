package zenvetia.core.provider.rsa.sig;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import zenvetia.core.provider.rsa.RSAwithAnyMD;

/**
 * RSASSA-PKCS1-v1_5 (RFC 3447 §8.2) with the digest md and the encoding pkcs1 that a subclass
 * sets.
 */
public class RSAPKCS1V1_5Signature extends SignatureSpi
{
	protected String mdOid;
	protected String schemeName;
	protected MessageDigest md;
	protected EMSA_PKCS1_V1_5 pkcs1;

	private RSAKey key;

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		if (!(publicKey instanceof RSAPublicKey))
			throw new InvalidKeyException("Not an RSA public key");
		key = (RSAKey) publicKey;
		md.reset();
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		if (!(privateKey instanceof RSAPrivateKey))
			throw new InvalidKeyException("Not an RSA private key");
		key = (RSAKey) privateKey;
		md.reset();
	}

	protected void engineUpdate(byte b)
	{
		md.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
	{
		md.update(b, off, len);
	}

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
			return Arrays.equals(em, RSAwithAnyMD.rsa((RSAPublicKey) key, sig));
		}
		catch (SignatureException e)
		{
			return false;
		}
	}

	protected void engineSetParameter(String param, Object value)
	{
		throw new UnsupportedOperationException();
	}

	protected Object engineGetParameter(String param)
	{
		throw new UnsupportedOperationException();
	}
}
