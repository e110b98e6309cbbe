/*
 * Adapts a JCA PrivateKey to SGPrivateKey by holding it with a provider name, password and use
 * type set once in the constructor; the key type is always "JCE" and there is no random.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

/**
 * A JCA private key used through the provider named with it (null: the JCA's choice).
 */
public class JCEWrapperPrivateKey implements SGPrivateKey {

    private final PrivateKey privateKey;
    private final String providerName;
    /**
     * Returned as given; getIsEncPassword reports false, so nothing marks it as encrypted.
     */
    private final String password;
    private final int useType;

    public JCEWrapperPrivateKey(PrivateKey privateKey, String providerName, String password, int useType) {
        this.privateKey = privateKey;
        this.providerName = providerName;
        this.password = password;
        this.useType = useType;
    }

    public String getProviderName() {
        return providerName;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getKeyType() {
        return "JCE";
    }

    @Override
    public String getPassword() {
        return password;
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
        // PKCS12Util passes this null on to NPKIPrivateKey when a JCE key is written into a
        // PKCS#12.
        return null;
    }

    @Override
    public byte[] getEncoded() {
        // Delegates to the JCA key, whose getEncoded may return null when the key has no encoding.
        return privateKey.getEncoded();
    }
}
