/*
 * Runs OppConnection against an in-process OppServer to check the auth-number exchange and the OPP
 * wire formats. setUp issues a user from a test CA, builds its signing certificate and
 * password-decrypted key, and starts the server on a free port. request opens a new connection for
 * each call, binds a session with that certificate and key, sends one OppData and parses the
 * reply's record. Opcode 1010 issues an auth number, 1020 stores a PKCS#12 and its password under
 * it, and 1030 returns them, so the first test must call them in that order. The last two tests
 * check OppData's text encoding and OppMessage framing without the server.
 */
package com.ellazo.smart.common.opp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import opp.OppServer;

public class OppConnectionTest {

    static OppServer server;
    static SGCertificate cert;
    static SGPrivateKey key;

    @BeforeClass
    public static void setUp() throws Exception {
        NpkiCA.User user = new NpkiCA("CN=Test CA,O=KISA,C=KR").issueUser("CN=Hong,OU=personal,O=yessign,C=kr", "홍길동", "8001011234567", "pw");
        cert = SGCertificateFactory.getInstance().generateCertificate(user.signCert.getEncoded());
        // Wraps the encrypted signPri.key bytes; "pw" must match the password the key was issued
        // with.
        key = new NPKIPrivateKey(user.signPriKey, 0, "pw");
        // Port 0 lets the system choose a free port; callers read it back through getPort.
        server = new OppServer(0).start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.close();
    }

    /** One request on a session of its own, as OppImportTest makes them. */
    static Map request(String opcode, String... kv) throws Exception {
        OppConnection con = new OppConnection("127.0.0.1", server.getPort());
        try {
            // The session is bound before send, and each request does this on its own new
            // connection.
            con.bindSession(cert, key);
            Map map = new HashMap();
            // kv is read in key/value pairs; an odd count makes kv[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
            con.send(new OppData(opcode, new Date(), map));
            return OppData.getInstance(new String(con.receive(), StandardCharsets.UTF_8)).getRecord();
        } finally {
            // Disconnects in finally, so a failed send or receive still closes the connection.
            con.disconnect();
        }
    }

    @Test
    public void authNumberPushAndReceive() throws Exception {
        Map rep = request("1010", "phone_num", "01012345678", "ssn", "8001011234567");
        assertEquals("0000", rep.get("ret_code"));
        String authNum = (String) rep.get("auth_num");
        assertEquals(12, authNum.length());
        // Stores the PKCS#12 text and its password under the auth number that 1010 just returned;
        // 1030 can only find them after this.
        assertEquals("0000", request("1020", "auth_num", authNum, "user_dn", cert.getSubjectDN(), "passwd", "p12pw", "pkcs12_pem", "MIIB+w==").get("ret_code"));
        rep = request("1030", "auth_num", authNum, "phone_num", "01012345678");
        assertEquals("0000", rep.get("ret_code"));
        assertEquals("MIIB+w==", rep.get("pkcs12_pem"));
        assertEquals("p12pw", rep.get("passwd"));
    }

    @Test
    public void wrongAuthNumberGivesTheServersMessage() throws Exception {
        // An auth number the server never issued gives ret_code 9999, and err_msg carries the
        // server's text unchanged.
        Map rep = request("1020", "auth_num", "111111111111", "user_dn", "CN=x", "passwd", "p", "pkcs12_pem", "AA==");
        assertEquals("9999", rep.get("ret_code"));
        assertEquals("unknown auth number: 111111111111", rep.get("err_msg"));
        assertEquals("unknown auth number: 111111111111", request("1030", "auth_num", "111111111111", "phone_num", "01012345678").get("err_msg"));
    }

    @Test
    public void encodeWritesTheRecordCountAnd24HourTime() {
        // GregorianCalendar months count from zero, so 11 is December; the time is 15:04:05.
        Date date = new GregorianCalendar(2026, 11, 13, 15, 4, 5).getTime();
        // LinkedHashMap keeps insertion order, so the records encode as a then b and the expected
        // string is fixed.
        Map map = new LinkedHashMap();
        map.put("a", "1");
        map.put("b", "2");
        String encoded = new OppData("1010", date, map).encode();
        // Opcode "1010", then "20261213150405" with the hour in 24-hour form, then the record
        // count "02", then each key$value#.
        assertEquals("10102026121315040502a$1#b$2#", encoded);
        OppData back = OppData.getInstance(encoded);
        assertEquals(date, back.getDate());
        assertEquals(map, back.getRecord());
    }

    /** A socket may hand over a frame a few bytes at a time. */
    @Test
    public void frameIsReadFromAStreamThatGivesOneByteAtATime() throws Exception {
        byte[] frame = new OppMessage(OppConnection.REQ_FLAG, "data".getBytes()).encode();
        FilterInputStream slow = new FilterInputStream(new ByteArrayInputStream(frame)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read returns at most one byte, so OppMessage.getInstance has to keep
                // reading until the whole frame has arrived.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals("data".getBytes(), OppMessage.getInstance(slow).getData());
    }
}
