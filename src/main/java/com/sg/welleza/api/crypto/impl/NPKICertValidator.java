/*
 * Validates X.509 certificate chains by building a PKIX path through the KICA provider. Settings
 * start from the field defaults, are overwritten by the global CryptoConfig certificate-validation
 * section when it exists, and can be replaced again by init with a CRLValidateParameter. Each
 * public validate call has a CertPathCollector, set up from the LDAP address and cache settings,
 * download the chain and CRLs. It then hands them as collection stores to a path builder anchored
 * at the configured or default trust anchors. The built path is kept in a field for getCertPath,
 * and each caught checked failure is rethrown as CertValidatorException.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.security.KICAProvider;
import com.ellazo.security.certpath.CertPathCollector;
import com.ellazo.security.certpath.CollectorParameter;
import org.bouncycastle.x509.NoSuchStoreException;
import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.ExtendedPKIXBuilderParameters;
import org.bouncycastle.x509.ExtendedPKIXParameters;
import org.bouncycastle.x509.X509Store;
import com.sg.welleza.api.crypto.CRLValidateParameter;
import com.sg.welleza.api.crypto.CertValidatorSPI;
import com.sg.welleza.api.crypto.ValidateParameter;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Instances hold mutable settings and the last built path, so an init call changes every later
 * validate call on the same object.
 */
public class NPKICertValidator implements CertValidatorSPI {
    private boolean initialPolicyMappingInhibit = false;

    private boolean initialExplcitPolicy = false;

    private boolean initialAnyPolicyInhibit = false;

    /**
     * Passed as-is to setInitialPolicies, and stays null unless the config or init supplies a set.
     */
    private Set initialPolicySet = null;

    /**
     * Read only when cacheUse is true (see getCertPathCollector).
     */
    private String cachePath = "crl_cache";

    private boolean cacheUse = false;

    private boolean revocationEnabled = true;

    /**
     * LDAP host for the collector; while it is null, getCertPathCollector sets neither the address
     * nor the port.
     */
    private String address = null;

    /**
     * Used only together with a non-null address.
     */
    private int port = 389;

    /**
     * Last successfully built path: null until a validate call succeeds, and a failing call leaves
     * the previous value in place.
     */
    private CertPath path;

    /**
     * Anchors parsed in init; while null, getTrustAnchors falls back to DefaultTrustAnchor.
     */
    private HashSet trustAnchor = null;

    /**
     * Reads every setting from the config only when both the instance and its cert-validation
     * section exist; otherwise the field defaults stay.
     */
    public NPKICertValidator() {
        if (CryptoConfig.getInstance() != null
            && CryptoConfig.getInstance().getCertValidation() != null) {
            CertValidation certValidation = CryptoConfig.getInstance().getCertValidation();
            initialAnyPolicyInhibit = certValidation.isAnyPolicyInhibited();
            initialPolicyMappingInhibit = certValidation.isPolicyMappingInhibited();
            initialExplcitPolicy = certValidation.isExplicitPolicyRequired();
            revocationEnabled = certValidation.isRevocationEnabled();
            // Copies the configured policies into a new set, so the validator holds its own
            // collection.
            initialPolicySet = new HashSet(certValidation.getInitialPolicies());
            cachePath = certValidation.getCachePath();
            cacheUse = certValidation.isCacheEnabled();
            address = certValidation.getLdapAddress();
            port = certValidation.getLdapPort();
        }
    }

