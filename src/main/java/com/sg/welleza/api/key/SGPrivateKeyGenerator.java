package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.impl.BioInfoPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.security.PrivateKey;

/**
 * Re-wraps an existing private key as an NPKI key under a new password or random value.
 */
public class SGPrivateKeyGenerator {

	private PrivateKey privateKey;
    private byte[] random;

	public SGPrivateKeyGenerator (PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public SGPrivateKeyGenerator (SGPrivateKey privateKey) throws SGCryptoException {

        // Only NPKIPrivateKey input is accepted; anything else throws IllegalArgumentException.
        if ( !(privateKey instanceof NPKIPrivateKey) ) {
            throw new IllegalArgumentException("not supported private key type");
        }

	    this.privateKey = ( (NPKIPrivateKey)privateKey ).getPrivateKey();
        // Kept from the source key, so generate(password) carries it into the new encoding.
        this.random = privateKey.getRandom();
    }

	/**
	 * @param password
     * @param random
	 * @return
	 */
	public SGPrivateKey generate (String password, byte[] random) {

        return new NPKIPrivateKey (privateKey, password, random);
	}

	/**
	 * @param password
	 * @return
	 */
	public SGPrivateKey generate (String password) {

        // The source key's random (null for a key given as a PrivateKey).
        return new NPKIPrivateKey (privateKey, password, random);
	}
    
    /**
	 * FOR BIO KEY
	 * @return
	 */
	public SGPrivateKey generateBioKey (int type, String password, byte[] random) {

		return new BioInfoPrivateKey (privateKey, type, password, random);
	}
}
