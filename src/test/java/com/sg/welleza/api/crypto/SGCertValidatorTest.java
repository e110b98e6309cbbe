/*
 * Tests certificate validation by CRL and by OCSP, and chain download, against a local LDAP
 * directory and two OCSP responders. setUp runs once per class. It builds the test CA, a second CA
 * and a sub CA under the test CA, and issues good, revoked, expired and foreign certificates. It
 * publishes CA certificates and a CRL in the directory, then starts the responders, which tearDown
 * closes. All tests share these static fixtures and the process-wide trust anchor list, which
 * setUp appends to and one test clears and restores. The fails helper asserts that a validation is
 * refused and returns the joined messages of the exception and its causes, which tests search for
 * the reason.
 */
package com.sg.welleza.api.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellazo.km.KMTestHome;
import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.crypto.impl.OCSPCertValidator;
import com.sg.welleza.api.crypto.impl.OCSPCertValidator2;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pki.LdapDirectory;
import pki.OcspResponder;

/**
 * Validation as callers do it, against the stand-ins: the test CA's certificate and CRL in an LDAP
 * directory, and its OCSP responder. The test CA joins the configuration's trust anchors, against which
 * the OCSP responder's certificate is validated by its CRL.
 */
public class SGCertValidatorTest {

    /**
     * Both the test CA's subject and the directory entry that holds its certificate, so a lookup
     * by the issuer name of the CA's certificates finds it.
     */
    private static final String CA_DN = "CN=Test CA,O=KISA,C=KR";
    private static NpkiCA ca, other;
    private static NpkiCA.User user, subUser;
    private static X509Certificate revoked, expired, stranger;
    private static LdapDirectory directory;
    private static OcspResponder responder, caResponder;

