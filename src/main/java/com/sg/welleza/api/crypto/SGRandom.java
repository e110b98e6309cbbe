/*
 * Returns random byte arrays of the requested length from one shared SecureRandom. The instance
 * method calls the static one, and a negative length fails when the array is created.
 */
package com.sg.welleza.api.crypto;

import java.security.SecureRandom;

/**
 * Random bytes from the platform's SecureRandom.
 */
public class SGRandom {

    private static final SecureRandom random = new SecureRandom();

    public byte[] generate(int length) {
        return generateRandom(length);
    }

    public static byte[] generateRandom(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }
}
