/*
 * Starts a RelayServer with admin port 9014, then runs NetUtils.main with stdout captured and
 * expects it to print "RESULT: shutdown ok". stdout is restored and the relay stopped in finally,
 * and the output is checked only after that.
 */
package com.ellazo.smart.common.util;

import static org.junit.Assert.*;

import com.ellazo.km.KMTestHome;
import com.ellazo.tls.TlsCertificateSet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import relay.RelayServer;

/** NetUtils.main stops the relay stand-in through its admin port (9014 on this machine). */
public class NetUtilsTest {

    @Test
    public void mainShutsTheRelayDown() throws Exception {
        KMTestHome.init();
        RelayServer relay = new RelayServer(new TlsCertificateSet(), 0, 9014, 180);
        relay.start();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The auto-flushing PrintStream makes everything main prints reach the buffer before it is
        // read.
        System.setOut(new PrintStream(out, true));
        try {
            NetUtils.main(new String[0]);
        } finally {
            System.setOut(stdout);
            relay.stop();
        }
        assertTrue(out.toString(), out.toString().contains("RESULT: shutdown ok"));
    }
}
