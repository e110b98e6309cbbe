/*
 * Builds CertValidation and CertificateInfo from small XML snippets parsed with the JDK's DOM
 * parser. It checks which values fall back to defaults when attributes or elements are absent, and
 * which are read when present.
 */
package com.ellazo.crypto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class ConfigDefaultsTest {

    static Element parse(String xml) throws Exception {
        // The snippet is encoded as UTF-8 and its root element returned.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    @Test
    public void absentAttributesAndElementsKeepTheDefaults() throws Exception {
        CertValidation validation = new CertValidation(parse(
                "<CertValidation anyPolicyInhibited=\"true\"><TrustAnchor><X509Certificate filename=\"ca.der\"/></TrustAnchor></CertValidation>"));
        // Only anyPolicyInhibited is given, so revocation stays on, policy mapping stays off and
        // the cache stays off with a null path.
        assertTrue(validation.isRevocationEnabled());
        assertFalse(validation.isPolicyMappingInhibited());
        assertTrue(validation.isAnyPolicyInhibited());
        assertFalse(validation.isCacheEnabled());
        assertNull(validation.getCachePath());
        assertEquals("ca.der", validation.getTrustAnchors().get(0));

        CertificateInfo.Certificate cert = new CertificateInfo(parse(
                "<Certificates><Certificate id=\"a\"><Password><TextData>pw</TextData></Password></Certificate></Certificates>"))
                .getDefaultCertificate();
        // A certificate naming only an id and a password falls back to every default checked here.
        assertEquals("NPKI", cert.getType());
        assertEquals("pkcs8", cert.getKeyStoreType());
        assertEquals(".", cert.getDir());
        assertEquals("signPri.key", cert.getSignKeyFileName());
    }

    @Test
    public void presentAttributesAreRead() throws Exception {
        // The empty TrustAnchor element is accepted alongside a Cache element that sets both
        // enable and Path.
        CertValidation validation = new CertValidation(parse("<CertValidation revocationEnabled=\"false\"><TrustAnchor/>"
                + "<Cache enable=\"true\"><Path>/var/cache</Path></Cache></CertValidation>"));
        assertFalse(validation.isRevocationEnabled());
        assertTrue(validation.isCacheEnabled());
        assertEquals("/var/cache", validation.getCachePath());
    }
}
