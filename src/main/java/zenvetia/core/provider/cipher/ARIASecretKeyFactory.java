/*
 * Converts between ARIA key specs, generic SecretKeySpecs and SecretKey objects. Inputs other than
 * an ARIAKeySpec must name the algorithm "ARIA", and keys must also use the "RAW" format. Each
 * accepted path builds a new ARIASecretKey from the input's bytes.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import zenvetia.core.javax.crypto.spec.ARIAKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ARIA SecretKey Factory
 *
 */
public class ARIASecretKeyFactory extends SecretKeyFactorySpi
{
	protected SecretKey engineGenerateSecret( KeySpec keyspec )
		throws InvalidKeySpecException
	{
		// An ARIAKeySpec is accepted with no further checks, and its key bytes are used directly.
		if ( keyspec instanceof ARIAKeySpec )
			return new ARIASecretKey( ((ARIAKeySpec)keyspec).getKey() );

		if ( !( keyspec instanceof SecretKeySpec ) )
			throw new InvalidKeySpecException( "Not a ARIA key spec" );

		SecretKeySpec secKeySpec = (SecretKeySpec) keyspec;
		if ( !secKeySpec.getAlgorithm().equals( "ARIA" ) )
			throw new InvalidKeySpecException( "Not a ARIA key spec" );

		return new ARIASecretKey( secKeySpec.getEncoded() );
	}	

	protected KeySpec engineGetKeySpec( SecretKey key, Class keyspecClass )
		throws InvalidKeySpecException
	{
		if ( !key.getAlgorithm().equals( "ARIA" ) )
			throw new InvalidKeySpecException( "Not a ARIA key" );

		if ( !key.getFormat().equals( "RAW" ) )
			throw new InvalidKeySpecException( "Key in unrecognized format" );

		// The match is on the exact class name, so a subclass of ARIAKeySpec is refused as a
		// target.
		if ( !keyspecClass.getName().equals( ARIAKeySpec.class.getName() ) )
				throw new InvalidKeySpecException( "Not a ARIA key spec" );

		try {
			return new ARIAKeySpec( key.getEncoded() );
		} catch ( InvalidKeyException ike ) {
			// A failure while building the spec is rethrown as InvalidKeySpecException and keeps
			// the original message.
			throw new InvalidKeySpecException( "Bad key " + ike.getMessage() );
		}
	}

	protected SecretKey engineTranslateKey( SecretKey key ) throws InvalidKeyException
	{
		if ( !key.getAlgorithm().equals( "ARIA" ) )
			throw new InvalidKeyException( "Not a ARIA key" );

		if ( !key.getFormat().equals( "RAW" ) )
			throw new InvalidKeyException( "Key in unrecognized format" );

		// Any "ARIA" key in "RAW" format, from whatever provider, is rebuilt as an ARIASecretKey
		// from its encoded bytes.
		return new ARIASecretKey( key.getEncoded() );
	}
}
