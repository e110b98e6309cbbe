package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.exception.SGCryptoException;

/**
 * A GPKI private key. GPKI keys are stored as NPKI keys are (encrypted PKCS#8), so it is decoded as
 * one and handed to the GPKI API as its key object.
 */
public class GPKIPrivateKey extends NPKIPrivateKey {

    private com.gpki.gpkiapi.crypto.PrivateKey gpkiKey;

    public GPKIPrivateKey(byte[] keyValue, int useType, String password) throws SGCryptoException {
        super(keyValue, useType, password);
    }

    public com.gpki.gpkiapi.crypto.PrivateKey getGPkiPrivateKey() {
        // Built on first use from the decoded key and then reused, so later calls return the same
        // object.
        if (gpkiKey == null) gpkiKey = new com.gpki.gpkiapi.crypto.PrivateKey(getPrivateKey());
        return gpkiKey;
    }

    /**
     * Reports GPKI even though all decoding is inherited from NPKIPrivateKey.
     */
    @Override
    public String getKeyType() {
        return GPKI_TYPE;
    }
}
