/*
 * Stand-in for the TLS certificate relay (the server of ConnectTest and RequestServerConnection,
 * 203.0.113.10 / 203.0.113.11 port 9013), which can't be had. It is built on the first commit's own
 * TLS server (TlsServer, TlsSessionManager, and TlsCertificateSet with the server keys of the KM
 * store that CryptoInit loads from a crypto home) and NetMessages, and does the relay's work:
 *   1 [id, secret, agent, tel]          -> [auth code (12 digits), int32 valid seconds]: a new code for the id
 *   3 [id, secret, cert, encPri]        -> [auth code]: keeps cert for the id while its code is valid and
 *                                          the secret is the one given with 1 (ConnectTest)
 *   3 [id, cert, code, pass, pass]      -> [auth code]: the same, proven by the code (RequestServerConnection)
 *   2 [id, secret]                      -> [cert]: the certificate kept for the id
 *   4 [SHA-256 of that cert]            -> [id]: on the connection of a 2; the copy is done and forgotten
 *   any error                           -> 21 [error code, UTF-8 text]
 * A plain (no TLS) NetMessage 23 "shutdown" on the admin port (NetUtils.main) is answered and stops it.
 *
 * Run: java relay.RelayServer <crypto home>   (conf/crypto-config.xml naming the server's certificates,
 *      and their CA as a CertValidation trust anchor)
 * Settings (system properties): relay.port, default 9013; relay.adminPort, default 9014;
 * relay.validTime (seconds), default 180.
 */
package relay;

