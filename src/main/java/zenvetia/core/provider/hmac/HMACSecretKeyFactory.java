/*
 * Converts between HMAC key specs and HMACSecretKey for the SecretKeyFactory API. Specs become
 * keys from their raw bytes. Keys are checked for algorithm "HMAC" and format "RAW" before they
 * are exported as an HMACKeySpec or rebuilt as an HMACSecretKey. Any other input raises
 * InvalidKeySpecException or InvalidKeyException.
 */
package zenvetia.core.provider.hmac;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import zenvetia.core.javax.crypto.spec.HMACKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class HMACSecretKeyFactory extends SecretKeyFactorySpi 
{
	protected final SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException 
	{
		if (keySpec instanceof HMACKeySpec) 
			return new HMACSecretKey(((HMACKeySpec) keySpec).getKey());
		else if (keySpec instanceof SecretKeySpec) 
		{
			SecretKeySpec ksp = (SecretKeySpec) keySpec;
            // The match is exact and case-sensitive, so a spec whose algorithm is "HmacSHA256" is
            // rejected.
            if (ksp.getAlgorithm().equals("HMAC")) 
            	return new HMACSecretKey(ksp.getEncoded());
            else 
            	throw new InvalidKeySpecException("Not a HMAC key spec");
        } 
		else 
			throw new InvalidKeySpecException("Not a HMAC key spec");
	}

	protected final KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException 
	{
		if (!key.getAlgorithm().equals("HMAC")) throw new InvalidKeySpecException("Not a HMAC key");
		
		if (!key.getFormat().equals("RAW")) throw new InvalidKeySpecException("Key in unrecognized format");
		
		// Only the exact class name matches, so a subclass or other spec type is rejected.
		if (keySpec.getName().equals("zenvetia.core.javax.crypto.spec.HMACKeySpec"))
			return new HMACKeySpec(key.getEncoded());
		else
			throw new InvalidKeySpecException("Not a HMAC key spec");
	}

	protected final SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException 
	{
		if (!key.getAlgorithm().equals("HMAC")) throw new InvalidKeyException("Not a HMAC key");
		
		if (!key.getFormat().equals("RAW")) throw new InvalidKeyException("Key in unrecognized format");
		
		// A key from another source that reports HMAC and RAW is copied into this provider's key
		// class.
		return new HMACSecretKey(key.getEncoded());
	}
}
