/*
 * Exercises the key-management crypto classes against the keys KMTestHome loads once for the
 * class: wrapping and deriving secret keys, SEED block encryption, signing, RSA decryption and
 * HMAC. Several checks cross over to the SG classes or the JCA, so each KM class must agree with
 * them on key bytes, padding and algorithm. store.transform supplies the key and IV bytes these
 * comparisons use.
 */
package com.ellazo.km;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** The key-management store's crypto with the keys CryptoInit loaded from the test home. */
public class KMCryptoTest {

    static KeyStore store;
    static final byte[] DATA = "key-management test data".getBytes();

    @BeforeClass
    public static void load() throws Exception {
        KMTestHome.init();
        store = KeyStore.getInstance();
    }

    /**
     * Verifies with SHA256withRSA and the certificate's public key; used for every signature check
     * below.
     */
    static boolean verify(SGCertificate cert, byte[] data, byte[] signature) throws Exception {
        SGSignVerifier verifier = new SGSignVerifier("SHA256withRSA");
        verifier.init(cert);
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    public void secretKeyWrappedToTheKmCertificateUnwrapsWithTheStoredKey() throws Exception {
        KMSecretKeyFactory factory = KMSecretKeyFactory.getInstance();
        KMSecretKey key = factory.generateSecretKey();
        byte[] wrapped = factory.wrapSecretKey(store.getCertificate(1), key);

        // Unwrapping with the default and with the explicit id server must both give back the same
        // key and IV.
        assertArrayEquals(store.transform(key).getKey(), store.transform(factory.unwrapSecretKey(wrapped)).getKey());
        assertArrayEquals(store.transform(key).getIv(), store.transform(factory.unwrapSecretKey(wrapped, "server")).getIv());
        try {
            // A key's plain encoding, not wrapped to the certificate, is refused with
            // IllegalArgumentException.
            factory.unwrapSecretKey(store.transform(key).getEncoded());
            fail("data not wrapped to the KM certificate was unwrapped");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void derivedKeyDependsOnPasswordAndSaltAndHasTheAskedLength() throws Exception {
        KMSecretKeyFactory factory = KMSecretKeyFactory.getInstance();
        byte[] k16 = store.transform(factory.generateSecretKey("pw".getBytes(), "salt".getBytes(), 16)).getKey();
        // Derivation is deterministic: the same password and salt give the same 16 bytes, and a
        // different salt gives different bytes.
        assertArrayEquals(k16, store.transform(factory.generateSecretKey("pw".getBytes(), "salt".getBytes(), 16)).getKey());
        assertFalse(Arrays.equals(k16, store.transform(factory.generateSecretKey("pw".getBytes(), "salt2".getBytes(), 16)).getKey()));
        byte[] k24 = store.transform(factory.generateSecretKey("pw".getBytes(), "salt".getBytes(), 24)).getKey();
        byte[] k32 = store.transform(factory.generateSecretKey("pw".getBytes(), "salt".getBytes(), 32)).getKey();
        assertEquals(24, k24.length);
        assertEquals(32, k32.length);
        // A longer key extends a shorter one: the first 16 of the 32 bytes equal the 16-byte key.
        assertArrayEquals(k16, Arrays.copyOf(k32, 16));
    }

    @Test
    public void blockCipherWithKmSecretKey() throws Exception {
        KMSecretKey key = KMSecretKeyFactory.getInstance().generateSecretKey();
        KMBlockCipher encryptor = new KMBlockCipher("SEED/CBC/PKCS5");
        // KMBlockCipher encrypts with the KM key and SGBlockCipher decrypts with its transformed
        // form, so both must agree on key, IV and SEED/CBC/PKCS5 padding.
        encryptor.init(1, key);
        byte[] encrypted = encryptor.doFinal(DATA);

        SGBlockCipher decryptor = new SGBlockCipher("SEED/CBC/PKCS5");
        decryptor.init(2, store.transform(key));
        assertArrayEquals(DATA, decryptor.doFinal(encrypted));
    }

    @Test
    public void kmSignerSignsWithTheStoredSignKey() throws Exception {
        KMSigner signer = new KMSigner("SHA256withRSA");
        // The private key at index 0 is paired with certificate 0, so the SHA256withRSA
        // verification must accept the signature.
        signer.init(KMKeyFactory.getInstance().getPrivateKey(0), store.getCertificate(0));
        byte[] signature = signer.sign(DATA);

        assertTrue(verify(store.getCertificate(0), DATA, signature));
        // The same signature over other data must fail.
        assertFalse(verify(store.getCertificate(0), "changed".getBytes(), signature));
    }

    @Test
    public void kmRsaCipherDecryptsWithTheStoredKmKey() throws Exception {
        SGRsaCipher encryptor = new SGRsaCipher();
        encryptor.init(store.getCertificate(1));
        byte[] encrypted = encryptor.doFinal(DATA);

        KMRsaCipher decryptor = new KMRsaCipher();
        // Encrypted to certificate 1 with SGRsaCipher and decrypted with the stored key at id
        // server, index 1.
        decryptor.init(KMKeyFactory.getInstance().getPrivateKey("server", 1));
        assertArrayEquals(DATA, decryptor.doFinal(encrypted));
    }

    @Test
    public void kmHMacIsHmacSha1WithTheSecretKey() throws Exception {
        KMSecretKey key = KMSecretKeyFactory.getInstance().generateSecretKey();
        KMHMac hmac = new KMHMac();
        hmac.init(key);

        Mac expected = Mac.getInstance("HmacSHA1");
        // The reference is the JCA HmacSHA1 over the transformed key bytes, so KMHMac's digest
        // must match it byte for byte.
        expected.init(new SecretKeySpec(store.transform(key).getKey(), "HmacSHA1"));
        assertArrayEquals(expected.doFinal(DATA), hmac.digest(DATA));
    }

    @Test
    public void kmKeyWrappersSignAndDecryptThroughSgSignerAndSgRsaCipher() throws Exception {
        SGPrivateKey signKey = SGKeyFactory.getInstance().generatePrivate(0);
        // The signing algorithm is taken from the certificate's own signature algorithm name, and
        // the KM keys go through the plain SG signer and cipher.
        SGSigner signer = new SGSigner(store.getCertificate(0).getSigAlgName());
        signer.init(signKey, store.getCertificate(0));
        signer.update(DATA);
        assertTrue(verify(store.getCertificate(0), DATA, signer.sign()));

        SGRsaCipher encryptor = new SGRsaCipher();
        encryptor.init(store.getCertificate(1));
        SGRsaCipher decryptor = new SGRsaCipher();
        decryptor.init(SGKeyFactory.getInstance().generatePrivate("server", 1));
        assertArrayEquals(DATA, decryptor.doFinal(encryptor.doFinal(DATA)));
    }

    @Test
    public void unknownKeyIdIsRefused() throws Exception {
        try {
            // An id with no stored keys gives SGCryptoException rather than a key.
            KMKeyFactory.getInstance().getPrivateKey("nobody", 0);
            fail("a key of an unknown id was given");
        } catch (SGCryptoException expected) {
        }
    }
}
