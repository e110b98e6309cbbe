/*
 * Plain property holder for CRL-based validation: directory address and port, three initial policy
 * flags and an initial policy set, a revocation switch, an on-disk CRL cache setting and optional
 * trust anchors. Getters return the stored value and setters replace it without checks, so nulls
 * and the caller's own collections are kept as given.
 */
package com.sg.welleza.api.crypto;

import java.util.Collection;
import java.util.Set;

/**
 * Validation by a path to a trust anchor and CRLs downloaded from the directory (LDAP). A null
 * address means the directory each certificate's CRL distribution point names.
 */
public class CRLValidateParameter implements ValidateParameter {

    private String address = null;
    /**
     * Defaults to 389, the standard LDAP port.
     */
    private int port = 389;
    private boolean initialAnyPolicyInhibit = false;
    private boolean initialExplcitPolicy = false;
    private boolean initialPolicyMappingInhibit = false;
    /**
     * Starts true, while the three policy flags above start false.
     */
    private boolean revocationEnabled = true;
    /**
     * Null by default; setInitialPolicySet stores the caller's Set reference itself.
     */
    private Set initialPolicySet = null;
    /**
     * Caching starts off; the cache path defaults to the relative name "crl_cache".
     */
    private boolean cacheUse = false;
    private String cachePath = "crl_cache";
    /** SGCertificate trust anchors; none means the configured ones. */
    private Collection trustAnchor = null;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isInitialAnyPolicyInhibit() {
        return initialAnyPolicyInhibit;
    }

    public void setInitialAnyPolicyInhibit(boolean initialAnyPolicyInhibit) {
        this.initialAnyPolicyInhibit = initialAnyPolicyInhibit;
    }

    public boolean isInitialExplcitPolicy() {
        return initialExplcitPolicy;
    }

    public void setInitialExplcitPolicy(boolean initialExplcitPolicy) {
        this.initialExplcitPolicy = initialExplcitPolicy;
    }

    public boolean isInitialPolicyMappingInhibit() {
        return initialPolicyMappingInhibit;
    }

    public void setInitialPolicyMappingInhibit(boolean initialPolicyMappingInhibit) {
        this.initialPolicyMappingInhibit = initialPolicyMappingInhibit;
    }

    public boolean isRevocationEnabled() {
        return revocationEnabled;
    }

    public void setRevocationEnabled(boolean revocationEnabled) {
        this.revocationEnabled = revocationEnabled;
    }

    public Set getInitialPolicySet() {
        return initialPolicySet;
    }

    public void setInitialPolicySet(Set initialPolicySet) {
        this.initialPolicySet = initialPolicySet;
    }

    public boolean getCacheUse() {
        return cacheUse;
    }

    public void setCacheUse(boolean cacheUse) {
        this.cacheUse = cacheUse;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public Collection getTrustAnchor() {
        return trustAnchor;
    }

    public void setTrustAnchor(Collection trustAnchor) {
        this.trustAnchor = trustAnchor;
    }
}
