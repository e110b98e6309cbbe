/*
 * Builds a certificate's path upward by fetching each missing issuer certificate, and then one CRL
 * for each certificate that is not self-signed, from LDAP. downloadCertPath drives the walk.
 * downloadIssuerCert and downloadCRL each turn the certificate's CRL distribution point into an
 * LDAP URL and call read. read opens one connection per lookup, to the configured directory or to
 * the URL's host. The shared CollectorParameter supplies that directory and an optional CRL cache
 * folder. Each walk rewrites the same two list objects that the getters return.
 */
package com.ellazo.security.certpath;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.security.KICAProvider;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Collects a certificate's path from the directory (LDAP), as NPKI publishes it: each CA
 * certificate in the cACertificate attribute of the entry named by its subject, and each
 * certificate's CRL at the LDAP URL of its CRL distribution point.
 */
public class CertPathCollector {

    /**
     * Caps the chain at ten certificates: the walk throws instead of adding an eleventh. It also
     * throws when a given chain already holds ten and its last certificate is not self-signed.
     */
    private static final int MAX_PATH = 10;

    private final CollectorParameter parameter;
    /** X509Certificate, the user's first, the self-signed root last */
    private final List certificateChain = new ArrayList();
    /** X509CRL, one for each certificate but the root */
    private final List crls = new ArrayList();

    /** The directory of the configuration (CertValidation, LDAP), else the one each certificate names. */
    public CertPathCollector() {
        // Starts from the defaults (no directory, port 389, no cache) and copies address and port
        // only when the configuration names an address; otherwise read uses each URL's own host
        // and port.
        this(new CollectorParameter());
        CertValidation config = CryptoConfig.getInstance() == null ? null : CryptoConfig.getInstance().getCertValidation();
        if (config != null && config.getLdapAddress() != null) {
            parameter.setLdapAddress(config.getLdapAddress());
            parameter.setLdapPort(config.getLdapPort());
        }
    }

    public CertPathCollector(CollectorParameter parameter) {
        this.parameter = parameter;
    }

    /** The issuer's certificate that verifies cert, from the directory cert's CRL distribution point names. */
    public X509Certificate downloadIssuerCert(X509Certificate cert) throws CertPathBuilderException, IOException {
        // Only this URL's host and port are used; the entry read is named by the issuer DN.
        LDAPURL url = ldapUrl(cert);
        String issuer = cert.getIssuerX500Principal().getName();
        // Both names are requested; read matches on base name, so values stored under either form
        // come back.
        List values = read(url, issuer, new String[] {"cACertificate;binary", "cACertificate"});
        for (int i = 0; i < values.size(); i++) {
            try {
                // A value that fails to parse, names another subject, or does not verify cert's
                // signature is skipped. The first value passing both checks is returned.
                X509Certificate ca = (X509Certificate) factory().generateCertificate(new ByteArrayInputStream((byte[]) values.get(i)));
                if (!ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) continue;
                cert.verify(ca.getPublicKey());
                return ca;
            } catch (Exception e) {
                // another certificate of the entry, such as a cross certificate
            }
        }
        throw new CertPathBuilderException("issuer certificate not found in the directory: " + issuer);
    }

    /** The path from the given chain (its first certificate the user's) up to a self-signed root, with the CRLs. */
    public void downloadCertPath(List certificates) throws CertPathBuilderException, IOException {
        // Clearing in place keeps the getters' lists current; if the walk throws, they hold what
        // was gathered until then.
        certificateChain.clear();
        crls.clear();
        certificateChain.addAll(certificates);
        X509Certificate last = (X509Certificate) certificateChain.get(certificateChain.size() - 1);
        // Each round fetches the issuer of the top certificate, e.g. [user] becomes [user, CA,
        // root] after two downloads.
        while (!isSelfSigned(last)) {
            if (certificateChain.size() >= MAX_PATH) throw new CertPathBuilderException("certificate path too long");
            last = downloadIssuerCert(last);
            certificateChain.add(last);
        }
        // CRLs are fetched only once the chain is complete, in chain order: for [user, CA, root]
        // that is the user's CRL, then the CA's.
        for (int i = 0; i < certificateChain.size(); i++) {
            X509Certificate cert = (X509Certificate) certificateChain.get(i);
            if (!isSelfSigned(cert)) crls.add(downloadCRL(cert));
        }
    }

