/*
 * Turns key specs into NPKI private keys and back: the spec's key bytes, use type and password go
 * to an NPKIPrivateKey, which decrypts the key while it is built, and an NPKIPrivateKey is turned
 * back into an NpkiKeySpec with its encoded bytes and password.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.KeyFactorySPI;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.spec.NpkiKeySpec;
import com.sg.welleza.api.key.spec.AllKeySpec;

import java.security.Key;
import java.security.spec.KeySpec;

public class NPKIKeyFactory implements KeyFactorySPI {

    @Override
    public SGPrivateKey engineGeneratePrivate(KeySpec keySpec) throws SGCryptoException {
        // The cast makes overload resolution pick the AllKeySpec method below instead of recursing
        // here.
        if (keySpec instanceof AllKeySpec) return engineGeneratePrivate((AllKeySpec) keySpec);

        if (!(keySpec instanceof NpkiKeySpec))
            throw new SGCryptoException("KeySpec is invalided: " + keySpec.toString());

        NpkiKeySpec pKeySpec = (NpkiKeySpec) keySpec;
        return new NPKIPrivateKey(pKeySpec.getKeyBytes(), pKeySpec.getUseType(), pKeySpec.getPassword());
    }

    @Override
    public KeySpec engineGetKeySpec(Key key, Class cls) throws SGCryptoException {
        // The requested spec class is not consulted.
        if (!(key instanceof NPKIPrivateKey))
            throw new SGCryptoException("not PrivateKeyImpl: " + key.toString());

        NPKIPrivateKey pKey = (NPKIPrivateKey) key;
        return new NpkiKeySpec(pKey.getUseType(), pKey.getEncoded(), pKey.getPassword());
    }

    public SGPrivateKey engineGeneratePrivate(AllKeySpec spec) throws SGCryptoException {
        return new NPKIPrivateKey(spec.getKeyBytes(), spec.getUseType(), spec.getPassword());
    }

}
