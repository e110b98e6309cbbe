package com.sg.welleza.api.key;

import com.sg.welleza.api.exception.SGCertificateException;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * A certificate of one of the API's types ("NPKI", "GPKI" or "RAW"). Dates are "yyyyMMddHHmmss",
 * the serial number is decimal.
 */
public interface SGCertificate {

    public int getVersion();

    public String getSubjectDN();

    public String getIssuerDN();

    public String getSerialNumber();

    public String getStartDate();

    public String getEndDate();

    public boolean[] getKeyUsage();

    public byte[] getEncoded();

    public String getSigAlgName();

    /**
     * The JCA form of the same certificate, for code that needs java.security.cert types.
     */
    public X509Certificate getX509Certificate();

    public String getKeyAlgorithm();

    public SGCertificateExtension getExtension();

    /**
     * Reports validity as a boolean and declares no exception, unlike
     * X509Certificate.checkValidity.
     */
    public boolean checkValidity();

    /** Checks the subject's VID against an identity number and the base64 random of its key. */
    public void validateUser(String idn, String base64Random) throws SGCertificateException;

    public void validateUser(String idn, byte[] random, String name) throws SGCertificateException;

    public boolean validatePolicy(String policyOid) throws SGCertificateException;

    public boolean validatePolicy(String[] policyOids) throws SGCertificateException;

    public byte[] getCertVID() throws SGCertificateException, IOException;

    /**
     * One of the type names SGCertificateFactory.getInstance(String) accepts: "NPKI", "GPKI" or
     * "RAW".
     */
    public String getType();
}
