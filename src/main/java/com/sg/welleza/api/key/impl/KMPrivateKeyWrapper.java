package com.sg.welleza.api.key.impl;

import com.ellazo.km.KMPrivateKey;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

/**
 * A key of the key-management store seen as an SGPrivateKey. The key stays in the store: only the
 * KM signer and cipher (through getKMPrivateKey) use it.
 */
public class KMPrivateKeyWrapper implements SGPrivateKey {

    private final KMPrivateKey kmKey;
    private final int useType;

    /**
     * The second argument is stored as the use type and returned by getUseType.
     */
    public KMPrivateKeyWrapper(KMPrivateKey kmKey, int keyType) {
        this.kmKey = kmKey;
        this.useType = keyType;
    }

    public KMPrivateKey getKMPrivateKey() {
        return kmKey;
    }

    @Override
    public PrivateKey getPrivateKey() {
        // No JCA key leaves the store: getPrivateKey and getEncoded give null, so code must use
        // getKMPrivateKey.
        return null;
    }

    @Override
    public String getKeyType() {
        return "KM";
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public boolean getIsEncPassword() {
        return false;
    }

    @Override
    public int getUseType() {
        return useType;
    }

    @Override
    public byte[] getRandom() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
