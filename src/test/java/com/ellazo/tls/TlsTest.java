/*
 * Runs TlsClient against TlsServer over loopback sockets. The server uses the certificates from
 * the test home's configuration, and the client uses a user issued by the test CA. For each test,
 * a background thread accepts connections one at a time. For each one it runs a server handshake
 * with the test's TlsSessionManager, answers one message with an echo: prefix, and closes. Any
 * server-side exception is kept in serverError for the test thread to check. Tests cover full and
 * resumed handshakes, verifier refusal, key usage and signature checks on the client certificate,
 * an empty client certificate list, the TLS 1.0 PRF, and the encoded CA name list.
 */
package com.ellazo.tls;

import static org.junit.Assert.*;

import com.ellazo.km.KMTestHome;
import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGKeyFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.Method;
import java.util.Random;

import org.bouncycastle.asn1.x509.X509Name;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** TlsClient against the first commit's TlsServer, with the server keys of the KM store. */
public class TlsTest {

    static TlsCertificateSet serverCerts;
    static NpkiCA.User user;
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty session store.
     */
    TlsSessionManager sessions = new TlsSessionManager();
    ServerSocket ss;
    /**
     * Written by the server thread and read by the test thread, which is why it is volatile.
     */
    volatile Exception serverError;

    @BeforeClass
    public static void home() throws Exception {
        KMTestHome.init();
        serverCerts = new TlsCertificateSet();
        user = KMTestHome.ca.issueUser("CN=client,OU=Test,O=Test,C=KR", "client", "8001011234567", "pass1234!");
    }

