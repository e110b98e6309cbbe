/*
 * Builds a PKCS#12 container with PKCS12Util from a test user's signing pair at index 0 and
 * key-management pair at index 1, encoded under a container password. SGPKCS12 then reads it back.
 * The checks cover the certificates, the key bytes, the errors for a wrong password or a missing
 * index, and the absent CA certificates.
 */
package com.sg.welleza.api.pkcs12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.io.IOException;

import org.junit.Test;

public class SGPKCS12Test {

    /** What CertImport reads: a wrong password fails load, and each index holds its pair. */
    @Test
    public void readsThePairsItWasGivenUnderThePassword() throws Exception {
        NpkiCA.User user = new NpkiCA("CN=Test CA,O=KISA,C=KR").issueUser("CN=Hong,OU=personal,O=yessign,C=kr", "홍길동", "8001011234567", "pw");
        SGCertificateFactory cf = SGCertificateFactory.getInstance();
        PKCS12Util util = new PKCS12Util();
        util.setCertificate(0, cf.generateCertificate(user.signCert.getEncoded()), new NPKIPrivateKey(user.signPriKey, 0, "pw"));
        util.setCertificate(1, cf.generateCertificate(user.kmCert.getEncoded()), new NPKIPrivateKey(user.kmPriKey, 0, "pw"));
        // The container password differs from the keys' own password "pw", which shows which
        // password each later read needs.
        byte[] p12 = util.encode("p12pw");

        SGPKCS12 pkcs12 = new SGPKCS12();
        try {
            pkcs12.load(p12, "wrong");
            fail("loaded with a wrong password");
        } catch (IOException expected) {
        }
        pkcs12.load(p12, "p12pw");
        assertArrayEquals(user.signCert.getEncoded(), pkcs12.getCertificate(0).getEncoded());
        assertArrayEquals(user.kmCert.getEncoded(), pkcs12.getCertificate(1).getEncoded());
        // The key bytes read out open with the container password and still hold the user's random
        // value, so the key comes out protected under "p12pw", not "pw".
        assertArrayEquals(user.random, new NPKIPrivateKey(pkcs12.getPrivateKeyBytes(0, "p12pw"), 0, "p12pw").getRandom());
        try {
            pkcs12.getPrivateKeyBytes(1, "wrong");
            fail("key read with a wrong password");
        } catch (SGCryptoException expected) {
        }
        try {
            // Only indexes 0 and 1 were set, so index 2 must throw SGPKCS12Exception.
            pkcs12.getCertificate(2);
            fail("a third pair");
        } catch (SGPKCS12Exception expected) {
        }
        // No CA certificates were added, and getCaPubs returns null for that case.
        assertNull(pkcs12.getCaPubs());
    }
}
