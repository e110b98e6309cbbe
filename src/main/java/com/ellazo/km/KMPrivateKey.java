package com.ellazo.km;

/**
 * A private key held by the key-management store. The store itself (KeyStore, KMInit) is written
 * with the key-management issue; until then no instance exists.
 */
public abstract class KMPrivateKey {
}
