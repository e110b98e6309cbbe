/*
 * Builds KeySpec objects for the key families from key bytes, a file path or HSM identifiers,
 * passing the arguments through without checking them. One lazily created instance is shared
 * through the synchronized getInstance. The file-path overloads read the whole file through SGFile
 * and delegate to their byte-array counterparts. The BIO spec is built by reflection.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.spec.AllKeySpec;
import com.sg.welleza.api.key.spec.GpkiKeySpec;
import com.sg.welleza.api.key.spec.HSMPrivateKeySpec;
import com.sg.welleza.api.key.spec.NpkiKeySpec;

import java.io.IOException;
import java.security.spec.KeySpec;

public class SGKeySpecFactory {

    private static SGKeySpecFactory instance;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SGKeySpecFactory getInstance () {

        if ( instance == null ) {
            instance = new SGKeySpecFactory();
        }

        return instance;
    }

	private SGKeySpecFactory () {
		super ();
	}

	public KeySpec getPrivateKeySpec (int type, byte[] keyBytes, String password) {

		// The type and password are passed unchanged into the spec.
		return new AllKeySpec (type, keyBytes, password);
	}

	public KeySpec getGPKIPrivateKeySpec (int type, byte[] keyBytes, String password) {

		return new GpkiKeySpec (type, keyBytes, password);
	}


	/**
	 * GPPrivateKeySpec 작성
	 * @param type
	 * @param keyFilePath
	 * @param password
	 * @return
	 * @throws SGException
	 */
	public KeySpec getGPKIPrivateKeySpec (int type, String keyFilePath, String password) throws SGException {
		// A read failure surfaces as SGException from getBytesFromFile before any spec is built.
		return getGPKIPrivateKeySpec (type, getBytesFromFile (keyFilePath), password);
	}

	public KeySpec getNPKIPrivateKeySpec (int type, byte[] keyBytes, String password) {

		return new NpkiKeySpec (type, keyBytes, password);
	}


	/**
	 * NPKIPrivateKeySpec 작성
	 * @param type
	 * @param keyFilePath
	 * @param password
	 * @return
	 * @throws SGException
	 */
	public KeySpec getNPKIPrivateKeySpec (int type, String keyFilePath, String password) throws SGException {
		return getNPKIPrivateKeySpec (type, getBytesFromFile (keyFilePath), password);
	}

	public KeySpec getHSMPrivateKeySpec (int type, String svrPem, String dir, String keyID) {

		return new HSMPrivateKeySpec (type, svrPem, dir, keyID);
	}

	// BIO 모듈은 리플렉션으로 로드한다
	public KeySpec getBIOPrivateKeySpec (int type, Object fingerIndex, int index, byte[] insti, String enc_key) {

        KeySpec keySpec;

        try {
            // The spec class and the type of its second constructor parameter are both loaded by
            // name, and fingerIndex must be an instance of that engine class. Any failure, such as
            // a missing class, a missing constructor or a constructor that throws, becomes
            // IllegalStateException with the caught exception's message appended.
            keySpec = (KeySpec)Class.forName( "com.sg.welleza.api.key.spec.BIOPrivateKeySpec" )
                    .getConstructor( new Class[] { int.class, Class.forName( "com.sg.welleza.api.key.bio.BIOEngine" ), int.class, byte[].class, String.class } )
                    .newInstance( new Object[] { new Integer( type ), fingerIndex, new Integer( index ), insti, enc_key } );

        } catch ( Exception e ) {
            IllegalStateException ise = new IllegalStateException( "not supported function: " + e.getMessage() );
            throw ise;
        }

        return keySpec;
	}

	private byte[] getBytesFromFile (String file) throws SGException {
		try {
			return SGFile.readBytes (file);
		} catch (IOException e) {
			// The IOException is kept as the cause.
			throw new SGException (e.getMessage(), e);
		}
	}

}
