package com.ellazo.security.certpath;

/**
 * Where CertPathCollector downloads from: the directory (LDAP) to ask instead of the one each
 * certificate's CRL distribution point names, and a folder keeping downloaded CRLs until their
 * next update.
 */
public class CollectorParameter {

    /**
     * Null means each certificate's own distribution point host is asked.
     */
    private String ldapAddress = null;
    /**
     * Used only when an address is set.
     */
    private int ldapPort = 389;
    /**
     * Null means CRLs are downloaded every time and never stored.
     */
    private String cachePath = null;

    public String getLdapAddress() {
        return ldapAddress;
    }

    public void setLdapAddress(String ldapAddress) {
        this.ldapAddress = ldapAddress;
    }

    public int getLdapPort() {
        return ldapPort;
    }

    public void setLdapPort(int ldapPort) {
        this.ldapPort = ldapPort;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }
}
