/*
 * Issues a user from a test CA whose names sit under the GPKI branch. SGCertificateFactory must
 * read the signing certificate as a GPKICertificate carrying the subject, serial, RSA key, key
 * usage, validity and policy that the CA put in. The private key, opened through the GPKI key
 * factory, must sign data that SGSignVerifier accepts only when the data is unchanged.
 */
package com.sg.welleza.api.key.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import org.junit.BeforeClass;
import org.junit.Test;

public class GPKICertificateTest {

    private static NpkiCA.User user;

    @BeforeClass
    public static void setUp() throws Exception {
        user = new NpkiCA("CN=GPKI Root,OU=GPKI,O=Government of Korea,C=KR")
                .issueUser("CN=Kim,OU=people,OU=GPKI,O=Government of Korea,C=KR", "김철수", "7001011234567", "gpw");
    }

    @Test
    public void gpkiCertificateIsReadAndItsRsaKeySignsThroughTheApi() throws Exception {
        SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(user.signCert.getEncoded());
        // No type is passed to the factory, so the GPKI class is chosen from the certificate's own
        // content.
        assertTrue(cert instanceof GPKICertificate);
        assertEquals("GPKI", cert.getType());
        assertTrue(cert.getSubjectDN(), cert.getSubjectDN().startsWith("CN=Kim,OU=people,OU=GPKI"));
        // The serial comes back as a decimal string, compared with BigInteger.toString of the JDK
        // certificate's serial.
        assertEquals(user.signCert.getSerialNumber().toString(), cert.getSerialNumber());
        assertEquals("RSA", cert.getKeyAlgorithm());
        // Bit 0 is set and bit 2 is clear; in X.509 key-usage order these are digitalSignature and
        // keyEncipherment.
        assertTrue(cert.getKeyUsage()[0]);
        assertFalse(cert.getKeyUsage()[2]);
        assertTrue(cert.checkValidity());
        assertTrue(cert.validatePolicy(NpkiCA.POLICY));
        assertEquals(NpkiCA.POLICY, cert.getExtension().getPolicyOid());

        SGPrivateKey key = SGKeyFactory.getInstance("GPKI").generatePrivate(0, user.signPriKey, "gpw");
        SGSigner signer = new SGSigner(cert.getSigAlgName());
        signer.init(key, cert);
        signer.update("document".getBytes());
        byte[] sig = signer.sign();

        SGSignVerifier verifier = new SGSignVerifier(cert.getSigAlgName());
        verifier.init(cert);
        verifier.update("document".getBytes());
        assertTrue(verifier.verify(sig));
        // init is called again before the changed input so the verifier starts fresh after the
        // previous verify.
        verifier.init(cert);
        verifier.update("documenT".getBytes());
        assertFalse(verifier.verify(sig));
    }
}
