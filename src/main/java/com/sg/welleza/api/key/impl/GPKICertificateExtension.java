package com.sg.welleza.api.key.impl;

import java.security.cert.X509Certificate;

/**
 * The extensions of a GPKI certificate, which are the same X.509 extensions an NPKI certificate
 * has.
 */
public class GPKICertificateExtension extends NPKICertificateExtension {

    /**
     * Adds nothing; all parsing is inherited from NPKICertificateExtension.
     */
    public GPKICertificateExtension(X509Certificate cert) {
        super(cert);
    }
}