    /**
     * Overwrites every setting with the parameter's values, including null address or policy set;
     * the trust anchors are replaced only when the parameter carries at least one.
     */
    public void init(ValidateParameter parameter) throws CertValidatorException {
        // A null parameter leaves all current settings unchanged.
        if (parameter == null) return;
        if (!(parameter instanceof CRLValidateParameter)) throw new IllegalArgumentException(
            "Parameter must be instance of CRLValidateParameter!"
        );
        CRLValidateParameter crlValidateParameter = (CRLValidateParameter) parameter;
        address = crlValidateParameter.getAddress();
        port = crlValidateParameter.getPort();
        initialAnyPolicyInhibit = crlValidateParameter.isInitialAnyPolicyInhibit();
        initialExplcitPolicy = crlValidateParameter.isInitialExplcitPolicy();
        initialPolicyMappingInhibit = crlValidateParameter.isInitialPolicyMappingInhibit();
        initialPolicySet = crlValidateParameter.getInitialPolicySet();
        revocationEnabled = crlValidateParameter.isRevocationEnabled();
        cacheUse = crlValidateParameter.getCacheUse();
        cachePath = crlValidateParameter.getCachePath();
        // With a null or empty anchor list, anchors from an earlier init call stay in use.
        if (crlValidateParameter.getTrustAnchor() != null
            && crlValidateParameter.getTrustAnchor().size() > 0) {
            try {
                CertificateFactory certificateFactory =
                    CertificateFactory.getInstance("X.509", KICAProvider.PROVIDER_NAME);

                trustAnchor = new HashSet();
                Iterator iter = crlValidateParameter.getTrustAnchor().iterator();
                X509Certificate chainCert;
                while (iter.hasNext()) {
                    // Each element must be an SGCertificate; its encoding is re-parsed through the
                    // KICA provider, so the anchor holds a certificate generated by that provider.
                    chainCert =
                        (X509Certificate) certificateFactory.generateCertificate(
                            new ByteArrayInputStream(((SGCertificate) iter.next()).getEncoded())
                        );
                    // The null second argument gives the anchor no name constraints.
                    trustAnchor.add(new TrustAnchor(chainCert, null));
                }

            } catch (CertificateException e) {
                throw new CertValidatorException(e);
            } catch (NoSuchProviderException e) {
                throw new CertValidatorException(e);
            }

        }

    }

    /**
     * A new collector is made for each validate call, so downloaded certificates and CRLs are not
     * shared between calls.
     */
    CertPathCollector getCertPathCollector() throws NoSuchProviderException, NoSuchStoreException {
        CollectorParameter collectorParameter = new CollectorParameter();
        if (address != null) {
            collectorParameter.setLdapAddress(address);
            collectorParameter.setLdapPort(port);
        }
        // The cache path is passed only when caching is on; otherwise a configured path is
        // ignored.
        if (cacheUse && cachePath != null) {
            collectorParameter.setCachePath(cachePath);
        }
        return new CertPathCollector(collectorParameter);

    }

    /**
     * Every element must be an SGCertificate, and the first is taken as the target; an empty list
     * fails at get(0) with an IndexOutOfBoundsException, which is not wrapped.
     */
    public void validate(List certPathList) throws CertValidatorException {
        List x509CertificateList = new ArrayList(certPathList.size());
        for (int i = 0; i < certPathList.size(); i++) {
            x509CertificateList.add(((SGCertificate) certPathList.get(i)).getX509Certificate());
        }
        try {
            CertPathCollector certPathCollector = getCertPathCollector();
            certPathCollector.downloadCertPath(x509CertificateList);
            X509CertSelector x509CertSelector = new X509CertSelector();
            // The selector matches on subject name only, so the builder picks the target from the
            // stored certificates by that name.
            x509CertSelector.setSubject(
                ((X509Certificate) x509CertificateList.get(0)).getSubjectX500Principal().getEncoded()
            );
            // Must run after the download, because the stores built there read the collector's
            // chain and CRLs.
            validate(x509CertSelector, certPathCollector);
        } catch (NoSuchProviderException e) {
            throw new CertValidatorException("ProviderError!", e);
        } catch (NoSuchStoreException e) {
            throw new CertValidatorException("StoreError!", e);
        } catch (CertPathBuilderException e) {
            throw new CertValidatorException("Certificate Or CRL download failure!", e);
        } catch (IOException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        }
    }

