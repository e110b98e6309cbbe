package com.ellazo.km;

import com.sg.welleza.api.crypto.SGSecretKey;

/**
 * A secret key of the key-management classes. Only the store turns it back into the SGSecretKey it
 * holds (KeyStore.transform).
 */
public final class KMSecretKey {

    /**
     * Package-private, so only com.ellazo.km code can read the wrapped key or make one.
     */
    final SGSecretKey key;

    KMSecretKey(SGSecretKey key) {
        this.key = key;
    }
}
