/*
 * Checks RequestServerConnection against a RelayServer on a free local port. The first test runs
 * the whole certificate copy (auth code, upload, fetch and confirmation) and checks that every
 * later connection resumed the first TLS session. The second test expects a relay certified by
 * another CA to be refused with a bad_certificate alert before the credential goes out.
 */
package com.ellazo.android.util;

import static org.junit.Assert.*;

import com.ellazo.km.KMTestHome;
import com.ellazo.tls.AlertMessage;
import com.ellazo.tls.TlsCertificateSet;

import java.io.IOException;

import org.junit.Test;

import relay.RelayServer;

/** RequestServerConnection against the relay stand-in. */
public class RequestServerConnectionTest {

    @Test
    public void certificateCopyOnResumedSessions() throws Exception {
        KMTestHome.init();
        RelayServer relay = new RelayServer(new TlsCertificateSet(), 0, 0, 180);
        relay.start();
        try {
            RequestServerConnection rsc = new RequestServerConnection("127.0.0.1", relay.getPort());
            // Ends the first connection while keeping its session, so that the following calls can
            // resume it.
            rsc.sessionClose();
            byte[] credential = "phone credential".getBytes();
            String code = rsc.getAuthCode("CN=user", credential, "KT", "encrypted");
            // 180 is the last constructor argument given to the relay above.
            assertEquals(180, rsc.getCountTime());
            byte[] cert = KMTestHome.server.kmCert.getEncoded();
            assertEquals(code, new String(rsc.sendCertificate("CN=user", cert, code.getBytes(), "kp".getBytes(), "sp".getBytes())));
            assertArrayEquals(cert, rsc.getCertificate("CN=user", credential));
            // getDiestBytes is used as it stands, as the confirmation value that the relay
            // expects.
            rsc.sendConfirmMessage("CN=user", rsc.getDiestBytes());
            // One stored session on the relay shows that each later handshake was a resumption and
            // not a full handshake.
            assertEquals("the later connections resumed the first session", 1, relay.sessions.size());
        } finally {
            relay.stop();
        }
    }

    @Test
    public void relayOfAnotherCaIsRefused() throws Exception {
        KMTestHome.init();
        RelayServer other = new RelayServer(KMTestHome.otherServer(), 0, 0, 180);
        other.start();
        try {
            RequestServerConnection rsc = new RequestServerConnection("127.0.0.1", other.getPort());
            rsc.sessionClose();
            // The handshake fails here, before the credential is sent.
            rsc.getAuthCode("CN=user", "phone credential".getBytes(), "KT", "encrypted");
            fail("the credential went to a relay of another CA");
        } catch (IOException e) {
            assertEquals(AlertMessage.getMessage((short) 42), e.getMessage());
        } finally {
            other.stop();
        }
    }
}
