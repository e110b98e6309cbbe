/*
 * Runs CMPUtil's issuance, renewal, recovery, revocation, hold and issuer fetch against a CmpCA
 * server backed by one NpkiCA, started once for the class and reached over HTTP on localhost. Each
 * test writes into its own temporary folder, reads the saved certificates and keys back with the
 * SG factories, and asks the server for confirmation or status by serial number. The static users
 * counter is shared across tests: newDN raises it and issued reads it, so a DN must be made before
 * issued registers it.
 */
package com.ellazo.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.SandboxProviders;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGKeyPairGenerator;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pki.CmpCA;
import zenvetia.core.crypto.x509.X509CertImpl;
import zenvetia.core.crypto.x509.ext.SubjectAltName;
import zenvetia.core.provider.ZenveTia;

/** The certificate jobs of CMPUtil against the CA stand-in (Robolectric: CMPUtil's default path is Android's). */
@RunWith(RobolectricTestRunner.class)
public class CMPUtilTest {

    private static final String PASSWORD = "pass1234!";
    private static final String IDN = "8001011234567";
    private static final String NAME = "홍길동";
    /**
     * Fills the 20-byte random of each request, which the saved signing key must carry back.
     */
    private static final SecureRandom rnd = new SecureRandom();

    private static NpkiCA ca;
    private static CmpCA server;
    private static String url;
    private static int users = 0;

    /**
     * A fresh folder per test, so each test's NPKI directory starts empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // Providers are swapped in before the CA keys are made, and swapped out only after the
        // server stops.
        SandboxProviders.swapIn();
        ca = new NpkiCA("CN=Test CA,O=yessign,C=kr");
        server = new CmpCA(ca.caKeys, ca.caCert);
        // The port that start(0) returns goes into the URL that every CMPConnection here uses.
        url = "http://localhost:" + server.start(0) + "/cmp";
    }

    @AfterClass
    public static void stop() {
        server.stop();
        SandboxProviders.swapOut();
    }

    private static String newDN() {
        // For example, the first call gives CN=User1 and the third gives CN=User3.
        return "CN=User" + (++users) + ",OU=personal,O=yessign,C=kr";
    }

    /** What the RA hands out and the app makes: reference number, auth code, a new signing key pair and its random. */
    private static UserInfo request(String ref, String authCode) {
        UserInfo ui = new UserInfo();
        ui.setReferNumber(ref);
        ui.setAuthCode(authCode);
        ui.setIdn(IDN);
        ui.setPassword(PASSWORD);
        // Each request carries a newly generated 1024-bit pair, so even a request with a null
        // reference and code has a pair of its own.
        ui.setSignKeyPair(SGKeyPairGenerator.getInstance(SGKeyPairGenerator.TYPE_NPKI).initialize(0, 1024, null).generateKeyPair());
        byte[] random = new byte[20];
        rnd.nextBytes(random);
        ui.setRandom(random);
        return ui;
    }

    private CMPUtil cmpUtil() throws Exception {
        return new CMPUtil(new CMPConnection(url), tmp.getRoot().getPath() + "/");
    }

    /** The NPKI directory saveCertificate wrote for dn (named by the certificate's subject DN as the library renders it). */
    private File dir(String dn) {
        // cn is the first RDN, for example CN=User1; matching it followed by a comma or at the end
        // keeps CN=User1 from matching CN=User12.
        String cn = dn.substring(0, dn.indexOf(','));
        for (File f : new File(tmp.getRoot(), "yessign/USER").listFiles()) if (f.getName().contains(cn + ",") || f.getName().endsWith(cn)) return f;
        throw new AssertionError("no directory for " + dn);
    }

    private static SGCertificate cert(File dir, String name) throws Exception {
        return SGCertificateFactory.getInstance().generateCertificate(new File(dir, name));
    }

    private static SGPrivateKey key(File dir, String name) throws Exception {
        // The private key files are decrypted with the same PASSWORD that the requests used.
        return SGKeyFactory.getInstance().generatePrivate(0, SGFile.readBytes(new File(dir, name).getPath()), PASSWORD);
    }

