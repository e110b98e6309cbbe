/*
 * Encrypts and decrypts with a key and an IV derived from a password. engineInit requires a PBEKey
 * and a PBEParameterSpec and hands the password, salt and count to the subclass's derive. It then
 * builds a fresh padded CBC cipher over the shared engine. engineUpdate and engineDoFinal stream
 * through that cipher, so engineInit must come first. Each subclass fixes only the engine, the
 * scheme name used by engineGetParameters, and the derivation.
 */
package zenvetia.core.provider.pbe;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import zenvetia.core.provider.ZenveTia;

/**
 * Password-based encryption (CBC, PKCS#5 padding) with a PBEKey and a PBEParameterSpec (salt,
 * iteration count); each subclass derives the key and IV as its scheme says.
 */
public abstract class PBECipher extends CipherSpi
{
	private final String name;
	private final BlockCipher engine;
	private PaddedBufferedBlockCipher cipher;
	private PBEParameterSpec spec;
	/**
	 * The IV from the last derivation, kept so that engineGetIV can hand out a copy.
	 */
	private byte[] iv;

	protected PBECipher(String name, BlockCipher engine)
	{
		this.name = name;
		this.engine = engine;
	}

	/** The key and the IV for the password, salt and iteration count. */
	protected abstract byte[][] derive(byte[] password, byte[] salt, int count);

	/** PKCS#5 PBKDF1: the digest of password || salt, digested count times in all. */
	protected static byte[] pbkdf1(Digest md, byte[] password, byte[] salt, int count)
	{
		byte[] d = new byte[md.getDigestSize()];
		md.update(password, 0, password.length);
		md.update(salt, 0, salt.length);
		md.doFinal(d, 0);
		// count is the number of digest runs in all: count 3 gives H(H(H(password || salt))), and
		// count 0 or 1 both give a single digest. BouncyCastle's doFinal resets the digest, so the
		// previous output can be fed straight back in.
		for (int i = 1; i < count; i++)
		{
			md.update(d, 0, d.length);
			md.doFinal(d, 0);
		}
		return d;
	}

	protected static byte[] part(byte[] b, int off, int len)
	{
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		if (!mode.equalsIgnoreCase("CBC"))
			throw new NoSuchAlgorithmException("Only CBC mode");
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if (!padding.equalsIgnoreCase("PKCS5Padding") && !padding.equalsIgnoreCase("PKCS5"))
			throw new NoSuchPaddingException("Only PKCS5Padding");
	}

	protected int engineGetBlockSize()
	{
		return engine.getBlockSize();
	}

	protected int engineGetOutputSize(int inputLen)
	{
		// Before engineInit there is no cipher, so the answer is an upper bound of one block over
		// the input.
		return cipher == null ? inputLen + engine.getBlockSize() : cipher.getOutputSize(inputLen);
	}

	protected byte[] engineGetIV()
	{
		return iv == null ? null : iv.clone();
	}

