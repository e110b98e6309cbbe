/*
 * Stand-in for an NPKI certification authority's CMP server (RFC 4210 over HTTP, RFC 6712), which
 * com.sg.welleza.api.cmp talks to. It does a CA's work with BouncyCastle 1.46 and keeps its state in
 * memory: an initial request (ir) and a key recovery (krr) must carry the password-based MAC of the
 * auth code registered under their reference number (senderKID); renewal (kur) and revocation (rr)
 * must be signed by the sender's current, unrevoked signing certificate. It issues the signing
 * certificate (with the VID of the identity number and random the user sent encrypted to it) and the
 * key-management one, making and keeping the key-management key pair when the user sends none;
 * returns certificates encrypted to the requested keys (indirect proof of possession); recovers the
 * key-management key; revokes and holds certificates (ReasonFlags certificateHold); answers the
 * general message with its certificate; and takes the confirmation (MAC with the session key, or
 * signature). Run: java pki.CmpCA [port [refNum authCode subjectDN realName idn]...]
 */
package pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIConfirmContent;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.ProtectedPart;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CmpCA {

    /** What the RA registered under a reference number. */
    static class Registration {
        String authCode, subjectDN, realName, idn;
    }

    /** A subject's current certificates and the key-management key the CA keeps. */
    static class User {
        X509Certificate signCert, kmCert;
        KeyPair kmKeys;
        String realName, idn;
    }

    /** An answer that waits for its confirmation. */
    static class Pending {
        byte[] sessionKey;
        X509Certificate signer;
        X500Principal subject;
        ASN1OctetString transactionID;
    }

    public static final String POLICY = "1.2.410.200004.5.2.1.2";
    private static final AlgorithmIdentifier SIG_ALG = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
    private static final SecureRandom rnd = new SecureRandom();

    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final Map<String, Registration> registrations = new HashMap<String, Registration>();
    private final Map<X500Principal, User> users = new HashMap<X500Principal, User>();
    /** serial → "good", "revoked" or "hold" */
    private final Map<BigInteger, String> status = new HashMap<BigInteger, String>();
    private final Map<String, Pending> pending = new HashMap<String, Pending>();
    private final Map<String, X509Certificate> confirmed = new HashMap<String, X509Certificate>();
    private HttpServer server;

    public CmpCA(KeyPair caKeys, X509Certificate caCert) {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) Security.addProvider(new BouncyCastleProvider());
        this.caKeys = caKeys;
        this.caCert = caCert;
    }

    /** A CA with a new self-signed certificate. */
    public CmpCA(String dn) throws Exception {
        this(newKeyPair(2048), null);
        selfSignedCert = selfSigned(dn);
    }

    private X509Certificate selfSignedCert;

    public X509Certificate getCACert() {
        return caCert != null ? caCert : selfSignedCert;
    }

    public static void main(String[] args) throws Exception {
        CmpCA ca = new CmpCA("CN=CMP Test CA,O=ellanix,C=KR");
        for (int i = 1; i + 4 < args.length; i += 5) ca.register(args[i], args[i + 1], args[i + 2], args[i + 3], args[i + 4]);
        int port = ca.start(args.length > 0 ? Integer.parseInt(args[0]) : 8829);
        System.out.println("CMP CA at http://localhost:" + port + "/cmp");
    }

    /** Listens on this machine; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cmp", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The RA's registration: a reference number and auth code for an initial issue or a recovery of subjectDN. */
    public synchronized void register(String refNum, String authCode, String subjectDN, String realName, String idn) {
        Registration r = new Registration();
        r.authCode = authCode;
        r.subjectDN = subjectDN;
        r.realName = realName;
        r.idn = idn;
        registrations.put(refNum, r);
    }

    /** "good", "revoked", "hold", or null for a serial this CA did not issue. */
    public synchronized String status(BigInteger serial) {
        return status.get(serial);
    }

    /** Whether the certificate was confirmed by its holder. */
    public synchronized boolean isConfirmed(BigInteger serial) {
        return confirmed.containsKey(serial.toString());
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) bout.write(buf, 0, n);
            reply = process(PKIMessage.getInstance(ASN1Object.fromByteArray(bout.toByteArray())));
        } catch (Exception e) {
            System.err.println("CMP CA: not a PKIMessage it can answer: " + e);
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/pkixcmp");
        ex.sendResponseHeaders(200, reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private synchronized byte[] process(PKIMessage req) throws Exception {
        nonce = new byte[16];
        rnd.nextBytes(nonce);
        PKIBody body;
        try {
            body = answer(req);
        } catch (Refused e) {
            body = new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(new PKIStatusInfo(2, new PKIFreeText(new DERUTF8String(e.getMessage())))));
        }
        return respond(req, body);
    }

    private PKIBody answer(PKIMessage req) throws Exception {
        switch (req.getBody().getType()) {
        case PKIBody.TYPE_GEN_MSG:
            return new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert, cmpCert(getCACert()))));
        case PKIBody.TYPE_INIT_REQ: {
            Registration r = checkMac(req);
            if (users.containsKey(new X500Principal(r.subjectDN))) throw new Refused("subject already has certificates");
            User u = new User();
            u.realName = r.realName;
            u.idn = r.idn;
            return new PKIBody(PKIBody.TYPE_INIT_REP, certify(req, u, new X500Principal(r.subjectDN), null));
        }
        case PKIBody.TYPE_KEY_UPDATE_REQ: {
            X509Certificate signer = checkSignature(req);
            User u = users.get(signer.getSubjectX500Principal());
            return new PKIBody(PKIBody.TYPE_KEY_UPDATE_REP, certify(req, u, signer.getSubjectX500Principal(), signer));
        }
        case PKIBody.TYPE_KEY_RECOVERY_REQ:
            return new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP, recover(req, checkMac(req)));
        case PKIBody.TYPE_REVOCATION_REQ:
            return new PKIBody(PKIBody.TYPE_REVOCATION_REP, revoke(req, checkSignature(req)));
        case PKIBody.TYPE_CONFIRM:
            confirm(req);
            return new PKIBody(PKIBody.TYPE_CONFIRM, new PKIConfirmContent());
        default:
            throw new Refused("unsupported body type " + req.getBody().getType());
        }
    }

    /** The registration of the senderKID whose auth code keys the message's MAC; it is used up. */
    private Registration checkMac(PKIMessage req) throws Exception {
        ASN1OctetString kid = req.getHeader().getSenderKID();
        Registration r = kid == null ? null : registrations.get(new String(kid.getOctets(), "UTF-8"));
        if (r == null) throw new Refused("unknown reference number");
        if (!macMatches(req, r.authCode)) throw new Refused("wrong auth code");
        registrations.remove(new String(kid.getOctets(), "UTF-8"));
        return r;
    }

    private static boolean macMatches(PKIMessage req, String secret) throws Exception {
        AlgorithmIdentifier alg = req.getHeader().getProtectionAlg();
        if (alg == null || !alg.getObjectId().equals(CMPObjectIdentifiers.passwordBasedMac) || req.getProtection() == null) return false;
        PBMParameter pbm = PBMParameter.getInstance(alg.getParameters());
        // Unlike a CMP password-based MAC, which uses the one-way function and MAC algorithm named
        // in the PBMParameter, this stub ignores those two fields. It always derives the key with
        // SHA-1 and checks the protection with HMAC-SHA1.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(secret.getBytes("UTF-8"));
        byte[] key = sha1.digest(pbm.getSalt().getOctets());
        for (int i = 1; i < pbm.getIterationCount().getValue().intValue(); i++) key = sha1.digest(key);
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] mac = hmac.doFinal(new ProtectedPart(req.getHeader(), req.getBody()).getDEREncoded());
        return MessageDigest.isEqual(mac, req.getProtection().getBytes());
    }

    /** The sender's current signing certificate, which must be good and must have signed the message. */
    private X509Certificate checkSignature(PKIMessage req) throws Exception {
        GeneralName sender = req.getHeader().getSender();
        User u = sender.getTagNo() == GeneralName.directoryName
                ? users.get(new X500Principal(X509Name.getInstance(sender.getName()).getEncoded())) : null;
        if (u == null) throw new Refused("unknown sender");
        if (!"good".equals(status.get(u.signCert.getSerialNumber()))) throw new Refused("certificate is " + status.get(u.signCert.getSerialNumber()));
        if (!signatureMatches(req, u.signCert.getPublicKey())) throw new Refused("bad signature");
        return u.signCert;
    }

    private static boolean signatureMatches(PKIMessage req, PublicKey key) throws Exception {
        AlgorithmIdentifier alg = req.getHeader().getProtectionAlg();
        if (alg == null || req.getProtection() == null) return false;
        Signature sig = Signature.getInstance(alg.getObjectId().getId());
        sig.initVerify(key);
        sig.update(new ProtectedPart(req.getHeader(), req.getBody()).getDEREncoded());
        return sig.verify(req.getProtection().getBytes());
    }

    /** ip/kup: request 0 is the signing certificate, request 1 the key-management one (made here when absent). */
    private CertRepMessage certify(PKIMessage req, User u, X500Principal subject, X509Certificate old) throws Exception {
        CertReqMsg[] msgs = CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray();
        Pending p = new Pending();
        p.sessionKey = new byte[16];
        rnd.nextBytes(p.sessionKey);
        p.signer = old;
        p.subject = subject;
        GeneralNames san = null;
        PublicKey signKey = null, kmKey = null;
        for (CertReqMsg m : msgs) {
            PublicKey key = checkPop(m);
            if (m.getCertReq().getCertReqId().getValue().intValue() == 0) {
                signKey = key;
                san = identity(m, u);
            } else {
                kmKey = key;
            }
        }
        if (signKey == null) throw new Refused("no signing certificate request");
        if (san == null && old != null) san = GeneralNames.getInstance(ASN1Object.fromByteArray(
                ((ASN1OctetString) ASN1Object.fromByteArray(old.getExtensionValue(X509Extensions.SubjectAlternativeName.getId()))).getOctets()));
        User next = new User();
        next.realName = u.realName;
        next.idn = u.idn;
        next.signCert = issue(subject, signKey, san, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        CertResponse sign = new CertResponse(new DERInteger(0), new PKIStatusInfo(0),
                new CertifiedKeyPair(new CertOrEncCert(encrypt(next.signCert.getEncoded(), signKey, p.sessionKey))), null);
        users.put(subject, next);
        p.transactionID = req.getHeader().getTransactionID();
        pending.put(hex(nonce), p);
        CMPCertificate[] caPubs = { cmpCert(getCACert()) };
        if (kmKey == null && old != null) {
            // a renewal of the signing certificate alone keeps the key-management certificate
            next.kmCert = u.kmCert;
            next.kmKeys = u.kmKeys;
            return new CertRepMessage(caPubs, new CertResponse[] { sign });
        }
        // a key-management key pair made here goes to the user encrypted to the signing key, with its certificate
        EncryptedValue kmPrivate = null;
        PublicKey kmTo = kmKey != null ? kmKey : signKey;
        if (kmKey == null) {
            next.kmKeys = newKeyPair(2048);
            kmKey = next.kmKeys.getPublic();
            kmPrivate = encrypt(next.kmKeys.getPrivate().getEncoded(), signKey, p.sessionKey);
        }
        next.kmCert = issue(subject, kmKey, san, KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
        CertResponse km = new CertResponse(new DERInteger(1), new PKIStatusInfo(0),
                new CertifiedKeyPair(new CertOrEncCert(encrypt(next.kmCert.getEncoded(), kmTo, p.sessionKey)), kmPrivate, null), null);
        return new CertRepMessage(caPubs, new CertResponse[] { sign, km });
    }

    /** krp: a new signing certificate, and the key-management key pair kept here, encrypted to its key. */
    private ASN1Encodable recover(PKIMessage req, Registration r) throws Exception {
        User u = users.get(new X500Principal(r.subjectDN));
        if (u == null || u.kmKeys == null) throw new Refused("no key-management key kept for " + r.subjectDN);
        CertReqMsg m = CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray()[0];
        PublicKey signKey = checkPop(m);
        Pending p = new Pending();
        p.sessionKey = new byte[16];
        rnd.nextBytes(p.sessionKey);
        p.subject = u.signCert.getSubjectX500Principal();
        GeneralNames san = identity(m, u);
        status.put(u.signCert.getSerialNumber(), "revoked");
        u.signCert = issue(u.signCert.getSubjectX500Principal(), signKey, san, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        CertifiedKeyPair hist = new CertifiedKeyPair(new CertOrEncCert(encrypt(u.kmCert.getEncoded(), signKey, p.sessionKey)),
                encrypt(u.kmKeys.getPrivate().getEncoded(), signKey, p.sessionKey), null);
        p.transactionID = req.getHeader().getTransactionID();
        pending.put(hex(nonce), p);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new PKIStatusInfo(0));
        v.add(new DERTaggedObject(true, 0, cmpCert(u.signCert)));
        v.add(new DERTaggedObject(true, 1, new DERSequence(cmpCert(getCACert()))));
        v.add(new DERTaggedObject(true, 2, new DERSequence(hist)));
        return new DERSequence(v);
    }

    /** rp: each certificate named (CMPv1 RevDetails: template, ReasonFlags) must be the sender's; certificateHold holds it. */
    private ASN1Encodable revoke(PKIMessage req, X509Certificate signer) throws Exception {
        User u = users.get(signer.getSubjectX500Principal());
        ASN1Sequence details = ASN1Sequence.getInstance(req.getBody().getContent().getDERObject());
        ASN1EncodableVector statuses = new ASN1EncodableVector();
        for (int i = 0; i < details.size(); i++) {
            ASN1Sequence d = ASN1Sequence.getInstance(details.getObjectAt(i));
            BigInteger serial = CertTemplate.getInstance(d.getObjectAt(0)).getSerialNumber().getValue();
            int reason = d.size() > 1 ? DERBitString.getInstance(d.getObjectAt(1)).intValue() : 0;
            if (!serial.equals(u.signCert.getSerialNumber()) && !serial.equals(u.kmCert.getSerialNumber())) {
                statuses.add(new PKIStatusInfo(2, new PKIFreeText(new DERUTF8String("not the sender's certificate"))));
                continue;
            }
            status.put(serial, reason == ReasonFlags.certificateHold ? "hold" : "revoked");
            statuses.add(new PKIStatusInfo(0));
        }
        return new DERSequence(new DERSequence(statuses));
    }

    /** The confirmation of an answer (its recipNonce, in the answer's transaction): MAC keyed by the session key in hex, or the signer's signature. */
    private void confirm(PKIMessage req) throws Exception {
        ASN1OctetString n = req.getHeader().getRecipNonce();
        Pending p = n == null ? null : pending.get(hex(n.getOctets()));
        if (p == null) throw new Refused("nothing to confirm");
        if (!p.transactionID.equals(req.getHeader().getTransactionID())) throw new Refused("unknown transaction");
        boolean ok = CMPObjectIdentifiers.passwordBasedMac.equals(req.getHeader().getProtectionAlg().getObjectId())
                ? macMatches(req, hex(p.sessionKey)) : p.signer != null && signatureMatches(req, p.signer.getPublicKey());
        if (!ok) throw new Refused("confirmation not proven");
        pending.remove(hex(n.getOctets()));
        User u = users.get(p.subject);
        confirmed.put(u.signCert.getSerialNumber().toString(), u.signCert);
        confirmed.put(u.kmCert.getSerialNumber().toString(), u.kmCert);
    }

    private static PublicKey checkPop(CertReqMsg m) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                m.getCertReq().getCertTemplate().getPublicKey().getDEREncoded()));
        ProofOfPossession pop = m.getPopo();
        if (pop == null || pop.getType() != ProofOfPossession.TYPE_SIGNING_KEY) throw new Refused("no proof of possession");
        POPOSigningKey sk = POPOSigningKey.getInstance(pop.getObject());
        Signature sig = Signature.getInstance(sk.getAlgorithmIdentifier().getObjectId().getId());
        sig.initVerify(key);
        // This stub always verifies the signature over poposkInput. Under CRMF, a request whose
        // certificate template already holds the subject and public key leaves poposkInput out and
        // signs the DER-encoded CertRequest instead. This stub does not handle that form.
        sig.update(sk.getPoposkInput().getDEREncoded());
        if (!sig.verify(sk.getSignature().getBytes())) throw new Refused("bad proof of possession");
        return key;
    }

    /** The identityData (real name and VID) of the identity number and random sent in regInfo; the number must be the user's. */
    private GeneralNames identity(CertReqMsg m, User u) throws Exception {
        AttributeTypeAndValue[] regInfo = m.getRegInfo();
        for (int i = 0; regInfo != null && i < regInfo.length; i++) {
            if (!regInfo[i].getType().getId().equals(ID_IDENTIFY_DATA)) continue;
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, caKeys.getPrivate());
            ASN1Sequence s = ASN1Sequence.getInstance(ASN1Object.fromByteArray(
                    rsa.doFinal(ASN1OctetString.getInstance(regInfo[i].getValue()).getOctets())));
            String idn = DERPrintableString.getInstance(s.getObjectAt(0)).getString();
            if (!idn.equals(u.idn)) throw new Refused("identity number does not match");
            return identityData(u.realName, idn, DERBitString.getInstance(s.getObjectAt(1)).getBytes());
        }
        return null;
    }

    static final String ID_IDENTIFY_DATA = "1.2.410.200004.10.1.1";

    /** subjectAltName otherName identityData: real name and VID = SHA-256(SHA-256(SEQUENCE { idn, random })) as [0] EXPLICIT OCTET STRING. */
    static GeneralNames identityData(String realName, String idn, byte[] random) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] vid = md.digest(md.digest(new DERSequence(new ASN1Encodable[] { new DERPrintableString(idn), new DERBitString(random) }).getDEREncoded()));
        ASN1EncodableVector hash = new ASN1EncodableVector();
        hash.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE));
        hash.add(new DERTaggedObject(true, 0, new DEROctetString(vid)));
        ASN1EncodableVector data = new ASN1EncodableVector();
        data.add(new DERUTF8String(realName));
        data.add(new DERSequence(new AttributeTypeAndValue(ID_IDENTIFY_DATA + ".1", new DERSequence(hash))));
        ASN1EncodableVector other = new ASN1EncodableVector();
        other.add(new DERObjectIdentifier(ID_IDENTIFY_DATA));
        other.add(new DERTaggedObject(true, 0, new DERSequence(data)));
        return new GeneralNames(new GeneralName(GeneralName.otherName, new DERSequence(other)));
    }

    private X509Certificate issue(X500Principal subject, PublicKey key, GeneralNames san, int keyUsage) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        BigInteger serial = new BigInteger(64, rnd).add(BigInteger.ONE.shiftLeft(32));
        gen.setSerialNumber(serial);
        gen.setIssuerDN(getCACert().getSubjectX500Principal());
        gen.setSubjectDN(subject);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        gen.addExtension(X509Extensions.CertificatePolicies, false, new CertificatePolicies(POLICY));
        if (san != null) gen.addExtension(X509Extensions.SubjectAlternativeName, false, san);
        X509Certificate cert = gen.generate(caKeys.getPrivate(), "BC");
        status.put(serial, "good");
        return cert;
    }

    private X509Certificate selfSigned(String dn) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X500Principal(dn));
        gen.setSubjectDN(new X500Principal(dn));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3650 * 86400000L));
        gen.setPublicKey(caKeys.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.keyEncipherment));
        return gen.generate(caKeys.getPrivate(), "BC");
    }

    /** EncryptedValue: value under AES-128-CBC with the session key, which is under RSA with key. */
    private static EncryptedValue encrypt(byte[] value, PublicKey key, byte[] sessionKey) throws Exception {
        byte[] iv = new byte[16];
        rnd.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        return new EncryptedValue(null, new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes128_CBC, new DEROctetString(iv)),
                new DERBitString(rsa.doFinal(sessionKey)), new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                null, new DERBitString(aes.doFinal(value)));
    }

    /** The nonce of the answer being built (its senderNonce), by which a confirmation names it. */
    private byte[] nonce;

    private byte[] respond(PKIMessage req, PKIBody body) throws Exception {
        PKIHeader rh = req.getHeader();
        PKIHeaderBuilder hb = new PKIHeaderBuilder(PKIHeader.CMP_1999,
                new GeneralName(X509Name.getInstance(ASN1Object.fromByteArray(getCACert().getSubjectX500Principal().getEncoded()))), rh.getSender());
        hb.setMessageTime(new org.bouncycastle.asn1.DERGeneralizedTime(new Date()));
        hb.setProtectionAlg(SIG_ALG);
        if (rh.getTransactionID() != null) hb.setTransactionID(rh.getTransactionID());
        hb.setSenderNonce(nonce);
        if (rh.getSenderNonce() != null) hb.setRecipNonce(rh.getSenderNonce());
        PKIHeader header = hb.build();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(caKeys.getPrivate());
        sig.update(new ProtectedPart(header, body).getDEREncoded());
        return new PKIMessage(header, body, new DERBitString(sig.sign())).getDEREncoded();
    }

    private static CMPCertificate cmpCert(X509Certificate cert) throws Exception {
        return new CMPCertificate(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded())));
    }

    private static KeyPair newKeyPair(int bits) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(bits);
        return kpg.generateKeyPair();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        return sb.toString();
    }
}
