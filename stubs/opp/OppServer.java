/*
 * Stand-in for the OPP certificate-copy server (the peer of com.ellazo.smart.common.opp.OppConnection,
 * 203.0.113.10:9014 in OppImportTest), which can't be had. A TCP server on this machine speaking the
 * same frames (OppMessage): it verifies the BindReq signature with the certificate inside it, answers a
 * BindRep with a fresh session key RSA-encrypted to that certificate and the OID of the cipher
 * (SEED/CBC, IV "0123456789012345"), then serves OppData requests under that cipher:
 *   1010 {phone_num, ssn}                          -> {ret_code 0000, auth_num} (a new 12-digit number)
 *   1020 {auth_num, user_dn, passwd, pkcs12_pem}   -> {ret_code 0000}, kept under the auth number
 *   1030 {auth_num, phone_num}                     -> {ret_code 0000, pkcs12_pem, passwd}
 * An unknown auth number, a phone the number was not issued for, nothing pushed yet or an unknown
 * opcode give {ret_code 9999, err_msg}.
 *
 * Run: java opp.OppServer [authNum=phone ...]   (the auth numbers given are taken as already issued)
 * Settings (system properties): opp.port, default 9014.
 */
package opp;

import com.ellazo.smart.common.opp.BindRep;
import com.ellazo.smart.common.opp.BindReq;
import com.ellazo.smart.common.opp.OppConnection;
import com.ellazo.smart.common.opp.OppData;
import com.ellazo.smart.common.opp.OppMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class OppServer implements Runnable {

    public static final String SEED_CBC_OID = "1.2.410.200004.1.4";
    static final byte[] IV = "0123456789012345".getBytes(StandardCharsets.US_ASCII);
    static final String OPERATOR = "OPP stand-in";

    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    /** auth number -> its records (phone_num, ssn, then user_dn, passwd, pkcs12_pem once pushed) */
    private final Map<String, Map<String, String>> auths = new HashMap<String, Map<String, String>>();

    /** Port 0 takes a free port. */
    public OppServer(int port) throws IOException {
        server = new ServerSocket(port);
    }

    public static void main(String[] args) throws Exception {
        // Auth numbers live only in this process, so a new start knows only the ones given as
        // arguments and those issued after it.
        OppServer s = new OppServer(Integer.getInteger("opp.port", 9014));
        for (String a : args) s.addAuth(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        System.out.println("OPP stand-in on port " + s.getPort());
        s.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** An auth number issued for a phone beforehand. */
    public synchronized void addAuth(String authNum, String phone) {
        Map<String, String> r = new HashMap<String, String>();
        r.put("phone_num", phone);
        auths.put(authNum, r);
    }

    public OppServer start() {
        Thread t = new Thread(this, "opp-stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                new Thread(() -> serve(s), "opp-session").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            BindReq req = BindReq.getInstance(ASN1Object.fromByteArray(OppMessage.getInstance(in).getData()));
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(req.getBindReqInput().getObjectAt(0).getDERObject().getDEREncoded()));
            Signature sig = Signature.getInstance(req.getAlgorithmIdentifier().getObjectId().getId());
            sig.initVerify(cert.getPublicKey());
            sig.update(req.getBindReqInput().getDEREncoded());
            if (!sig.verify(req.getSignature().getBytes())) {
                out.write(new OppMessage(OppConnection.REP_FLAG,
                        new BindRep(BindRep.badSignature, OPERATOR, new byte[0], null, null).getDEREncoded()).encode());
                return;
            }
            byte[] key = new byte[16];
            random.nextBytes(key);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            out.write(new OppMessage(OppConnection.REP_FLAG,
                    new BindRep(BindRep.granted, OPERATOR, rsa.doFinal(key), SEED_CBC_OID, null).getDEREncoded()).encode());

            BouncyCastleProvider bc = new BouncyCastleProvider();
            Cipher enc = Cipher.getInstance("SEED/CBC/PKCS5Padding", bc);
            enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(IV));
            Cipher dec = Cipher.getInstance("SEED/CBC/PKCS5Padding", bc);
            dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(IV));
            while (true) {
                OppMessage msg;
                try {
                    msg = OppMessage.getInstance(in);
                } catch (IOException e) {
                    return; // the client is done
                }
                OppData q = OppData.getInstance(new String(dec.doFinal(msg.getData()), StandardCharsets.UTF_8));
                @SuppressWarnings("unchecked")
                Map<String, String> rep = answer(q.getOpcode(), q.getRecord());
                byte[] text = new OppData(q.getOpcode(), new Date(), rep).encode().getBytes(StandardCharsets.UTF_8);
                out.write(new OppMessage(OppConnection.REP_FLAG, enc.doFinal(text)).encode());
            }
        } catch (Exception e) {
            System.err.println("OPP stand-in: " + e);
        }
    }

    synchronized Map<String, String> answer(String opcode, Map<String, String> q) {
        Map<String, String> rep = new HashMap<String, String>();
        String authNum = q.get("auth_num");
        Map<String, String> entry = authNum == null ? null : auths.get(authNum);
        if (opcode.equals("1010")) {
            if (q.get("phone_num") == null || q.get("ssn") == null) return error("phone_num and ssn are needed");
            do {
                authNum = String.valueOf(100000000000L + (random.nextLong() >>> 1) % 900000000000L);
            } while (auths.containsKey(authNum));
            addAuth(authNum, q.get("phone_num"));
            auths.get(authNum).put("ssn", q.get("ssn"));
            rep.put("auth_num", authNum);
        } else if (opcode.equals("1020")) {
            if (entry == null) return error("unknown auth number: " + authNum);
            if (q.get("pkcs12_pem") == null || q.get("passwd") == null) return error("pkcs12_pem and passwd are needed");
            entry.put("user_dn", q.get("user_dn"));
            entry.put("passwd", q.get("passwd"));
            entry.put("pkcs12_pem", q.get("pkcs12_pem"));
        } else if (opcode.equals("1030")) {
            if (entry == null) return error("unknown auth number: " + authNum);
            if (!entry.get("phone_num").equals(q.get("phone_num")))
                return error("auth number " + authNum + " was not issued for phone " + q.get("phone_num"));
            if (entry.get("pkcs12_pem") == null) return error("no certificate was pushed under auth number " + authNum);
            rep.put("pkcs12_pem", entry.get("pkcs12_pem"));
            rep.put("passwd", entry.get("passwd"));
        } else {
            return error("unknown opcode: " + opcode);
        }
        rep.put("ret_code", "0000");
        return rep;
    }

    private static Map<String, String> error(String message) {
        Map<String, String> rep = new HashMap<String, String>();
        rep.put("ret_code", "9999");
        rep.put("err_msg", message);
        return rep;
    }
}
