/*
 * Runs OppImportTest.main as a separate JVM against a local OppServer and checks what it pushed.
 * The test issues a user, writes its NPKI files under cert/ in a temporary folder, and registers
 * an auth number with a phone number on the server. The child process uses the test's classpath,
 * with host and port given as system properties. After it exits, the test fetches the entry with
 * opcode 1030, opens the returned PKCS#12 with the returned password, and compares its
 * certificates and key-management private key with the issued user's.
 */
package com.ellazo.smart.common.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ellazo.smart.common.opp.OppConnection;
import com.ellazo.smart.common.opp.OppData;
import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.impl.NPKIPrivateKey;
import com.sg.welleza.api.pkcs12.SGPKCS12;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import opp.OppServer;

public class OppImportRunTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** OppImportTest.main, run in a directory with cert/, pushes the PKCS#12 that the phone then receives. */
    @Test
    public void mainPushesThePkcs12UnderItsAuthNumber() throws Exception {
        NpkiCA.User user = new NpkiCA("CN=Test CA,O=KISA,C=KR").issueUser("CN=Hong,OU=personal,O=yessign,C=kr", "홍길동", "8001011234567", "<KEY_PASSWORD>");
        File dir = tmp.newFolder();
        // OppImportTest runs with dir as its working directory, so it finds the files in the
        // relative folder cert/.
        user.writeTo(new File(dir, "cert"));
        OppServer server = new OppServer(0).start();
        try {
            // Registers the auth number and phone number that the 1030 request below uses to
            // retrieve what main pushed.
            server.addAuth("753876371077", "01012345678");
            // Runs the same java executable and classpath as this test; -Dopp.host and -Dopp.port
            // point the child at this server's port.
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), "-Dopp.host=127.0.0.1", "-Dopp.port=" + server.getPort(),
                    OppImportTest.class.getName()).directory(dir).redirectErrorStream(true).start();
            // All output, with stderr merged in, is read before waitFor, so the child cannot block
            // on a full pipe. The output becomes the failure message if the exit code is not 0.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(out, 0, p.waitFor());

            OppConnection con = new OppConnection("127.0.0.1", server.getPort());
            con.bindSession(SGCertificateFactory.getInstance().generateCertificate(user.signCert.getEncoded()),
                    new NPKIPrivateKey(user.signPriKey, 0, "<KEY_PASSWORD>"));
            Map map = new HashMap();
            map.put("auth_num", "753876371077");
            map.put("phone_num", "01012345678");
            con.send(new OppData("1030", new Date(), map));
            Map rep = OppData.getInstance(new String(con.receive(), StandardCharsets.UTF_8)).getRecord();
            con.disconnect();
            assertEquals("<PKCS12_PASSWORD>", rep.get("passwd"));

            SGPKCS12 p12 = new SGPKCS12();
            // pkcs12_pem holds Base64 text, and it is decoded to DER before loading.
            p12.load(Base64.getDecoder().decode((String) rep.get("pkcs12_pem")), "<PKCS12_PASSWORD>");
            // Index 0 must hold the signing certificate and index 1 the key-management
            // certificate.
            assertArrayEquals(user.signCert.getEncoded(), p12.getCertificate(0).getEncoded());
            assertArrayEquals(user.kmCert.getEncoded(), p12.getCertificate(1).getEncoded());
            // The key at index 1 is decrypted with the PKCS#12 password and compared with the
            // issued km key by private exponent.
            assertEquals(((RSAPrivateKey) user.kmKeys.getPrivate()).getPrivateExponent(), ((RSAPrivateKey) new NPKIPrivateKey(
                    p12.getPrivateKeyBytes(1, "<PKCS12_PASSWORD>"), 0, "<PKCS12_PASSWORD>").getPrivateKey()).getPrivateExponent());
        } finally {
            // Closes the server in finally, even when the child process or an assertion fails.
            server.close();
        }
    }
}