import com.ellazo.crypto.CryptoInit;
import com.ellazo.smart.common.net.NetMessage;
import com.ellazo.smart.common.net.NetMessageFactory;
import com.ellazo.smart.common.net.NetMessageGenerator;
import com.ellazo.smart.common.net.data.DataMessage;
import com.ellazo.smart.common.net.data.DataMessageGenerator;
import com.ellazo.smart.common.util.ByteUtils;
import com.ellazo.smart.common.util.RandomGenerator;
import com.ellazo.tls.AlwaysValidVerifyer;
import com.ellazo.tls.TlsCertificateSet;
import com.ellazo.tls.TlsServer;
import com.ellazo.tls.TlsSessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayServer {

    /** What the relay keeps for an id between its auth code and the confirmed copy. */
    static class Copy {
        String code;
        byte[] secret;
        long validUntil;
        byte[] cert;
    }

    /** A refused request, answered as message 21. */
    static class RelayError extends Exception {
        final String code;

        RelayError(String code, String text) {
            super(text);
            this.code = code;
        }
    }

    public final TlsSessionManager sessions = new TlsSessionManager();
    private final TlsCertificateSet certSet;
    private final ServerSocket server, admin;
    private final int validTime;
    private final Map<String, Copy> copies = new HashMap<>();
    private final RandomGenerator codes = new RandomGenerator();

    public RelayServer(TlsCertificateSet certSet, int port, int adminPort, int validTime) throws IOException {
        this.certSet = certSet;
        this.validTime = validTime;
        server = new ServerSocket(port);
        admin = new ServerSocket(adminPort);
    }

    public static void main(String[] args) throws Exception {
        CryptoInit.init(args[0]);
        RelayServer relay = new RelayServer(new TlsCertificateSet(), Integer.getInteger("relay.port", 9013),
                Integer.getInteger("relay.adminPort", 9014), Integer.getInteger("relay.validTime", 180));
        relay.start();
        System.out.println("relay on port " + relay.getPort() + ", admin port " + relay.admin.getLocalPort());
        while (!relay.isStopped()) Thread.sleep(500);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public boolean isStopped() {
        return server.isClosed();
    }

    public void start() {
        thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    thread(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        thread(() -> {
            while (!admin.isClosed()) {
                try (Socket s = admin.accept()) {
                    NetMessage request = NetMessageFactory.getInstance().getNetMessage(s.getInputStream());
                    String command = text(request.getDataMessage(), 0);
                    if (request.getNetHeader().getType() == 23 && command.equals("shutdown")) {
                        stop();
                        s.getOutputStream().write(reply(23, "shutdown ok".getBytes("UTF-8")));
                    } else {
                        s.getOutputStream().write(error(new RelayError("E199", "unknown command: " + command)));
                    }
                } catch (Exception e) {
                    // a broken admin connection; the next one is served
                }
            }
        });
    }

    public void stop() throws IOException {
        server.close();
        admin.close();
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "relay");
        t.setDaemon(true);
        t.start();
    }

    /** One TLS connection: requests until the client closes it. */
    private void serve(Socket s) {
        String fetchedId = null;
        try (Socket socket = s) {
            TlsServer tls = new TlsServer(socket.getInputStream(), socket.getOutputStream());
            tls.init(sessions, certSet, new AlwaysValidVerifyer());
            tls.start();
            InputStream in = tls.getInputStream();
            OutputStream out = tls.getOutputStream();
            while (true) {
                NetMessage request = NetMessageFactory.getInstance().getNetMessage(in);
                List<DataMessage> data = request.getDataMessage();
                byte[] answer;
                try {
                    int type = request.getNetHeader().getType();
                    if (type == 2) fetchedId = text(data, 0);
                    answer = handle(type, data, fetchedId);
                } catch (RelayError e) {
                    answer = error(e);
                }
                out.write(answer);
            }
        } catch (Exception e) {
            // the client closed the connection, or broke the handshake
        }
    }

    private byte[] handle(int type, List<DataMessage> data, String fetchedId) throws Exception {
        switch (type) {
        case 1: {
            Copy copy = new Copy();
            copy.code = codes.generateCode();
            copy.secret = field(data, 1);
            copy.validUntil = System.currentTimeMillis() + validTime * 1000L;
            synchronized (copies) {
                copies.put(text(data, 0), copy);
            }
            return reply(1, copy.code.getBytes("UTF-8"), ByteUtils.intToBytes(validTime));
        }
        case 3: {
            Copy copy = valid(text(data, 0));
            boolean byCode = data.size() == 5;
            if (byCode ? !copy.code.equals(text(data, 2)) : !Arrays.equals(copy.secret, field(data, 1)))
                throw new RelayError("E102", byCode ? "wrong auth code" : "wrong secret");
            copy.cert = field(data, byCode ? 1 : 2);
            return reply(3, copy.code.getBytes("UTF-8"));
        }
        case 2: {
            Copy copy = valid(fetchedId);
            if (!Arrays.equals(copy.secret, field(data, 1))) throw new RelayError("E102", "wrong secret");
            if (copy.cert == null) throw new RelayError("E103", "no certificate sent yet for " + fetchedId);
            return reply(2, copy.cert);
        }
        case 4: {
            Copy copy = valid(fetchedId);
            if (copy.cert == null || !Arrays.equals(MessageDigest.getInstance("SHA-256").digest(copy.cert), field(data, 0)))
                throw new RelayError("E104", "certificate hash does not match");
            synchronized (copies) {
                copies.remove(fetchedId);
            }
            return reply(4, fetchedId.getBytes("UTF-8"));
        }
        default:
            throw new RelayError("E199", "unknown request type " + type);
        }
    }

    /** The copy of an id whose auth code is still valid. */
    private Copy valid(String id) throws RelayError {
        Copy copy;
        synchronized (copies) {
            copy = id == null ? null : copies.get(id);
        }
        if (copy == null) throw new RelayError("E100", "unknown id: " + id);
        if (System.currentTimeMillis() > copy.validUntil) throw new RelayError("E101", "auth code expired");
        return copy;
    }

    private static byte[] field(List<DataMessage> data, int i) throws RelayError {
        if (data.size() <= i) throw new RelayError("E199", "missing field " + i);
        return data.get(i).getContentBytes();
    }

    private static String text(List<DataMessage> data, int i) throws Exception {
        return new String(field(data, i), "UTF-8");
    }

    private static byte[] reply(int type, byte[]... fields) {
        NetMessageGenerator gen = new NetMessageGenerator();
        gen.setType(type);
        for (byte[] f : fields) gen.addDataMessage(DataMessageGenerator.generate(f));
        return gen.generateEncode();
    }

    private static byte[] error(RelayError e) throws IOException {
        return reply(21, e.code.getBytes("UTF-8"), e.getMessage().getBytes("UTF-8"));
    }
}