	protected AlgorithmParameters engineGetParameters()
	{
		if (spec == null)
			return null;
		try
		{
			// Parameters are looked up under this instance's scheme name from the ZenveTia
			// provider. Any failure, an unknown name included, yields null instead of an
			// exception.
			AlgorithmParameters params = AlgorithmParameters.getInstance(name, ZenveTia.getProviderName());
			params.init(spec);
			return params;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		// No salt or iteration count can be made up here, so initialising without parameters
		// always fails.
		throw new InvalidKeyException("PBE parameters (salt, iteration count) are required");
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (!(key instanceof PBEKey))
			throw new InvalidKeyException("Not a PBE key");
		if (!(params instanceof PBEParameterSpec))
			throw new InvalidAlgorithmParameterException("PBEParameterSpec expected");
		spec = (PBEParameterSpec) params;
		byte[][] keyAndIv = derive(key.getEncoded(), spec.getSalt(), spec.getIterationCount());
		iv = keyAndIv[1];
		// A new cipher is built on every init, so any input buffered by an unfinished earlier
		// operation is dropped.
		cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
		// Encrypt and wrap modes encrypt, and every other mode, decrypt and unwrap included, makes
		// the cipher decrypt.
		cipher.init(opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode == javax.crypto.Cipher.WRAP_MODE,
			new ParametersWithIV(new KeyParameter(keyAndIv[0]), iv));
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		try
		{
			// A null AlgorithmParameters becomes a null spec, which the overload above rejects as
			// not being a PBEParameterSpec.
			engineInit(opmode, key, params == null ? null : params.getParameterSpec(PBEParameterSpec.class), random);
		}
		catch (java.security.spec.InvalidParameterSpecException e)
		{
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
	}

	protected byte[] engineUpdate(byte[] input, int off, int len)
	{
		// getUpdateOutputSize is an upper bound. The array is trimmed when fewer bytes come out,
		// as when the buffered cipher holds back a block while decrypting.
		byte[] out = new byte[cipher.getUpdateOutputSize(len)];
		int n = cipher.processBytes(input, off, len, out, 0);
		return n == out.length ? out : part(out, 0, n);
	}

	protected int engineUpdate(byte[] input, int off, int len, byte[] output, int outOff) throws ShortBufferException
	{
		if (output.length - outOff < cipher.getUpdateOutputSize(len))
			throw new ShortBufferException();
		return cipher.processBytes(input, off, len, output, outOff);
	}

	protected byte[] engineDoFinal(byte[] input, int off, int len) throws IllegalBlockSizeException, BadPaddingException
	{
		byte[] out = new byte[cipher.getOutputSize(len)];
		int n = doFinal(input, off, len, out, 0);
		return n == out.length ? out : part(out, 0, n);
	}

	protected int engineDoFinal(byte[] input, int off, int len, byte[] output, int outOff)
		throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		if (output.length - outOff < cipher.getOutputSize(len))
			throw new ShortBufferException();
		return doFinal(input, off, len, output, outOff);
	}

	private int doFinal(byte[] input, int off, int len, byte[] output, int outOff)
		throws IllegalBlockSizeException, BadPaddingException
	{
		try
		{
			// A null input only finishes what is already buffered. The final bytes are written
			// right after those that processBytes produced.
			int n = input == null ? 0 : cipher.processBytes(input, off, len, output, outOff);
			return n + cipher.doFinal(output, outOff + n);
		}
		catch (InvalidCipherTextException e)
		{
			// A padding check that fails on decryption surfaces as BadPaddingException, and a
			// length error surfaces as IllegalBlockSizeException.
			throw new BadPaddingException(e.getMessage());
		}
		catch (org.bouncycastle.crypto.DataLengthException e)
		{
			throw new IllegalBlockSizeException(e.getMessage());
		}
	}

	/** KISA seedCBC (NPKI): key from PBKDF1-SHA1, the fixed IV "0123456789012345". */
	public static class SHA1AndSEED extends PBECipher
	{
		public SHA1AndSEED()
		{
			super("PBEwithSHA1andSEED-CBC", new SEEDEngine());
		}

		protected byte[][] derive(byte[] password, byte[] salt, int count)
		{
			byte[] dk = pbkdf1(new SHA1Digest(), password, salt, count);
			// The key is the first 16 of the 20 SHA-1 bytes. The IV is the same 16 bytes for every
			// password and salt, encoded with the platform charset.
			return new byte[][] {part(dk, 0, 16), "0123456789012345".getBytes()};
		}
	}

	/** KISA seedCBCWithSHA1: key the first 16 bytes of PBKDF1-SHA1, IV the SHA-1 of its last 4. */
	public static class SHA1AndSEED2 extends PBECipher
	{
		public SHA1AndSEED2()
		{
			super("PBEwithSHA1andSEED-CBC2", new SEEDEngine());
		}

		protected byte[][] derive(byte[] password, byte[] salt, int count)
		{
			byte[] dk = pbkdf1(new SHA1Digest(), password, salt, count);
			SHA1Digest sha = new SHA1Digest();
			byte[] h = new byte[20];
			// Bytes 16..19 of the 20-byte PBKDF1 output are the four the key leaves unused. They
			// are hashed, and the first 16 bytes of that hash become the IV.
			sha.update(dk, 16, 4);
			sha.doFinal(h, 0);
			return new byte[][] {part(dk, 0, 16), part(h, 0, 16)};
		}
	}

	/** PKCS#5 PBES1 pbeWithMD5AndDES-CBC. */
	public static class MD5AndDES extends PBECipher
	{
		public MD5AndDES()
		{
			super("PBEwithMD5andDES-CBC", new DESEngine());
		}

		protected byte[][] derive(byte[] password, byte[] salt, int count)
		{
			byte[] dk = pbkdf1(new MD5Digest(), password, salt, count);
			// The 16-byte MD5 output is split in two: bytes 0..7 are the DES key and bytes 8..15
			// are the IV.
			return new byte[][] {part(dk, 0, 8), part(dk, 8, 8)};
		}
	}

	/** PKCS#12 pbeWithSHAAnd3-KeyTripleDES-CBC. */
	public static class SHAAndDESede extends PBECipher
	{
		public SHAAndDESede()
		{
			super("PBEwithSHAandDESede-CBC", new DESedeEngine());
		}

		protected byte[][] derive(byte[] password, byte[] salt, int count)
		{
			PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
			// The password bytes are decoded to a String with the platform charset and then
			// converted to the form PKCS#12 expects, so the result for a non-ASCII password
			// depends on that charset.
			gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(new String(password).toCharArray()), salt, count);
			// The generator is asked for 192 key bits, the size of a three-key DESede key, and a
			// 64-bit IV, which is one DES block.
			ParametersWithIV p = (ParametersWithIV) gen.generateDerivedParameters(192, 64);
			return new byte[][] {((KeyParameter) p.getParameters()).getKey(), p.getIV()};
		}
	}
}
