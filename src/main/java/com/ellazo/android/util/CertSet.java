/*
 * Holds one found certificate's folder path, subject DN, expiry string and first policy OID, each
 * an empty string until set.
 */
package com.ellazo.android.util;

public class CertSet {

    private String certpath = "";
    private String subjectdn = "";
    /**
     * Backs setNotAfter and getNotAfter; CertinfoList stores the certificate's end-date string
     * here.
     */
    private String lastdate = "";
    private String policyOid = "";


    public void setCertPath(String certpath){
        this.certpath = certpath;
    }

    public void setSubjectDN(String subjectdn){
        this.subjectdn = subjectdn;
    }

    public void setNotAfter(String lastdate){
        this.lastdate = lastdate;
    }

    public void setPolicyOid(String policyOid){
        this.policyOid = policyOid;
    }

    public String getCertPath(){
        return certpath;
    }

    public String getSubjectDN(){
        return subjectdn;
    }

    public String getNotAfter(){
        return lastdate;
    }

    public String getPolicyOid(){
        return policyOid;
    }

}