    private static BigInteger modulus(SGCertificate cert) {
        return ((RSAPublicKey) cert.getX509Certificate().getPublicKey()).getModulus();
    }

    private static BigInteger modulus(SGPrivateKey key) {
        return ((RSAPrivateKey) key.getPrivateKey()).getModulus();
    }

    /** An issued user, as the app holds it afterwards: current certificates and signing key from the saved files. */
    private UserInfo issued(String dn) throws Exception {
        // Reference and auth code come from the current counter, for example R3 and A3 after the
        // third newDN.
        String ref = "R" + users;
        server.register(ref, "A" + users, dn, NAME, IDN);
        UserInfo ui = request(ref, "A" + users);
        cmpUtil().doInitialize(ui);
        File dir = dir(dn);
        // holder gets its own new pair: renewal uses it as the next signing pair, while signCert
        // and signPriKey still hold the issued ones.
        UserInfo holder = request(null, null);
        holder.setSignCert(cert(dir, "signCert.der"));
        holder.setKmCert(cert(dir, "kmCert.der"));
        holder.setSignPriKey(key(dir, "signPri.key"));
        // The random read from the saved key replaces the holder's freshly drawn one.
        holder.setRandom(holder.getSignPriKey().getRandom());
        return holder;
    }

    @Test
    public void newPairIsIssuedWithReferenceAndAuthCodeAndSavedAsNpkiFiles() throws Exception {
        String dn = newDN();
        server.register("1001", "GOOD-CODE", dn, NAME, IDN);
        try {
            // A wrong code is refused with IllegalStateException, and the same reference then
            // succeeds with the right code.
            cmpUtil().doInitialize(request("1001", "WRONG-CODE"));
            fail("issued with a wrong auth code");
        } catch (IllegalStateException refused) {
            assertEquals("Invalid Response TagNo=23", refused.getMessage());
        }

        UserInfo ui = request("1001", "GOOD-CODE");
        cmpUtil().doInitialize(ui);

        File dir = dir(dn);
        SGCertificate signCert = cert(dir, "signCert.der");
        SGPrivateKey signKey = key(dir, "signPri.key");
        // The saved certificate and key must share one modulus, and it must be that of the pair
        // the request generated.
        assertEquals(modulus(signCert), modulus(signKey));
        assertEquals(((RSAPublicKey) ui.getSignKeyPair().getPublic()).getModulus(), modulus(signCert));
        assertArrayEquals(ui.getRandom(), signKey.getRandom());
        // validateUser is called with the IDN, the saved random and the name; any exception it
        // throws fails the test.
        signCert.validateUser(IDN, signKey.getRandom(), NAME);
        X509CertImpl read = (X509CertImpl) CertificateFactory.getInstance("X.509", ZenveTia.getProviderName())
                .generateCertificate(new ByteArrayInputStream(signCert.getX509Certificate().getEncoded()));
        SubjectAltName san = (SubjectAltName) read.getExtension("2.5.29.17");
        assertEquals(NAME, san.getName());
        assertArrayEquals(NpkiCA.vid(IDN, signKey.getRandom()), san.getVID());
        assertEquals(modulus(cert(dir, "kmCert.der")), modulus(key(dir, "kmPri.key")));
        // CaPubs must hold the CA certificate's exact encoding.
        assertArrayEquals(ca.caCert.getEncoded(), SGFile.readBytes(new File(dir, "CaPubs").getPath()));
        assertTrue(server.isConfirmed(new BigInteger(signCert.getSerialNumber())));
    }

