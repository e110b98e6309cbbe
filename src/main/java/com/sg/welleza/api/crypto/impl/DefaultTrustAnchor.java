/*
 * Keeps one process-wide set of PKIX trust anchors, read from the certificate files that the
 * crypto configuration's CertValidation section lists. getTrustAnchors compares the configured
 * list with the list it last loaded and reads the files again only when the two differ, so a
 * changed configuration takes effect on the next call. The fields files and trustAnchors are the
 * shared cache, and they are read and replaced under the instance lock.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.security.KICAProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The trust anchors of the configuration (CertValidation, TrustAnchor/X509Certificate files),
 * read again when the configured list changes. Empty without a configuration.
 */
public class DefaultTrustAnchor {

    private static final DefaultTrustAnchor instance = new DefaultTrustAnchor();

    /**
     * The file list the current set was built from. It starts empty, so with no configured anchors
     * the first call returns the empty set without reading anything.
     */
    private List files = new ArrayList();
    private Set trustAnchors = new HashSet();

    public static DefaultTrustAnchor getInstance() {
        return instance;
    }

    public synchronized Set getTrustAnchors() {
        List configured = new ArrayList();
        if (CryptoConfig.getInstance() != null && CryptoConfig.getInstance().getCertValidation() != null) {
            configured.addAll(CryptoConfig.getInstance().getCertValidation().getTrustAnchors());
        }
        // List.equals compares the entries in order, so the same files listed in another order are
        // read again.
        if (configured.equals(files)) return trustAnchors;
        // The new set is built in a local first, so a file that can't be read leaves the previous
        // cache in place.
        Set anchors = new HashSet();
        for (int i = 0; i < configured.size(); i++) {
            try (InputStream in = new FileInputStream((String) configured.get(i))) {
                X509Certificate cert = (X509Certificate) CertificateFactory
                        .getInstance("X.509", KICAProvider.PROVIDER_NAME).generateCertificate(in);
                anchors.add(new TrustAnchor(cert, null));
            } catch (Exception e) {
                // Every failure on a file ends up here, including a missing file, an unknown
                // provider, or a certificate that is not X.509 (a ClassCastException). Each one is
                // thrown as IllegalStateException with the file name.
                throw new IllegalStateException("trust anchor " + configured.get(i) + " not read: " + e, e);
            }
        }
        // The cache is replaced only after every file has been read.
        files = configured;
        trustAnchors = anchors;
        return trustAnchors;
    }
}
