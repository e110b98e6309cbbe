/*
 * Issues a test user from an in-memory test CA once per class and reads its signing and
 * key-management certificates and its password-protected private keys through the API factories.
 * The static fields share what setUp builds between the two tests. The checks are that SGSigner's
 * signatures verify with both the JDK and SGSignVerifier, and that SGRsaCipher round-trips data
 * encrypted to the key-management certificate.
 */
package com.sg.welleza.api.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.security.Signature;

import org.junit.BeforeClass;
import org.junit.Test;

/** Signing and RSA encryption as the app does them: key and certificate read through the API. */
public class SGSignerTest {

    private static SGCertificate signCert, kmCert;
    private static SGPrivateKey signKey, kmKey;
    private static NpkiCA.User user;

    @BeforeClass
    public static void setUp() throws Exception {
        user = new NpkiCA("CN=Test CA,O=KISA,C=KR").issueUser("CN=Hong,OU=personal,O=yessign,C=kr", "홍길동", "8001011234567", "pw");
        signCert = SGCertificateFactory.getInstance().generateCertificate(user.signCert.getEncoded());
        kmCert = SGCertificateFactory.getInstance().generateCertificate(user.kmCert.getEncoded());
        // The private keys in user stay encrypted and are opened here with the password "pw" they
        // were issued under.
        signKey = SGKeyFactory.getInstance().generatePrivate(0, user.signPriKey, "pw");
        kmKey = SGKeyFactory.getInstance().generatePrivate(0, user.kmPriKey, "pw");
    }

    @Test
    public void signatureWithTheCertificatesAlgorithmVerifies() throws Exception {
        SGSigner signer = new SGSigner(signCert.getSigAlgName());
        signer.init(signKey, signCert);
        signer.update("login challenge".getBytes());
        byte[] sig = signer.sign();
        signer.doFinal();

        // A plain JDK verifier with the certificate's public key shows the signature is standard
        // SHA256withRSA, not a format only the API can read.
        Signature jdk = Signature.getInstance("SHA256withRSA");
        jdk.initVerify(user.signCert.getPublicKey());
        jdk.update("login challenge".getBytes());
        assertTrue(jdk.verify(sig));

        SGSignVerifier verifier = new SGSignVerifier("SHA256withRSA");
        verifier.init(signCert);
        verifier.update("login challenge".getBytes());
        assertTrue(verifier.verify(sig));

        verifier = new SGSignVerifier(signCert.getSigAlgName());
        verifier.init(signCert);
        verifier.update("login challengE".getBytes());
        // A single changed character must make verification fail.
        assertFalse(verifier.verify(sig));
    }

    @Test
    public void rsaEncryptsToTheCertificateAndDecryptsWithItsKey() throws Exception {
        for (String alg : new String[] { "RSA", "RSA-OAEPv2_1" }) {
            SGRsaCipher cipher = new SGRsaCipher(alg);
            cipher.init(kmCert);
            byte[] enc = cipher.doFinal("0123456789012345".getBytes());
            // Both algorithm names give 256 bytes, because RSA output is as long as the
            // key-management key's modulus, which is 2048 bits here.
            assertEquals(256, enc.length);

            cipher = new SGRsaCipher(alg);
            cipher.init(kmKey);
            // Decrypting with the matching private key must return the same 16 bytes, and alg
            // names the failing algorithm in the assertion message.
            assertArrayEquals(alg, "0123456789012345".getBytes(), cipher.doFinal(enc));
        }
    }
}
