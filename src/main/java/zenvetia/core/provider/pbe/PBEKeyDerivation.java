package zenvetia.core.provider.pbe;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A password-based key derivation (PKCS#5, PKCS#12): length bytes derived from a PBEKey and a
 * PBEParameterSpec with the given digest; the mode selects what is derived.
 */
public interface PBEKeyDerivation
{
	/**
	 * Returns length bytes. The meaning of mode is up to the implementation. The exceptions cover
	 * a key or parameter spec it cannot use.
	 */
	byte[] generateKey(int mode, MessageDigest md, Key key, AlgorithmParameterSpec params, int length)
		throws InvalidKeyException, InvalidAlgorithmParameterException;
}