    public void validate(SGCertificate certificate) throws CertValidatorException {
        try {
            X509Certificate x509Certificate = certificate.getX509Certificate();
            CertPathCollector certPathCollector = getCertPathCollector();
            certPathCollector.downloadCertPath(0, x509Certificate);
            X509CertSelector x509CertSelector = new X509CertSelector();
            x509CertSelector.setSubject(x509Certificate.getSubjectX500Principal().getEncoded());
            validate(x509CertSelector, certPathCollector);
        } catch (NoSuchProviderException e) {
            throw new CertValidatorException("ProviderError!", e);
        } catch (NoSuchStoreException e) {
            throw new CertValidatorException("StoreError!", e);
        } catch (CertPathBuilderException e) {
            throw new CertValidatorException("Certificate Or CRL download failure!", e);
        } catch (IOException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        }
    }

    /**
     * Lookup order: anchors from init, then the shared default set if it is non-empty; with
     * neither, validation fails here before any path building.
     */
    Set getTrustAnchors(CertPathCollector certPathCollector) throws CertValidatorException {
        if (trustAnchor != null) return trustAnchor;
        if (DefaultTrustAnchor.getInstance().getTrustAnchors().size() > 0)
            return DefaultTrustAnchor.getInstance().getTrustAnchors();
        // the collected chain's own root is no trust anchor
        throw new CertValidatorException("Certificate validation failure: no trust anchor.");
    }

    /**
     * Shared by both public validate methods; the collector must already hold the downloaded chain
     * and CRLs.
     */
    void validate(X509CertSelector x509CertSelector, CertPathCollector certPathCollector)
        throws CertValidatorException {
        try {
            ExtendedPKIXParameters extendedPKIXParameters =
                ExtendedPKIXBuilderParameters.getInstance(
                    new PKIXBuilderParameters(
                        getTrustAnchors(certPathCollector),
                        x509CertSelector
                    )
                );
            // Stops the builder from using store locations named inside certificates or CRLs, so
            // only the two stores added below are searched.
            extendedPKIXParameters.setAdditionalLocationsEnabled(false);
            extendedPKIXParameters.setAnyPolicyInhibited(initialAnyPolicyInhibit);
            extendedPKIXParameters.setExplicitPolicyRequired(initialExplcitPolicy);
            extendedPKIXParameters.setPolicyMappingInhibited(initialPolicyMappingInhibit);
            extendedPKIXParameters.setInitialPolicies(initialPolicySet);
            // Validity and revocation are judged at the time of each call.
            extendedPKIXParameters.setDate(new Date());
            extendedPKIXParameters.setRevocationEnabled(revocationEnabled);
            // named: BouncyCastle 1.46 looks an unnamed X509Store up in the first provider only
            extendedPKIXParameters.addStore(
                X509Store.getInstance(
                    "CERTIFICATE/COLLECTION",
                    new X509CollectionStoreParameters(certPathCollector.getCertificateChain()), KICAProvider.PROVIDER_NAME
                )
            );
            // CRLs from the collector; the builder consults them for revocation only when
            // revocationEnabled is true.
            extendedPKIXParameters.addStore(
                X509Store.getInstance(
                    "CRL/COLLECTION",
                    new X509CollectionStoreParameters(certPathCollector.getCRLs()), KICAProvider.PROVIDER_NAME
                )
            );
            // The builder comes from the provider named KICA, so path building and the checks set
            // above run there.
            CertPathBuilder pathBuilder = CertPathBuilder.getInstance("PKIX", "KICA");
            PKIXCertPathBuilderResult result =
                (PKIXCertPathBuilderResult) pathBuilder.build(extendedPKIXParameters);
            // A PKIX builder result path runs from the target up to, but not including, the trust
            // anchor.
            path = result.getCertPath();
        } catch (NoSuchProviderException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        } catch (NoSuchStoreException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        } catch (CertPathBuilderException e) {
            // Only this case adds the builder's message to the text, carrying the reason the path
            // could not be built or validated.
            throw new CertValidatorException("Certificate validation failure: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the path from the last successful validate call, or null if none has succeeded.
     */
    public CertPath getCertPath() {
        return path;
    }
}
