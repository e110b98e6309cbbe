/*
 * Runs the ConnectTest client against a RelayServer that is started once for the class on a free
 * local port with the test home's certificate set. One test runs main, pointed at the relay
 * through system properties, and expects the relay's error for the id that main sends. Another
 * walks through the auth code, the upload, the fetch, and a second fetch that the relay no longer
 * serves. The last test uses a relay certified by another CA and expects the handshake to be
 * refused.
 */
import static org.junit.Assert.*;

import com.ellazo.km.KMTestHome;
import com.ellazo.tls.AlertMessage;
import com.ellazo.tls.TlsCertificateSet;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relay.RelayServer;

/** ConnectTest against the relay stand-in. */
public class ConnectTestTest {

    static RelayServer relay;

    @BeforeClass
    public static void start() throws Exception {
        // Loads the test home's configuration before the relay's TlsCertificateSet is made.
        KMTestHome.init();
        relay = new RelayServer(new TlsCertificateSet(), 0, 0, 180);
        relay.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        relay.stop();
    }

    @Test
    public void mainGetsTheServersErrorForAnUnknownId() throws Exception {
        // Both properties are cleared in finally, so later tests never see them.
        System.setProperty("relay.address", "127.0.0.1");
        System.setProperty("relay.port", String.valueOf(relay.getPort()));
        try {
            ConnectTest.main(new String[0]);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("E100 ERROR: unknown id: 1234561233456", e.getMessage());
        } finally {
            System.clearProperty("relay.address");
            System.clearProperty("relay.port");
        }
    }

    @Test
    public void certificateSentFetchedAndConfirmed() throws Exception {
        ConnectTest cl = new ConnectTest("127.0.0.1", relay.getPort());
        String code = cl.getAuthCode("user1", "1111".getBytes(), "KT", "010-1234-5678");
        // The auth code is exactly twelve digits.
        assertTrue(code, code.matches("\\d{12}"));
        byte[] cert = KMTestHome.server.signCert.getEncoded();
        // sendCertificate answers with the same auth code that getAuthCode returned.
        assertEquals(code, new String(cl.sendCertificate("user1", "1111".getBytes(), cert, "encPri".getBytes())));
        assertArrayEquals(cert, cl.getCertificate("user1", "1111".getBytes()));
        try {
            // Once the copy has been fetched, the relay answers a second fetch with an E100 error.
            cl.getCertificate("user1", "1111".getBytes());
            fail("a confirmed copy is forgotten");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("E100 ERROR"));
        }
    }

    @Test
    public void relayOfAnotherCaIsRefused() throws Exception {
        RelayServer other = new RelayServer(KMTestHome.otherServer(), 0, 0, 180);
        other.start();
        try {
            new ConnectTest("127.0.0.1", other.getPort()).getAuthCode("user1", "1111".getBytes(), "KT", "010-1234-5678");
            fail("the id and secret went to a relay of another CA");
        } catch (IOException e) {
            // Alert 42 is TLS bad_certificate. The client refuses the other CA's server
            // certificate during the handshake, before getAuthCode sends anything.
            assertEquals(AlertMessage.getMessage((short) 42), e.getMessage());
        } finally {
            other.stop();
        }
    }
}