    /** The path from cert, which takes position index of the chain collected so far. */
    public void downloadCertPath(int index, X509Certificate cert) throws CertPathBuilderException, IOException {
        // The copy is needed because subList is a view of certificateChain, which downloadCertPath
        // clears first. With [user, CA, root], index 1 and certificate X restart from [user, X];
        // an index past the end keeps the whole chain.
        List certificates = new ArrayList(certificateChain.subList(0, Math.min(index, certificateChain.size())));
        certificates.add(cert);
        downloadCertPath(certificates);
    }

    public List getCertificateChain() {
        return certificateChain;
    }

    public List getCRLs() {
        return crls;
    }

    /**
     * The cache file is named by the SHA-1 hex of the normalized URL, so one distribution point
     * always maps to one file.
     */
    X509CRL downloadCRL(X509Certificate cert) throws CertPathBuilderException, IOException {
        LDAPURL url = ldapUrl(cert);
        File cached = null;
        if (parameter.getCachePath() != null) {
            cached = new File(parameter.getCachePath(), hash(url.toNormalizedString()) + ".crl");
            if (cached.isFile()) {
                X509CRL crl = parseCRL(Files.readAllBytes(cached.toPath()));
                // A cached CRL is served only while its next update lies ahead; one without a next
                // update is always downloaded again.
                if (crl.getNextUpdate() != null && crl.getNextUpdate().after(new Date())) return crl;
            }
        }
        String[] attributes = url.attributesProvided() ? url.getAttributes() : new String[] {"certificateRevocationList;binary"};
        List values = read(url, url.getBaseDN().toString(), attributes);
        if (values.isEmpty()) throw new CertPathBuilderException("no CRL at " + url);
        byte[] der = (byte[]) values.get(0);
        X509CRL crl = parseCRL(der);
        // Written only after parsing succeeded, so a value that is not a CRL never reaches the
        // cache.
        if (cached != null) {
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), der);
        }
        return crl;
    }

    private LDAPURL ldapUrl(X509Certificate cert) throws CertPathBuilderException {
        String location = new CRLDistPointUtillities(cert).getLdapLocation();
        try {
            // An LDAP URL may not hold raw spaces, as a DN can, so they are percent-encoded first.
            return new LDAPURL(location.replace(" ", "%20"));
        } catch (LDAPException e) {
            throw new CertPathBuilderException("bad LDAP URL " + location, e);
        }
    }

    /** The values of the entry's attributes (any of the names, options aside), from the configured directory or the URL's. */
    private List read(LDAPURL url, String dn, String[] attributes) throws CertPathBuilderException {
        String host = parameter.getLdapAddress() != null ? parameter.getLdapAddress() : url.getHost();
        int port = parameter.getLdapAddress() != null ? parameter.getLdapPort() : url.getPort();
        List values = new ArrayList();
        try (LDAPConnection connection = new LDAPConnection(host, port)) {
            SearchResultEntry entry = connection.getEntry(dn, attributes);
            if (entry == null) throw new CertPathBuilderException("no entry " + dn + " in the directory " + host + ":" + port);
            for (Attribute attribute : entry.getAttributes()) {
                for (int i = 0; i < attributes.length; i++) {
                    // Base names compare without options or case. The break keeps an attribute
                    // matching both cACertificate;binary and cACertificate from adding its values
                    // twice.
                    if (attribute.getBaseName().equalsIgnoreCase(Attribute.getBaseName(attributes[i]))) {
                        for (byte[] value : attribute.getValueByteArrays()) values.add(value);
                        break;
                    }
                }
            }
        } catch (LDAPException e) {
            throw new CertPathBuilderException("directory " + host + ":" + port + ": " + e.getMessage(), e);
        }
        return values;
    }

    private static X509CRL parseCRL(byte[] der) throws CertPathBuilderException {
        try {
            return (X509CRL) factory().generateCRL(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CertPathBuilderException("bad CRL", e);
        }
    }

    private static CertificateFactory factory() throws CertPathBuilderException {
        try {
            return CertificateFactory.getInstance("X.509", KICAProvider.PROVIDER_NAME);
        } catch (Exception e) {
            throw new CertPathBuilderException(e);
        }
    }

    private static boolean isSelfSigned(X509Certificate cert) {
        // Equal names are not enough: if the certificate's own key does not verify it, it counts
        // as not self-signed and the walk keeps looking for its issuer.
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) return false;
        try {
            cert.verify(cert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String hash(String s) {
        try {
            // Signum 1 reads the digest as unsigned, and the hex form drops leading zeros, so a
            // digest starting 0x0A yields a name starting with "a". Names may be shorter than 40
            // characters, but the same URL always yields the same name.
            return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
