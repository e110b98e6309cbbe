package zenvetia.core.provider.rsa.sig;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * What the two RSA signature schemes share: the key the signature was initialised with and the
 * digest md (with its OID and the scheme's name) that a subclass sets.
 */
abstract class RSASignatureBase extends SignatureSpi
{
	protected String mdOid;
	protected String schemeName;
	/**
	 * A subclass must set md before any init, since both init methods reset it.
	 */
	protected MessageDigest md;

	/**
	 * Package-private so the scheme subclasses can read the modulus and check whether the key is
	 * public or private.
	 */
	RSAKey key;

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		if (!(publicKey instanceof RSAPublicKey))
			throw new InvalidKeyException("Not an RSA public key");
		// Resetting md discards any input fed before this init.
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

	protected void engineSetParameter(String param, Object value)
	{
		throw new UnsupportedOperationException();
	}

	protected Object engineGetParameter(String param)
	{
		throw new UnsupportedOperationException();
	}
}
