/*
 * Signs and verifies with PKCS#1 v1.5 padding. Subclasses set md and mdOid. init stores the key
 * and clears both the buffer and the digest. Updates feed the digest, or the buffer when there is
 * no digest, and encoded turns what was fed into the padded block. Signing applies the private
 * exponent to that block. Verifying applies the public exponent to the signature and compares the
 * whole recovered block with it.
 */
package zenvetia.core.provider.rsa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;

/**
 * RSA signature with PKCS#1 v1.5 padding (RFC 3447 §8.2) over the hash of md, wrapped in a
 * DigestInfo naming mdOid. With an empty mdOid the bare hash is padded; without md (raw RSA) the
 * data itself is.
 */
public class RSAwithAnyMD extends SignatureSpi
{
	/**
	 * A null or empty value means the hash is padded without a DigestInfo wrapper.
	 */
	protected String mdOid = "";
	protected MessageDigest md;

	private RSAKey key;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	public RSAwithAnyMD()
	{
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{
		if (!(publicKey instanceof RSAPublicKey))
			throw new InvalidKeyException("Not an RSA public key");
		init((RSAKey) publicKey);
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		if (!(privateKey instanceof RSAPrivateKey))
			throw new InvalidKeyException("Not an RSA private key");
		init((RSAKey) privateKey);
	}

	private void init(RSAKey k)
	{
		key = k;
		data.reset();
		if (md != null)
			md.reset();
	}

	protected void engineUpdate(byte b)
	{
		if (md != null)
			md.update(b);
		else
			data.write(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
	{
		if (md != null)
			md.update(b, off, len);
		else
			data.write(b, off, len);
	}

	private byte[] encoded() throws SignatureException
	{
		byte[] t;
		if (md == null)
		{
			t = data.toByteArray();
			data.reset();
		}
		else
			t = md.digest();
		if (mdOid != null && mdOid.length() > 0)
		{
			Sequence digestInfo = new Sequence();
			digestInfo.addComponent(new AlgorithmId(mdOid));
			digestInfo.addComponent(new Asn1OctetString(t));
			t = digestInfo.encode();
		}
		return pad(t, (key.getModulus().bitLength() + 7) / 8);
	}

	protected byte[] engineSign() throws SignatureException
	{
		if (!(key instanceof RSAPrivateKey))
			throw new SignatureException("Not initialised for signing");
		return rsa((Key) key, encoded());
	}

	protected boolean engineVerify(byte[] sig) throws SignatureException
	{
		if (!(key instanceof RSAPublicKey))
			throw new SignatureException("Not initialised for verification");
		// The digest or buffer is consumed here even when the signature proves bad, so the data
		// must be fed again before the next check.
		byte[] em = encoded();
		try
		{
			return Arrays.equals(em, rsa((Key) key, sig));
		}
		catch (SignatureException e)
		{
			// A signature value that is not below the modulus counts as a failed check rather than
			// an error.
			return false;
		}
	}

	/**
	 * EMSA-PKCS1-v1_5 block 00 01 FF..FF 00 || t of emLen bytes.
	 */
	public static byte[] pad(byte[] t, int emLen) throws SignatureException
	{
		// The eleven bytes are the 00 01 header, the 00 separator and at least eight FF bytes. For
		// emLen 128 and a t of 35 bytes, bytes 2..91 are FF, byte 92 stays 0 and t fills 93..127.
		if (t.length > emLen - 11)
			throw new SignatureException("Data too long for the RSA key");
		byte[] em = new byte[emLen];
		em[1] = 1;
		Arrays.fill(em, 2, emLen - t.length - 1, (byte) 0xFF);
		System.arraycopy(t, 0, em, emLen - t.length, t.length);
		return em;
	}

	/**
	 * The RSA primitive with the key's exponent (RSASP1 for a private key, RSAVP1 for a public
	 * one), the result as many bytes as the modulus.
	 */
	public static byte[] rsa(Key key, byte[] in) throws SignatureException
	{
		BigInteger n = ((RSAKey) key).getModulus();
		// A private key is used through its plain private exponent, without CRT values.
		BigInteger exp = key instanceof RSAPublicKey ? ((RSAPublicKey) key).getPublicExponent()
				: ((RSAPrivateKey) key).getPrivateExponent();
		BigInteger m = new BigInteger(1, in);
		if (m.compareTo(n) >= 0)
			throw new SignatureException("Input out of range");
		// toByteArray may add a leading zero sign byte, making out one byte longer than k, or may
		// give fewer bytes for a small value. The copy below drops the extra byte or pads with
		// leading zeros.
		byte[] out = m.modPow(exp, n).toByteArray();
		int k = (n.bitLength() + 7) / 8;
		byte[] res = new byte[k];
		if (out.length > k)
			System.arraycopy(out, out.length - k, res, 0, k);
		else
			System.arraycopy(out, 0, res, k - out.length, out.length);
		return res;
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
