/*
 * Tests SGKeyFactory reading password-encrypted private keys issued by a test CA. The tests check
 * the key's random and that it matches the public key, refusal of a wrong password, and password
 * change on a freshly generated key pair. They also check that a RAW key round-trips through
 * getKeySpec.
 */
package com.sg.welleza.api.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.exception.SGCryptoException;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

public class SGKeyFactoryTest {

    private static NpkiCA.User user;

    @BeforeClass
    public static void setUp() throws Exception {
        // The user is issued once, and its key is encrypted with this password.
        user = new NpkiCA("CN=Test CA,O=KISA,C=KR").issueUser("CN=Hong,OU=personal,O=yessign,C=kr", "홍길동", "8001011234567", "pass1234!");
    }

    @Test
    public void npkiKeyReadsWithItsPasswordAndGivesItsRandom() throws Exception {
        SGPrivateKey key = SGKeyFactory.getInstance().generatePrivate(0, user.signPriKey, "pass1234!");
        assertEquals("NPKI", key.getKeyType());
        assertArrayEquals(user.random, key.getRandom());
        // Equal RSA moduli show that the decrypted private key belongs to the issued public key.
        assertEquals(((RSAPublicKey) user.signKeys.getPublic()).getModulus(), ((RSAPrivateKey) key.getPrivateKey()).getModulus());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            SGKeyFactory.getInstance().generatePrivate(0, user.signPriKey, "wrong");
            fail("key read with a wrong password");
        } catch (SGCryptoException expected) {
            // The refusal reports the message key invalidPassword.
            assertEquals("sg.certificate.invalidPassword", expected.getMessage());
        }
    }

    @Test
    public void generatedKeyPairEncryptsAndReadsBack() throws Exception {
        SGKeyPair pair = SGKeyPairGenerator.getInstance(SGKeyPairGenerator.TYPE_NPKI).initialize(0, 1024, null).generateKeyPair();
        // An arbitrary 10-byte random that must come back unchanged after encryption and the
        // password change.
        byte[] random = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
        byte[] encrypted = new SGPrivateKeyGenerator(pair.getPrivate().getPrivateKey()).generate("first", random).getEncoded();
        // The key is re-encrypted under "second"; after this, "first" must no longer open the
        // result.
        byte[] changed = SGPrivateKeyUtils.changePassword(encrypted, "first", "second");

        SGPrivateKey key = SGKeyFactory.getInstance().generatePrivate(changed, "second");
        assertArrayEquals(random, key.getRandom());
        assertEquals(((RSAPublicKey) pair.getPublic()).getModulus(), ((RSAPrivateKey) SGPrivateKeyUtils.getPrivateKey(key, "second")).getModulus());
        try {
            SGKeyFactory.getInstance().generatePrivate(changed, "first");
            fail("old password still opens the key");
        } catch (SGCryptoException expected) {
        }
    }

    /** A RAW key as a java.security.Key, the type the factory's getKeySpec takes. */
    static class RawKey extends com.sg.welleza.api.key.impl.RAWPrivateKey implements java.security.Key {
        /**
         * The two methods below complete the java.security.Key interface with fixed values.
         */
        RawKey(java.security.PrivateKey key, byte[] random) { super(0, key, random); }
        public String getAlgorithm() { return "RSA"; }
        public String getFormat() { return "PKCS#8"; }
    }

    @Test
    public void rawKeyGivesItsKeySpec() throws Exception {
        SGKeyFactory factory = SGKeyFactory.getInstance("RAW");
        // The RAW key is turned into a spec and back; the random surviving the round trip shows
        // the spec carries it.
        java.security.spec.KeySpec spec = factory.getKeySpec(new RawKey(user.signKeys.getPrivate(), user.random), null);
        assertArrayEquals(user.random, factory.generatePrivate(spec).getRandom());
    }
}