    @BeforeClass
    public static void setUp() throws Exception {
        KMTestHome.init(); // the configuration of a run (signature algorithm SHA256withRSA), whatever ran before
        directory = new LdapDirectory(0, "C=KR");
        String crlDN = "CN=crl1,OU=dp,O=KISA,C=KR";
        // The URL is built from the port the directory reports, so it can only be formed after the
        // directory is created.
        String crlUrl = "ldap://127.0.0.1:" + directory.getPort() + "/" + crlDN + "?certificateRevocationList;binary";
        ca = new NpkiCA(CA_DN);
        other = new NpkiCA("CN=Other CA,O=KISA,C=KR");
        // The configuration takes trust anchors as file paths, so the CA certificate is first
        // written to a temporary DER file.
        java.io.File anchor = java.io.File.createTempFile("test-ca", ".der");
        java.nio.file.Files.write(anchor.toPath(), ca.caCert.getEncoded());
        com.ellazo.crypto.config.CryptoConfig.getInstance().getCertValidation().getTrustAnchors().add(anchor.getPath());
        // These extensions go into each CA's map before any certificate is issued below, so the
        // issued certificates carry an authority key identifier and the one CRL distribution
        // point; the second CA points at the same CRL, which the test CA signs.
        for (NpkiCA c : new NpkiCA[] {ca, other}) {
            c.extensions.put(X509Extensions.AuthorityKeyIdentifier, new AuthorityKeyIdentifierStructure(c.caCert));
            c.extensions.put(X509Extensions.CRLDistributionPoints, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
                    new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null)}));
        }
        NpkiCA sub = new NpkiCA("CN=Sub CA,O=KISA,C=KR", ca); // signs its OCSP responses itself, without certificates
        // The sub CA copies the test CA's map, which at this point holds only the key identifier
        // and distribution point, then replaces the key identifier with one taken from its own
        // certificate.
        sub.extensions.putAll(ca.extensions);
        sub.extensions.put(X509Extensions.AuthorityKeyIdentifier, new AuthorityKeyIdentifierStructure(sub.caCert));
        subUser = sub.issueUser("CN=Kim,OU=personal,O=KISA,C=KR", "김철수", "8001011234568", "pw");
        // Stored under its own DN so its certificate can be fetched from the directory by the
        // issuer name in subUser's certificate.
        directory.put("CN=Sub CA,O=KISA,C=KR", "cACertificate;binary", sub.caCert.getEncoded());
        user = ca.issueUser("CN=Hong,OU=personal,O=KISA,C=KR", "홍길동", "8001011234567", "pw");
        KeyPair keys = user.signKeys;
        // The revoked, expired and foreign certificates reuse the user's signing key pair; they
        // differ only in issuer, dates or CRL entry.
        revoked = ca.issue("CN=Revoked,OU=personal,O=KISA,C=KR", keys, new Date(), 365, null, false, KeyUsage.digitalSignature);
        // Starts 10 * 86400000 ms, ten days, before now and lasts 1, so it ended about nine days
        // ago and must be reported as expired.
        expired = ca.issue("CN=Expired,OU=personal,O=KISA,C=KR", keys, new Date(System.currentTimeMillis() - 10 * 86400000L), 1, null, false, KeyUsage.digitalSignature);
        stranger = other.issue("CN=Stranger,OU=personal,O=KISA,C=KR", keys, new Date(), 365, null, false, KeyUsage.digitalSignature);
        // The OCSP signing purpose is added only after the user certificates are issued, so only
        // the responder certificate issued next carries it.
        ca.extensions.put(X509Extensions.ExtendedKeyUsage, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
        KeyPair responderKeys = NpkiCA.newKeyPair();
        X509Certificate responderCert = ca.issue("CN=OCSP,O=KISA,C=KR", responderKeys, new Date(), 365, null, false, KeyUsage.digitalSignature);

        // The CRL lists only the revoked certificate, with reason keyCompromise, which the tests
        // look for in the messages; it is valid for one day from now.
        X509V2CRLGenerator crlGen = new X509V2CRLGenerator();
        crlGen.setIssuerDN(ca.caCert.getSubjectX500Principal());
        crlGen.setThisUpdate(new Date());
        crlGen.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        crlGen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        crlGen.addCRLEntry(revoked.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        X509CRL crl = crlGen.generate(ca.caKeys.getPrivate(), "BC");

        directory.put(CA_DN, "cACertificate;binary", ca.caCert.getEncoded());
        directory.put(other.caCert.getSubjectX500Principal().getName(), "cACertificate;binary", other.caCert.getEncoded());
        directory.put(crlDN, "certificateRevocationList;binary", crl.getEncoded());
        // Serials the responder knows. The foreign certificate's serial is not among them, and the
        // OCSP tests expect UNKNOWN for it.
        List<BigInteger> issued = Arrays.asList(user.signCert.getSerialNumber(), user.kmCert.getSerialNumber(),
                revoked.getSerialNumber(), responderCert.getSerialNumber());
        // Signs its responses with a delegated responder certificate from the test CA and accepts
        // the password login lms/secret.
        responder = new OcspResponder(0, ca.caCert, crl, issued, responderCert, responderKeys.getPrivate(),
                Collections.singletonMap("lms", "secret"));
        // Issuer and signer are both the sub CA, so its responses are signed by the issuing CA
        // itself; it knows only subUser's signing certificate.
        caResponder = new OcspResponder(0, sub.caCert, crl, Collections.singletonList(subUser.signCert.getSerialNumber()),
                sub.caCert, sub.caKeys.getPrivate(), Collections.singletonMap("lms", "secret"));
    }

    @AfterClass
    public static void tearDown() {
        directory.close();
        responder.close();
        caResponder.close();
    }

    private static SGCertificate sg(X509Certificate cert) throws Exception {
        return SGCertificateFactory.getInstance().generateCertificate(cert.getEncoded());
    }

    /** The certificate's validation fails; the messages of the exception and its causes. */
    private static String fails(SGCertValidator validator, X509Certificate cert) throws Exception {
        try {
            validator.validate(sg(cert));
        } catch (CertValidatorException e) {
            StringBuilder messages = new StringBuilder();
            // Walks the whole cause chain because the reason, such as the CRL reason, may sit in a
            // wrapped exception; a cause without a message appends "null".
            for (Throwable t = e; t != null; t = t.getCause()) messages.append(t.getMessage()).append('\n');
            return messages.toString();
        }
        fail(cert.getSubjectX500Principal() + " validated");
        // Unreachable, since fail throws an AssertionError; it satisfies the compiler.
        return null;
    }

    private static SGCertValidator crlValidator() throws Exception {
        CRLValidateParameter param = new CRLValidateParameter();
        // The anchor is given explicitly here instead of coming from the configuration.
        param.setTrustAnchor(Collections.singletonList(sg(ca.caCert)));
        SGCertValidator validator = new SGCertValidator();
        validator.init(param);
        return validator;
    }

    @Test
    public void crlValidationPassesAValidCertificateAndNoOther() throws Exception {
        SGCertValidator validator = crlValidator();
        validator.validate(sg(user.signCert));
        // The array form checks several certificates in one call; the anchor certificate itself
        // also passes.
        validator.validate(new SGCertificate[] {sg(user.kmCert), sg(ca.caCert)});

        String message = fails(validator, revoked);
        assertTrue(message, message.contains("keyCompromise"));
        message = fails(validator, expired);
        assertTrue(message, message.contains("expired"));
        // Issued by the second CA, which is no anchor, so it must fail; its message is not
        // checked.
        fails(validator, stranger);
    }

    @Test
    public void crlValidationWithoutATrustAnchorFails() throws Exception {
        // This list is shared by the whole process. It is emptied only inside the try, and the
        // finally block restores it, so later tests in any order still see the anchor.
        List anchors = com.ellazo.crypto.config.CryptoConfig.getInstance().getCertValidation().getTrustAnchors();
        List saved = new java.util.ArrayList(anchors);
        anchors.clear();
        try {
            // No init call, so the validator relies on the configuration alone and must report
            // that it has no anchor.
            String message = fails(new SGCertValidator(), user.signCert);
            assertTrue(message, message.contains("no trust anchor"));
        } finally {
            anchors.addAll(saved);
        }
    }

    @Test
    public void ocspValidationWithSignatureLogin() throws Exception {
        OCSPValidateParameter param = new OCSPValidateParameter();
        param.setURL(responder.getURL());
        param.setSignatureLogin(sg(user.signCert), SGKeyFactory.getInstance().generatePrivate(user.signPriKey, "pw"));
        SGCertValidator validator = new SGCertValidator(SGCertValidator.TYPE_OCSP);
        validator.init(param);

        validator.validate(sg(user.signCert));
        String message = fails(validator, revoked);
        assertTrue(message, message.contains("is revoked at") && message.contains("keyCompromise"));
        message = fails(validator, stranger);
        assertTrue(message, message.contains("UNKNOWN"));
    }

    @Test
    public void ocspValidationWithPasswordLoginAndTheResponderByIssuer() throws Exception {
        OCSPValidateParameter param = new OCSPValidateParameter();
        // Maps the responder URL to the user certificate's issuer, so the responder is chosen by
        // issuer rather than used for every certificate.
        param.setURL(user.signCert.getIssuerDN().getName(), responder.getURL());
        param.setPasswordLogin("lms", "secret");
        SGCertValidator validator = new SGCertValidator(SGCertValidator.TYPE_OCSP);
        validator.init(param);
        validator.validate(sg(user.signCert));

        // The parameter is changed after init, and the same validator is then refused, so the
        // login is taken from the parameter at each validate.
        param.setPasswordLogin("lms", "wrong");
        String message = fails(validator, user.signCert);
        assertTrue(message, message.contains("Request unauthorized"));
    }

    @Test
    public void ocspValidator2() throws Exception {
        OCSPValidateParameter param = new OCSPValidateParameter();
        param.setURL(responder.getURL());
        param.setSignatureLogin(sg(user.signCert), SGKeyFactory.getInstance().generatePrivate(user.signPriKey, "pw"));
        OCSPCertValidator2 validator = new OCSPCertValidator2();
        validator.init(param);
        validator.validate(sg(user.signCert));

        // Each refused certificate gets a fresh validator initialised from the same parameter.
        for (X509Certificate cert : new X509Certificate[] {revoked, stranger}) {
            validator = new OCSPCertValidator2();
            validator.init(param);
            try {
                validator.validate(sg(cert));
                fail(cert.getSubjectX500Principal() + " validated");
            } catch (CertValidatorException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(cert == revoked ? "keyCompromise" : "UNKNOWN"));
            }
        }
        // Runs on the validator that has just refused the foreign certificate, so a refusal must
        // leave nothing behind that fails the next good certificate.
        validator.validate(sg(user.signCert)); // a good certificate after a refused one, on the same validator
    }

    @Test
    public void ocspResponseSignedByTheIssuingCAWithoutCertificates() throws Exception {
        OCSPValidateParameter param = new OCSPValidateParameter();
        param.setURL(caResponder.getURL());
        param.setSignatureLogin(sg(subUser.signCert), SGKeyFactory.getInstance().generatePrivate(subUser.signPriKey, "pw"));
        OCSPCertValidator validator = new OCSPCertValidator();
        validator.init(param);
        // Both validator classes must accept a response signed by the issuing CA's own key with no
        // certificates attached.
        validator.validate(sg(subUser.signCert));
        OCSPCertValidator2 validator2 = new OCSPCertValidator2();
        validator2.init(param);
        validator2.validate(sg(subUser.signCert));
    }

    @Test
    public void ocspResponderOverHttpsWithAnUntrustedCertificateGetsNoRequest() throws Exception {
        KeyPair keys = NpkiCA.newKeyPair();
        X509Certificate cert = other.issue("CN=127.0.0.1,O=KISA,C=KR", keys, new Date(), 365,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")), false, KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "pw".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random leave the server side to the defaults; the server only
        // presents its key.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicInteger requests = new AtomicInteger();
        // Counts every request that reaches the handler and answers 500; the count must stay zero,
        // meaning the TLS handshake fails before the password is sent.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            OCSPValidateParameter param = new OCSPValidateParameter();
            param.setURL("https://127.0.0.1:" + server.getAddress().getPort() + "/");
            param.setPasswordLogin("lms", "secret");
            SGCertValidator validator = new SGCertValidator(SGCertValidator.TYPE_OCSP);
            validator.init(param);
            fails(validator, user.signCert);
            assertEquals("requests with the password to a server of another CA", 0, requests.get());
        } finally {
            // Stops at once with no grace period, also when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void ocspValidatorValidatesAGoodCertificateAfterARevokedOne() throws Exception {
        OCSPValidateParameter param = new OCSPValidateParameter();
        param.setURL(responder.getURL());
        param.setPasswordLogin("lms", "secret");
        OCSPCertValidator validator = new OCSPCertValidator();
        validator.init(param);
        try {
            // Refused by status; the catch deliberately ignores the message.
            validator.validate(sg(revoked));
            fail("revoked certificate validated");
        } catch (CertValidatorException expected) {
        }
        // Must pass on the same validator after a refusal.
        validator.validate(sg(user.signCert));
    }

    @Test
    public void chainDownloadedFromTheDirectory() throws Exception {
        // The chain is the user certificate followed by its CA certificate, downloaded from the
        // directory under the issuer DN.
        List chain = new SGCertPath().getCetficiateChain(sg(user.signCert));
        assertEquals(2, chain.size());
        assertArrayEquals(user.signCert.getEncoded(), ((SGCertificate) chain.get(0)).getEncoded());
        assertArrayEquals(ca.caCert.getEncoded(), ((SGCertificate) chain.get(1)).getEncoded());
    }
}
