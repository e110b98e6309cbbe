package com.ellazo.km;

import com.sg.welleza.api.crypto.SGHMac;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.HashMap;
import java.util.Map;

/**
 * The key-management store: per certificate id of the configuration's <Certificates>, the sign (0)
 * and key-management (1) certificates and private keys, loaded by KMInit. Keys leave the store as
 * KMPrivateKey/KMSecretKey; transform turns them back into SG keys for the KM classes.
 */
public class KeyStore {

    /**
     * Read and written only through the synchronized accessors below, which share the class lock.
     */
    private static KeyStore instance = null;

    /**
     * Both maps go from certificate id to a two-element array: index 0 is sign and 1 is KM.
     */
    private final Map certificates = new HashMap();
    private final Map keys = new HashMap();
    private final String defaultId;
    private final byte[] macKey;

    /**
     * Package-private, so only KMInit builds and fills a store.
     */
    KeyStore(String defaultId, byte[] macKey) {
        this.defaultId = defaultId;
        this.macKey = macKey;
    }

    /** Null until KMInit.initStore has loaded the store. */
    public static synchronized KeyStore getInstance() {
        return instance;
    }

    static synchronized void setInstance(KeyStore store) {
        instance = store;
    }

    /**
     * Both arrays need at least two elements. A repeated id replaces the earlier entry.
     */
    void put(String id, SGCertificate[] certs, SGPrivateKey[] privateKeys) {
        certificates.put(id, certs);
        keys.put(id, new KMPrivateKey[] { new KMPrivateKey(privateKeys[0]), new KMPrivateKey(privateKeys[1]) });
    }

    private static Object[] lookup(Map map, String id) {
        Object[] entry = (Object[]) map.get(id);
        // KMKeyFactory turns this into SGCryptoException.
        if (entry == null) throw new IllegalArgumentException("no key in the key-management store: " + id);
        return entry;
    }

    public SGSecretKey transform(KMSecretKey key) {
        return key.key;
    }

    /**
     * There is no store lookup here: any SG secret key becomes a KMSecretKey.
     */
    public KMSecretKey transform(SGSecretKey key) {
        return new KMSecretKey(key);
    }

    public SGPrivateKey transform(KMPrivateKey key) {
        return key.key;
    }

    public KMPrivateKey getPrivateKey(String altName, int idx) {
        // An idx outside 0..1 throws ArrayIndexOutOfBoundsException.
        return (KMPrivateKey) lookup(keys, altName)[idx];
    }

    /** The key of the first configured certificate. */
    public KMPrivateKey getPrivateKey(int idx) {
        return getPrivateKey(defaultId, idx);
    }

    public SGCertificate getCertificate(String uid, int type) {
        return (SGCertificate) lookup(certificates, uid)[type];
    }

    public SGCertificate getCertificate(int type) {
        return getCertificate(defaultId, type);
    }

    /** The "HMACWithSHA1" check value of data, keyed with the password of the first configured certificate. */
    public byte[] digest(byte[] data) {
        try {
            // A new MAC is made per call, so concurrent digests share no state.
            SGHMac mac = new SGHMac("HMACwithSHA1");
            mac.init(new SGSecretKey(macKey, null));
            return mac.digest(data);
        } catch (SGCryptoException e) {
            // Rethrown unchecked so that digest declares no checked exception.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
