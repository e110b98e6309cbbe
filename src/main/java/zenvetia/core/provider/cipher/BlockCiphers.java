package zenvetia.core.provider.cipher;

import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.jce.provider.JCEBlockCipher;

/**
 * The provider's block ciphers (modes and paddings as BouncyCastle's JCE cipher has them); the
 * padding name "PKCS5" that the callers use stands for PKCS5Padding.
 */
public class BlockCiphers extends JCEBlockCipher
{
	protected BlockCiphers(BlockCipher engine)
	{
		super(engine);
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		// "PKCS5" in any case becomes PKCS5Padding. Every other name goes to BouncyCastle
		// unchanged.
		super.engineSetPadding(padding.equalsIgnoreCase("PKCS5") ? "PKCS5Padding" : padding);
	}

	/**
	 * One public no-argument subclass per engine, so the provider can create each by class name.
	 */
	public static class SEED extends BlockCiphers
	{
		public SEED()
		{
			super(new SEEDEngine());
		}
	}

	public static class DESede extends BlockCiphers
	{
		public DESede()
		{
			super(new DESedeEngine());
		}
	}

	public static class AES extends BlockCiphers
	{
		public AES()
		{
			super(new AESFastEngine());
		}
	}

	public static class ARIA extends BlockCiphers
	{
		public ARIA()
		{
			super(new ARIAEngine());
		}
	}
}
