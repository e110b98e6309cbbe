package com.ellazo.km;

/**
 * Parameters of a key derivation, taken by KMSecretKeyFactory.generateSecretKey(KDFParameters),
 * which no factory supports yet.
 */
public class KDFParameters {
}
