/*
 * Converts both ways between JceKeySpec and JCEWrapperPrivateKey, carrying the JCA key reference,
 * use type and password across; any other spec or key class is refused with SGCryptoException.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.JceKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

/**
 * Key factory of the "JCE" type: wraps the JCA private key of a JceKeySpec.
 */
public class JCEWrapperKeyFactory implements KeyFactorySPI {

    @Override
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException {
        if (!(keySpec instanceof JceKeySpec))
            throw new SGCryptoException("KeySpec is invalided: " + keySpec);
        JceKeySpec spec = (JceKeySpec) keySpec;
        // No provider name is passed, so getProviderName of a key built here returns null.
        return new JCEWrapperPrivateKey(spec.getPrivateKey(), null, spec.getPassword(), spec.getUseType());
    }

    @Override
    public KeySpec engineGetKeySpec(Key key, Class cls) throws SGCryptoException {
        if (!(key instanceof JCEWrapperPrivateKey))
            throw new SGCryptoException("not JCEWrapperPrivateKey: " + key);
        JCEWrapperPrivateKey jceKey = (JCEWrapperPrivateKey) key;
        // JceKeySpec takes the use type first, then key and password; cls is ignored and a
        // JceKeySpec is the only result.
        return new JceKeySpec(jceKey.getUseType(), jceKey.getPrivateKey(), jceKey.getPassword());
    }
}