    @Test
    public void renewalReplacesTheSigningCertificateAndKeepsTheKmOne() throws Exception {
        String dn = newDN();
        UserInfo ui = issued(dn);
        // Saved before the update so the KM certificate can be shown unchanged afterwards.
        String kmSerial = ui.getKmCert().getSerialNumber();

        cmpUtil().doUpdate(ui);

        SGCertificate renewed = cert(dir(dn), "signCert.der");
        assertNotEquals(ui.getSignCert().getSerialNumber(), renewed.getSerialNumber());
        // The renewed certificate carries the holder's new pair and replaces signCert.der and
        // signPri.key in the same directory.
        assertEquals(((RSAPublicKey) ui.getSignKeyPair().getPublic()).getModulus(), modulus(renewed));
        assertEquals(modulus(renewed), modulus(key(dir(dn), "signPri.key")));
        assertEquals(kmSerial, cert(dir(dn), "kmCert.der").getSerialNumber());
        assertTrue(server.isConfirmed(new BigInteger(renewed.getSerialNumber())));
    }

    @Test
    public void renewalSignedWithAnotherKeyIsRefused() throws Exception {
        UserInfo ui = issued(newDN());
        // The request is now signed with the new pair's key, which no current certificate matches.
        ui.setSignPriKey(ui.getSignKeyPair().getPrivate());
        try {
            cmpUtil().doUpdate(ui);
            fail("renewed without the current signing key");
        } catch (IllegalStateException refused) {
            assertEquals("Invalid Response TagNo=23", refused.getMessage());
        }
    }

    @Test
    public void recoveryBringsBackTheKmKeyWithANewSigningCertificate() throws Exception {
        String dn = newDN();
        UserInfo old = issued(dn);
        // The KM certificate bytes are kept, then the folder is emptied so that recovery rebuilds
        // the directory from nothing.
        byte[] kmCert = SGFile.readBytes(new File(dir(dn), "kmCert.der").getPath());
        tmp.delete();
        tmp.create();

        server.register("2002", "RECOVER", dn, NAME, IDN);
        cmpUtil().doRecovery(request("2002", "RECOVER"));

        assertArrayEquals(kmCert, SGFile.readBytes(new File(dir(dn), "kmCert.der").getPath()));
        // The recovered KM key matches the old KM certificate, while the signing key is new.
        assertEquals(modulus(old.getKmCert()), modulus(key(dir(dn), "kmPri.key")));
        SGCertificate signCert = cert(dir(dn), "signCert.der");
        assertEquals(modulus(signCert), modulus(key(dir(dn), "signPri.key")));
        // Recovery leaves the old signing certificate revoked and the new one good.
        assertEquals("revoked", server.status(new BigInteger(old.getSignCert().getSerialNumber())));
        assertEquals("good", server.status(new BigInteger(signCert.getSerialNumber())));
    }

    @Test
    public void revocationAndHold() throws Exception {
        UserInfo revoked = issued(newDN());
        UserInfo held = issued(newDN());

        cmpUtil().doRevocation(revoked);
        cmpUtil().doCertificateHold(held);

        assertEquals("revoked", server.status(new BigInteger(revoked.getSignCert().getSerialNumber())));
        // Revocation covers the KM certificate as well; hold is checked on the signing certificate
        // only.
        assertEquals("revoked", server.status(new BigInteger(revoked.getKmCert().getSerialNumber())));
        assertEquals("hold", server.status(new BigInteger(held.getSignCert().getSerialNumber())));
        try {
            // A revoked user's renewal is refused the same way a bad request is.
            cmpUtil().doUpdate(revoked);
            fail("renewed a revoked certificate");
        } catch (IllegalStateException refused) {
            assertEquals("Invalid Response TagNo=23", refused.getMessage());
        }
    }

    @Test
    public void issuerCertificateIsFetched() throws Exception {
        CMPConnection conn = new CMPConnection(url);
        conn.connect();
        try {
            // The connection is opened before and closed in finally around the one-argument
            // CMPUtil, and an empty UserInfo is enough for the fetch.
            assertArrayEquals(ca.caCert.getEncoded(), new CMPUtil(conn).getIssuerCert(new UserInfo()).getEncoded());
        } finally {
            conn.close();
        }
    }
}
