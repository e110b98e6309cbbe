/*
 * Tests SGCertificateFactory on certificates from a test CA. The certificates are read from DER
 * and PEM and their fields are checked. The tests also cover the VID check against an identity
 * number, random and name, a RAW certificate built from a bare public key, and an expired
 * certificate. The CA and user are created once and shared by all tests.
 */
package com.sg.welleza.api.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.key.impl.NPKICertificate;
import com.sg.welleza.common.util.Base64;

import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.Test;

public class SGCertificateFactoryTest {

    private static NpkiCA ca;
    private static NpkiCA.User user;

    @BeforeClass
    public static void setUp() throws Exception {
        ca = new NpkiCA("CN=Test CA,O=KISA,C=KR");
        user = ca.issueUser("CN=Hong,OU=personal,O=yessign,C=kr", "홍길동", "8001011234567", "pw");
    }

    @Test
    public void derCertificateIsReadWithItsFields() throws Exception {
        // The default factory reads DER and yields the NPKI implementation.
        SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(user.signCert.getEncoded());
        assertTrue(cert instanceof NPKICertificate);
        assertEquals("NPKI", cert.getType());
        assertEquals(user.signCert.getSerialNumber().toString(), cert.getSerialNumber());
        assertTrue(cert.getSubjectDN(), cert.getSubjectDN().contains("CN=Hong"));
        assertTrue(cert.getIssuerDN(), cert.getIssuerDN().contains("CN=Test CA"));
        assertEquals(3, cert.getVersion());
        // For the signing certificate index 0 is set and index 2 is not; the key-management
        // certificate in the PEM test has index 2 set.
        assertTrue(cert.getKeyUsage()[0]);
        assertFalse(cert.getKeyUsage()[2]);
        // The end date comes back as a 14-character string.
        assertEquals(14, cert.getEndDate().length());
        assertTrue(cert.validatePolicy(NpkiCA.POLICY));
        assertTrue(cert.checkValidity());
        assertArrayEquals(user.signCert.getEncoded(), cert.getEncoded());
    }

    @Test
    public void pemCertificateIsRead() throws Exception {
        // Line breaks are stripped from both sides in the comparison below, so the Base64 line
        // wrapping and \n versus \r\n endings do not matter.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encode(user.kmCert.getEncoded(), true) + "-----END CERTIFICATE-----\n";
        SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(pem.getBytes());
        assertArrayEquals(user.kmCert.getEncoded(), cert.getEncoded());
        assertTrue(cert.getKeyUsage()[2]);
        assertEquals(pem.replace("\n", ""), cert.toString().replaceAll("\r?\n", ""));
    }

    @Test
    public void vidIsCheckedAgainstIdnAndRandom() throws Exception {
        SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(user.signCert.getEncoded());
        // The random is accepted both as Base64 text and as raw bytes with the name; both forms
        // must match.
        cert.validateUser("8001011234567", Base64.encode(user.random));
        cert.validateUser("8001011234567", user.random, "홍길동");
        try {
            // The number differs in its last digit, and the refusal reports the message key
            // failVerifyHash.
            cert.validateUser("8001011234568", Base64.encode(user.random));
            fail("VID matched another identity number");
        } catch (SGCertificateException expected) {
            assertEquals("sg.certificate.failVerifyHash", expected.getMessage());
        }
        try {
            cert.validateUser("8001011234567", user.random, "김철수");
            fail("VID matched another name");
        } catch (SGCertificateException expected) {
            assertEquals("sg.certificate.invalidName", expected.getMessage());
        }
    }

    @Test
    public void rawCertificateValidatesNoUser() throws Exception {
        // The RAW factory takes an encoded public key; with no VID in it, any user check reports
        // noVid.
        SGCertificate cert = SGCertificateFactory.getInstance("RAW").generateCertificate(user.signKeys.getPublic().getEncoded());
        try {
            cert.validateUser("8001011234567", user.random, "홍길동");
            fail("user validated against a bare public key");
        } catch (SGCertificateException expected) {
            assertEquals("sg.certificate.noVid", expected.getMessage());
        }
    }

    @Test
    public void expiredCertificateIsNotValid() throws Exception {
        KeyPair keys = NpkiCA.newKeyPair();
        // Starts ten days ago and lasts 2, so it ended about eight days before now and
        // checkValidity returns false.
        byte[] expired = ca.issue("CN=Old,O=yessign,C=kr", keys, new Date(System.currentTimeMillis() - 10 * 86400000L), 2, null,
                false, KeyUsage.digitalSignature).getEncoded();
        assertFalse(SGCertificateFactory.getInstance("NPKI").generateCertificate(expired).checkValidity());
    }
}
