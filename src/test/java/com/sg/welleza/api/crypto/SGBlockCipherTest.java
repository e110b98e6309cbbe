/*
 * Checks that a 16-byte secret key from the factory encrypts with SEED in CBC mode under the fixed
 * IV that generate gives it. The ciphertext must then open with BouncyCastle's standard
 * SEED/CBC/PKCS5Padding, and also with a second SGBlockCipher whose key is rebuilt from the first
 * key's encoded form.
 */
package com.sg.welleza.api.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sg.welleza.api.SGAPI;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class SGBlockCipherTest {

    @BeforeClass
    public static void setUp() {
        SGAPI.init();
    }

    @Test
    public void seedCbcRoundTripWithTheFixedIvOfGenerate() throws Exception {
        SGSecretKey key = SGSecretKeyFactory.getInstance().generate(16);
        assertArrayEquals("0123456789012345".getBytes(), key.getIv());
        SGBlockCipher enc = new SGBlockCipher("SEED/CBC/PKCS5");
        // Mode 1 encrypts here and mode 2 below decrypts, the same values as Cipher.ENCRYPT_MODE
        // and Cipher.DECRYPT_MODE.
        enc.init(1, key);
        byte[] ct = enc.doFinal("random and password".getBytes());
        // The 19 plaintext bytes are padded up to two 16-byte SEED blocks, giving 32 ciphertext
        // bytes.
        assertEquals(32, ct.length);
        assertEquals("1.2.410.200004.1.4", enc.getAlgorithmOID());

        // the server side decrypts with the key and the IV it was sent
        Cipher bc = Cipher.getInstance("SEED/CBC/PKCS5Padding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
        bc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(), "SEED"), new IvParameterSpec("0123456789012345".getBytes()));
        assertArrayEquals("random and password".getBytes(), bc.doFinal(ct));

        SGBlockCipher dec = new SGBlockCipher("SEED/CBC/PKCS5");
        dec.init(2, SGSecretKeyFactory.getInstance().translate(key.getEncoded()));
        assertArrayEquals("random and password".getBytes(), dec.doFinal(ct));
    }
}
