/*
 * Builds a temporary server home once and loads it with CryptoInit, so that every test shares one
 * configuration. A test CA issues the server's signing and key-management certificates, which are
 * written as an NPKI directory, and the CA certificate is stored as the only trust anchor.
 * writeConfig writes the common Crypto and Loggers sections plus a tail supplied by the caller.
 * otherServer builds TLS certificates from an unrelated CA for tests that expect to be refused.
 */
package com.ellazo.km;

import com.ellazo.crypto.CryptoInit;
import com.ellazo.tls.TlsCertificateSet;
import com.sg.welleza.api.NpkiCA;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.File;
import java.nio.file.Files;

/**
 * A server home made once per test run: conf/crypto-config.xml, the test CA's server certificates
 * and keys under certs/server, the CA as trust anchor (certs/ca.der), a file logger writing to logs/; CryptoInit.init(home) loads it.
 */
public class KMTestHome {

    /**
     * This password encrypts both server key files and is written into the configuration.
     * LoggingTest also uses it as the audit HMAC key.
     */
    public static final String PASSWORD = "server-pass1!";

    public static File home;
    public static NpkiCA.User server;
    public static NpkiCA ca;

    /**
     * synchronized together with the check on home makes init run once when several test classes
     * call it. Because home is assigned last, an init that throws is tried again on the next call.
     */
    public static synchronized void init() throws Exception {
        if (home != null) return;
        File dir = Files.createTempDirectory("crypto-home").toFile();
        ca = new NpkiCA("CN=Test CA,O=Test,C=KR");
        NpkiCA.User user = ca.issueUser("CN=server,OU=Test,O=Test,C=KR", "server", "1234567890123", PASSWORD);
        user.writeTo(new File(dir, "certs/server"));
        Files.write(new File(dir, "certs/ca.der").toPath(), ca.caCert.getEncoded());
        new File(dir, "logs").mkdirs();
        // The paths use ${home.dir}, which is resolved against the directory that is handed to
        // CryptoInit.init.
        writeConfig(dir, "<Certificates>\n"
                + " <Certificate id=\"server\" dir=\"${home.dir}/certs/server\">\n"
                + "  <Password><TextData>" + PASSWORD + "</TextData></Password>\n"
                + " </Certificate>\n"
                + "</Certificates>\n"
                + "<CertValidation><TrustAnchor><X509Certificate filename=\"${home.dir}/certs/ca.der\"/></TrustAnchor></CertValidation>\n");
        CryptoInit.init(dir.getPath());
        // server and home are set only after CryptoInit.init has returned.
        server = user;
        home = dir;
    }

    /** Server certificates that the trust anchor does not vouch for: another CA's self-signed certificate and key. */
    public static TlsCertificateSet otherServer() throws Exception {
        // A new self-signed CA, so the test home's trust anchor does not vouch for this
        // certificate.
        NpkiCA other = new NpkiCA("CN=Other CA,O=Test,C=KR");
        SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(other.caCert.getEncoded());
        // The CA key is put into the NPKI encrypted form and then decrypted with the same
        // password, which turns it into an SGPrivateKey.
        SGPrivateKey key = SGKeyFactory.getInstance().generatePrivate(NpkiCA.encryptKey(other.caKeys, "pw", new byte[20]), "pw");
        SGCertificateSet cs = new SGCertificateSet();
        cs.setSignCertificate(cert);
        // A single certificate and key fill both the signing and the key-management slots.
        cs.setKmCertificate(cert);
        cs.setSignPrivateKey(key);
        cs.setKmPrivateKey(key);
        return new TlsCertificateSet(cs);
    }

    /** Writes conf/crypto-config.xml under dir with the given part after <Crypto> and <Loggers>. */
    public static void writeConfig(File dir, String rest) throws Exception {
        new File(dir, "conf").mkdirs();
        // Every home shares the same Crypto algorithms and a file logger under logs. The caller's
        // part is inserted before the closing tag.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CryptoConfig>\n"
                + "<Crypto>\n <JCEProvider>ZenveTia_advance</JCEProvider>\n"
                + " <Encryption><Algorithm name=\"SEED/CBC/PKCS5\">1.2.410.200004.1.4</Algorithm></Encryption>\n"
                + " <Signature><Algorithm name=\"SHA256withRSA\">1.2.840.113549.1.1.11</Algorithm></Signature>\n"
                + " <MessageDigest><Algorithm name=\"SHA256\">2.16.840.1.101.3.4.2.1</Algorithm></MessageDigest>\n"
                + "</Crypto>\n"
                + "<Loggers>\n <LogLevel><Level name=\"default\" value=\"info\"/></LogLevel>\n"
                + " <Logger id=\"file\" dir=\"${home.dir}/logs\" prefix=\"crypto-\" suffix=\".log\" autoflush=\"true\">\n"
                + "  <ClassName>com.ellazo.logging.impl.FileLogWriter</ClassName>\n"
                + "  <MessageFormat>[%P] %m%n</MessageFormat>\n </Logger>\n"
                + "</Loggers>\n" + rest + "</CryptoConfig>\n";
        // Written as UTF-8, the encoding that the XML declaration names.
        Files.write(new File(dir, "conf/crypto-config.xml").toPath(), xml.getBytes("UTF-8"));
    }
}
