/*
 * Declares the two directions of a key factory engine: a KeySpec to an SGPrivateKey, and a key
 * back to a spec; each implementation shown throws SGCryptoException for a spec or key it cannot
 * handle.
 */
package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCryptoException;

import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Engine of SGKeyFactory for one key type.
 */
public interface KeyFactorySPI {

    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException;

    public KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException, SGCryptoException;
}
