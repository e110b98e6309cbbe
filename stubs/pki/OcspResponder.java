/*
 * Stand-in for a certification authority's OCSP responder (HTTP), which can't be had. It answers
 * OCSP requests posted to it on this machine from the CA's records, with BouncyCastle 1.46's OCSP
 * classes: revoked (with time and reason) for a serial on the CA's CRL, good for one the CA issued,
 * unknown otherwise or for another issuer. The response is signed with the responder's certificate
 * and key, carries that certificate (none when it is the CA's own) and echoes the request's nonce. A
 * request is answered only when signed with a certificate of the CA that is not revoked, or with an
 * id/password account (HTTP Basic); otherwise the answer is "unauthorized".
 *
 *   java pki.OcspResponder <port> <ca.der> <crl.der> <responder.der> <responder-key.p8> <issued serials file>
 *        [<id>:<password>]...
 */
package pki;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RespID;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class OcspResponder implements AutoCloseable {

    private final X509Certificate ca, responderCert;
    private final PrivateKey responderKey;
    private final X509CRL crl;
    private final Set<BigInteger> issued;
    private final Map<String, String> accounts;
    private final HttpServer server;

    /** Listens on 127.0.0.1 at port (0: any free port); accounts map ids to passwords. */
    public OcspResponder(int port, X509Certificate ca, X509CRL crl, Collection<BigInteger> issued,
            X509Certificate responderCert, PrivateKey responderKey, Map<String, String> accounts) throws Exception {
        this.ca = ca;
        this.crl = crl;
        this.issued = new HashSet<>(issued);
        this.responderCert = responderCert;
        this.responderKey = responderKey;
        this.accounts = new HashMap<>(accounts);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to post requests to. */
    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] answer;
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"application/ocsp-request".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                // Only a POST with the OCSP request content type is answered; a GET, which OCSP
                // over HTTP also defines (the request base64-encoded in the URL), gets
                // malformedRequest from this stub.
                answer = new OCSPRespGenerator().generate(OCSPRespGenerator.MALFORMED_REQUEST, null).getEncoded();
            } else {
                answer = answer(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Authorization"));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    byte[] answer(byte[] der, String authorization) throws Exception {
        OCSPReq request;
        try {
            request = new OCSPReq(der);
        } catch (Exception e) {
            return new OCSPRespGenerator().generate(OCSPRespGenerator.MALFORMED_REQUEST, null).getEncoded();
        }
        if (!authorized(request, authorization)) {
            return new OCSPRespGenerator().generate(OCSPRespGenerator.UNAUTHORIZED, null).getEncoded();
        }
        BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(new RespID(responderCert.getSubjectX500Principal()));
        Date now = new Date();
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            gen.addResponse(id, status(id), now, new Date(now.getTime() + 86400000L), null);
        }
        X509Extensions extensions = request.getRequestExtensions();
        X509Extension nonce = extensions == null ? null : extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            Vector<Object> oids = new Vector<>();
            oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            Hashtable<Object, Object> values = new Hashtable<>();
            values.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonce);
            gen.setResponseExtensions(new X509Extensions(oids, values));
        }
        return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
                gen.generate("SHA256WithRSA", responderKey, responderCert.equals(ca) ? null : new X509Certificate[] {responderCert}, now, "BC")).getEncoded();
    }

    private CertificateStatus status(CertificateID id) throws Exception {
        if (!id.matchesIssuer(ca, "BC")) return new UnknownStatus();
        X509CRLEntry entry = crl.getRevokedCertificate(id.getSerialNumber());
        if (entry != null) {
            // A CRL entry without a reason code is answered here with reason 0 (unspecified),
            // where the OCSP revoked status would allow the reason to be left out.
            return new RevokedStatus(entry.getRevocationDate(), entry.getRevocationReason() == null ? 0 : entry.getRevocationReason().ordinal());
        }
        return issued.contains(id.getSerialNumber()) ? CertificateStatus.GOOD : new UnknownStatus();
    }

    /** A signature by a valid, unrevoked certificate of the CA, or a known id and password. */
    private boolean authorized(OCSPReq request, String authorization) {
        try {
            if (request.isSigned()) {
                X509Certificate signer = request.getCerts("BC")[0];
                signer.verify(ca.getPublicKey());
                signer.checkValidity();
                return !crl.isRevoked(signer) && request.verify(signer.getPublicKey(), "BC");
            }
            if (authorization != null && authorization.startsWith("Basic ")) {
                String[] login = new String(Base64.getMimeDecoder().decode(authorization.substring(6)), "UTF-8").split(":", 2);
                return login.length == 2 && login[1].equals(accounts.get(login[0]));
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate ca = (X509Certificate) cf.generateCertificate(new FileInputStream(args[1]));
        X509CRL crl = (X509CRL) cf.generateCRL(new FileInputStream(args[2]));
        X509Certificate responder = (X509Certificate) cf.generateCertificate(new FileInputStream(args[3]));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(args[4]))));
        Set<BigInteger> issued = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get(args[5]))) if (!line.trim().isEmpty()) issued.add(new BigInteger(line.trim()));
        Map<String, String> accounts = new HashMap<>();
        for (int i = 6; i < args.length; i++) accounts.put(args[i].split(":", 2)[0], args[i].split(":", 2)[1]);
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        System.out.println("OCSP responder at " + new OcspResponder(Integer.parseInt(args[0]), ca, crl, issued, responder, key, accounts).getURL());
    }
}