    /** A TlsServer per connection that answers each message with "echo:" and the message. */
    @Before
    public void serve() throws Exception {
        // Port 0 picks a free port, which the clients read back through getLocalPort.
        ss = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // stop ends this loop by closing the server socket. The accept that was blocked then
            // throws, and the isClosed check keeps that exception out of serverError.
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    TlsServer tls = new TlsServer(s.getInputStream(), s.getOutputStream());
                    tls.init(sessions, serverCerts, new AlwaysValidVerifyer());
                    tls.start();
                    byte[] buf = new byte[1000];
                    // A single read takes the whole message, so each message has to fit in one
                    // read of at most 1000 bytes.
                    int n = tls.getInputStream().read(buf);
                    tls.getOutputStream().write(("echo:" + new String(buf, 0, n)).getBytes());
                    tls.close();
                } catch (Exception e) {
                    if (!ss.isClosed()) serverError = e;
                }
            }
        });
        // A daemon thread, so a thread still blocked in accept cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws IOException {
        ss.close();
    }

    /**
     * Sends msg and returns what a single read brings back, which is the server's echo line.
     */
    private String exchange(TlsClient client, String msg) throws IOException {
        client.getOutputStream().write(msg.getBytes());
        InputStream in = client.getInputStream();
        byte[] buf = new byte[1000];
        int n = in.read(buf);
        return new String(buf, 0, n);
    }

    @Test
    public void handshakeDataBothWaysAndResumption() throws Exception {
        TlsSession first;
        try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
            TlsClient client = new TlsClient(s.getInputStream(), s.getOutputStream());
            first = client.connect(null, new AlwaysValidVerifyer());
            // A TLS session id is 32 bytes and a pre-master secret is 48.
            assertEquals(32, first.getId().length);
            assertEquals(48, first.getPreMasterSecret().length);
            assertEquals("echo:hello", exchange(client, "hello"));
            // The server closes after one echo, so the next read reaches the end of the stream.
            assertEquals(-1, client.getInputStream().read());
        }
        try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
            TlsClient client = new TlsClient(s.getInputStream(), s.getOutputStream());
            client.setSession(first);
            // On resumption, connect returns the very session object that was set, and the
            // server's store still holds a single session.
            assertSame(first, client.connect(null, new AlwaysValidVerifyer()));
            assertEquals("echo:again", exchange(client, "again"));
        }
        assertEquals(1, sessions.size());
        assertNull(serverError);
    }

    @Test
    public void unknownSessionGetsFullHandshake() throws Exception {
        try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
            TlsClient client = new TlsClient(s.getInputStream(), s.getOutputStream());
            // The server never issued this session, so it does not know the id and answers with a
            // full handshake and a new session.
            TlsSession stale = new TlsSession(new byte[32], new byte[48]);
            client.setSession(stale);
            TlsSession session = client.connect(null, new AlwaysValidVerifyer());
            assertNotSame(stale, session);
            assertEquals("echo:x", exchange(client, "x"));
        }
    }

    @Test
    public void serverCertificateRefusedByVerifyer() throws Exception {
        try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
            TlsClient client = new TlsClient(s.getInputStream(), s.getOutputStream());
            // The verifier refuses every server chain, so the client ends the handshake with alert
            // 42, bad_certificate.
            client.connect(null, certs -> false);
            fail();
        } catch (IOException e) {
            assertEquals(AlertMessage.getMessage((short) 42), e.getMessage());
        }
    }

    /** The user's signing and key-management certificates and keys. */
    private static SGCertificateSet userCertificates() throws Exception {
        SGCertificateSet cs = new SGCertificateSet();
        cs.setSignCertificate(SGCertificateFactory.getInstance().generateCertificate(user.signCert.getEncoded()));
        cs.setSignPrivateKey(SGKeyFactory.getInstance().generatePrivate(0, user.signPriKey, "pass1234!"));
        cs.setKmCertificate(SGCertificateFactory.getInstance().generateCertificate(user.kmCert.getEncoded()));
        cs.setKmPrivateKey(SGKeyFactory.getInstance().generatePrivate(0, user.kmPriKey, "pass1234!"));
        return cs;
    }

    /** A signing certificate is taken with its CertificateVerify; a key-management one is refused (alert 46). */
    @Test
    public void clientCertificateKeyUsage() throws Exception {
        SGCertificateSet cs = userCertificates();
        try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
            TlsClient client = new TlsClient(s.getInputStream(), s.getOutputStream());
            client.connect(new TlsCertificateSet(cs), new AlwaysValidVerifyer());
            assertEquals("echo:signed", exchange(client, "signed"));
        }
        // The key-management certificate now sits in the signing slot. The server answers with
        // alert 46, unsupported_certificate.
        cs.setSignCertificate(cs.getKmCertificate());
        assertRefused(cs, "km", (short) 46);
    }

    /** A CertificateVerify that the certificate's key did not make (the set holds the user's other key) is refused (alert 51). */
    @Test
    public void certificateVerifyByAnotherKey() throws Exception {
        SGCertificateSet cs = userCertificates();
        // The signing certificate is kept, but the CertificateVerify is signed with the
        // key-management key. That gives alert 51, decrypt_error.
        cs.setSignPrivateKey(cs.getKmPrivateKey());
        assertRefused(cs, "other key", (short) 51);
    }

    /** The client of these certificates sends text, and the server refuses it with the alert. */
    private void assertRefused(SGCertificateSet cs, String text, short alert) throws Exception {
        try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
            TlsClient client = new TlsClient(s.getInputStream(), s.getOutputStream());
            client.connect(new TlsCertificateSet(cs), new AlwaysValidVerifyer());
            // The client may see the failure during the handshake or only on this exchange. Either
            // way it is an IOException.
            exchange(client, text);
            fail();
        } catch (IOException e) {
            // Waits up to 50 times 100 ms, five seconds in all, for the server thread to store its
            // exception. The client can see the closed connection before that happens.
            for (int i = 0; i < 50 && serverError == null; i++) Thread.sleep(100);
            assertEquals(AlertMessage.getMessage(alert), serverError.getMessage());
        }
    }

    /** A client without a certificate answers the request with an empty list (TLS 1.0, 7.4.6) and goes on without one. */
    @Test
    public void emptyClientCertificateList() throws Exception {
        SGCertificateSet cs = userCertificates();
        TlsCertificateSet none = new TlsCertificateSet(cs) {
            @Override
            public byte[] getTlsCertificates(int type) {
                // A certificate_list starts with a 3-byte length, so three zero bytes encode a
                // list with no entries.
                return new byte[3];
            }
        };
        try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
            TlsClient client = new TlsClient(s.getInputStream(), s.getOutputStream());
            client.connect(none, new AlwaysValidVerifyer());
            assertEquals("echo:none", exchange(client, "none"));
        }
        assertNull(serverError);
    }

    /** The TLS 1.0 PRF, checked against BouncyCastle's for an odd and an even secret length. */
    @Test
    public void prfIsTls10() throws Exception {
        // BouncyCastle's PRF is not public, so it is reached by reflection as the reference
        // result.
        Method bc = org.bouncycastle.crypto.tls.TlsUtils.class.getDeclaredMethod("PRF", byte[].class, String.class, byte[].class, int.class);
        bc.setAccessible(true);
        // With an odd length (47), the two halves of the secret that TLS 1.0 gives to MD5 and
        // SHA-1 share the middle byte. With 48 they split evenly.
        for (int len : new int[] { 47, 48 }) {
            byte[] secret = new byte[len];
            // Seeding with len makes each secret the same on every run.
            new Random(len).nextBytes(secret);
            // 104 bytes is not a multiple of MD5's 16-byte output or SHA-1's 20-byte output, so
            // both expansions are truncated.
            byte[] out = new byte[104];
            TlsUtils.PRF(secret, TlsUtils.toByteArray("key expansion"), "seed".getBytes(), out);
            assertArrayEquals((byte[]) bc.invoke(null, secret, "key expansion", "seed".getBytes(), 104), out);
        }
    }

    /** The CertificateRequest's authority list holds each CA name once, as an opaque16. */
    @Test
    public void authorityListHoldsEachNameOnce() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(AuthorityPolicy.getInstance().encode());
        X509Name kisa = new X509Name(true, "CN=KISA RootCA 1,OU=Korea Certification Authority Central,O=KISA,C=KR");
        assertArrayEquals(kisa.getDEREncoded(), TlsUtils.readOpaque16(in));
        // Nothing follows the first opaque16, so the list holds that single name.
        assertEquals(0, in.available());
    }
}
