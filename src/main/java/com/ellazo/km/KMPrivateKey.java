package com.ellazo.km;

import com.sg.welleza.api.key.SGPrivateKey;

/**
 * A private key held by the key-management store (KeyStore). Only the store turns it back into
 * the SGPrivateKey it holds (KeyStore.transform).
 */
public final class KMPrivateKey {

    /**
     * Package-private, so only com.ellazo.km code can read the wrapped key or make one.
     */
    final SGPrivateKey key;

    KMPrivateKey(SGPrivateKey key) {
        this.key = key;
    }
}
