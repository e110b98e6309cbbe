/*
 * Turns a GpkiKeySpec into a GPKIPrivateKey and supports no conversion back.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.GpkiKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

/**
 * Key factory for GPKI keys (SGKeyFactory loads it by name).
 */
public class GPKIKeyFactory implements KeyFactorySPI {

    @Override
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException {
        // A null spec also fails instanceof, giving the message "KeySpec is invalided: null".
        if (!(keySpec instanceof GpkiKeySpec))
            throw new SGCryptoException("KeySpec is invalided: " + keySpec);
        GpkiKeySpec spec = (GpkiKeySpec) keySpec;
        // Key bytes, use type and password go to the NPKIPrivateKey constructor that
        // GPKIPrivateKey calls.
        return new GPKIPrivateKey(spec.getKeyBytes(), spec.getUseType(), spec.getPassword());
    }

    @Override
    public KeySpec engineGetKeySpec(Key key, Class cls) throws SGCryptoException {
        // Throws for every key and class.
        throw new SGCryptoException("notSupportedFunc");
    }
}
