/*
 * Walks certificate folders on disk, parses each sign certificate found, and collects a CertSet
 * per accepted certificate into a list that callers index and select from. load and loadAppCert
 * recurse through every subdirectory. Each file whose name, ignoring case, is signcert.der is
 * filtered by its first policy OID. With the no-argument constructor the OID lists start empty, so
 * nothing is added until setAllowOid or setAllowOidPattern supplies entries. Results accumulate
 * across load calls until clear is called.
 */
package com.ellazo.android.util;

import android.content.Context;

import com.ellazo.android.vo.CertPath;
import com.sg.welleza.api.asn1.x509.SimpleCertificate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class CertinfoList {

    Context mContext = null;

    /**
     * Both load and loadAppCert match against this name, and the file name is lower-cased first,
     * so signCert.der files are found too.
     */
    final String signCertname = "signcert.der";
    final String signKeyname = "signpri.key";
    final String kmCertname = "kmcert.der";
    final String kmKeyname = "kmpri.key";

    final String signCertnameAppCert = "signCert.der";
    final String signKeynameAppCert = "signPri.key";
    
    /**
     * Filled by the file handlers and kept across loads; getCertSetList returns this list object
     * itself, so caller changes affect it.
     */
    ArrayList<CertSet> certsetlist = null;
    /**
     * Set by getSearchCert and returned by getCert; null before any selection and after clear.
     */
    CertSet selectCertSet = null;

    /**
     * Exact OIDs: a certificate is accepted when its first policy OID equals one of these.
     */
    ArrayList<String> allowOids = null;
    /**
     * A pattern accepts a certificate when the pattern contains the first policy OID as a
     * substring, or is "*" or blank.
     */
    ArrayList<String> oidPatterns = null;

    public CertinfoList() {
        certsetlist = new ArrayList<CertSet>();
        allowOids = new ArrayList<String>();
        oidPatterns = new ArrayList<String>();
    }

    /**
     * This constructor leaves the OID lists null, so calling any setAllowOid after it throws a
     * NullPointerException, and load adds every certificate it finds.
     */
    public CertinfoList(Context c) {
        this.mContext = c;
        certsetlist = new ArrayList<CertSet>();
    }

    public void load(){
        load(CertPath.certpath);
    }
    public void loadInternal(Context c){
        load(CertPath.getCertpathInternal(c));
    }
    public void load(String path){
        load( new String[]{path});
    }

    /**
     * Each path is scanned independently and results append to the same list, so overlapping paths
     * list a certificate more than once.
     */
    public void load(String[] paths){
        File dirpath = null;

        for(int idx=0; idx<paths.length; idx++){

            dirpath = new File( paths[idx] );

            doDir(dirpath, signCertname, -1);
        }
    }

    /**
     * Scans one path with the same file name and OID rules as load, appending to the same list.
     */
    public void loadAppCert(String path){
        File dirpath = null;

        dirpath = new File( path );
        doDirAppCert(dirpath, signCertname, -1);

    }

    public void setAllowOid(String Oid){
        allowOids.add(Oid);
    }

    public void setAllowOid(String[] Oids){
        allowOids.addAll( Arrays.asList(Oids) );
    }

    public void setAllowOidPattern(String Oid){
        oidPatterns.add(Oid);
    }

    public void setAllowOidPattern(String[] Oids){
        oidPatterns.addAll( Arrays.asList(Oids) );
    }

    public CertSet getSearchCert(int idx){
        // ArrayList.get throws IndexOutOfBoundsException for an index outside 0..size-1, leaving
        // the previous selection unchanged.
        selectCertSet = certsetlist.get(idx);
        return selectCertSet;
    }

    public CertSet getCert(){
        return selectCertSet;
    }

    public ArrayList<CertSet> getCertSetList(){
        return certsetlist;
    }

    public void clear(){
        // Replaces the list with a new empty one, so load starts again from no entries.
        certsetlist = new ArrayList<CertSet>();
        selectCertSet = null;
    }

    /**
     * A missing path is not a file, so doDir treats it as a directory; listFiles then returns null
     * and the scan skips it.
     */
    private boolean isFile(File inputFile){
        boolean bFile = false;

        if( inputFile.isFile() ) {
            bFile = true;
        }
        else {
            bFile = false;
        }

        return bFile;
    }

    private void doDir(File inputFile, String str, int subNumber) {


        if( !isFile(inputFile) ){ //파일이 아닌 경우 디렉토리
            File[] allFileList = inputFile.listFiles();
            int SubDirIndex = 0;
            if(allFileList != null){
                // Each entry goes through doDir again; for files the isFile check makes that call
                // do nothing, and folders are searched recursively with no depth limit.
                for( int index = 0; index < allFileList.length; index++ ){
                    //List에 파일, 디렉토리 모두 포함되게 되는데
                    //경로에 der 또는 key가 포함되어 있으면 파일로 검사
                    if(allFileList[index].toString().indexOf("der") > -1 || allFileList[index].toString().indexOf("key") > -1 ){
                        // The test runs on the whole path string, so a file under a folder whose
                        // name contains der or key also reaches doFile, which still requires the
                        // exact file name.
                        doFile(allFileList[index], str, SubDirIndex);
                    }
                    //하위 디렉토리는 재귀호출 시킨다
                    doDir(allFileList[index], str, SubDirIndex);
                    SubDirIndex++;
                }
            }
        }
    }

    private void doFile(File inputFile, String str, int subNumber) {
        // str is signcert.der from both callers, compared with the lower-cased file name.
        if( inputFile.getName().toLowerCase().equals( str ) ){
            SimpleCertificate cert = null;
            try {
                // A file that fails to parse leaves cert null and is skipped silently.
                cert = new SimpleCertificate(inputFile.getPath());
            } catch (IOException e) {
            }
            if (cert == null)
                return;
            String[] arr = cert.getPolicyIdentifiers();
            // In this filtering branch a certificate without policy identifiers is dropped, and
            // only arr[0] is ever compared.
            if( allowOids != null && oidPatterns != null ){
                if(arr == null)
                    return;


                String path = inputFile.getPath();
                // Example: ".../Org/USER/cn=a/signCert.der" gives ".../Org/USER/cn=a", and the
                // separator is added back so the stored path ends with it.
                String path2 = (String) path.subSequence(0, path.lastIndexOf(File.separator));
                for (String oid : allowOids) {
                    if (arr[0].equals(oid)) {
                        String pre = path2 + File.separator;
                        CertSet certSet = new CertSet();
                        certSet.setCertPath(pre);
                        certSet.setSubjectDN(cert.getSubjectDN());
                        certSet.setNotAfter(cert.getEndDateString());
                        certSet.setPolicyOid(arr[0]);
                        certsetlist.add(certSet);

                        break;
                    }
                }

                // This loop runs even when the exact-OID loop already added the certificate, so
                // one matching both lists gets two entries. Example: the pattern "1.2.3,1.2.4"
                // contains "1.2.4" and accepts it.
                for (String oid : oidPatterns) {
                    if ((oid.indexOf(arr[0]) > -1) || (oid.trim().equals("*")) || (oid.trim().equals(""))) {
                        String pre = path2 + File.separator;
                        CertSet certSet = new CertSet();
                        certSet.setCertPath(pre);
                        certSet.setSubjectDN(cert.getSubjectDN());
                        certSet.setNotAfter(cert.getEndDateString());
                        certSet.setPolicyOid(arr[0]);
                        certsetlist.add(certSet);

                        break;
                    }
                }
            }else {   //특정 oid가 없을 경우
                // No filter applies here: every parsed certificate is added, and the policy OID
                // stays an empty string when the certificate has none.
                String path = inputFile.getPath();
                String path2 = (String) path.subSequence(0, path.lastIndexOf(File.separator));
                String pre = path2 + File.separator;
                CertSet certSet = new CertSet();
                certSet.setCertPath(pre);
                certSet.setSubjectDN(cert.getSubjectDN());
                certSet.setNotAfter(cert.getEndDateString());
                if( arr!= null){
                    certSet.setPolicyOid(arr[0]);
                }
                certsetlist.add(certSet);
            }
        }
    }

    /**
     * Same traversal as doDir, but hands files to doFileAppCert.
     */
    private void doDirAppCert(File inputFile, String str, int subNumber) {


        if( !isFile(inputFile) ){ //파일이 아닌 경우 디렉토리
            File[] allFileList = inputFile.listFiles();
            int SubDirIndex = 0;
            if(allFileList != null){
                for( int index = 0; index < allFileList.length; index++ ){
                    //List에 파일, 디렉토리 모두 포함되게 되는데
                    //경로에 der 또는 key가 포함되어 있으면 파일로 검사
                    if(allFileList[index].toString().indexOf("der") > -1 || allFileList[index].toString().indexOf("key") > -1 ){

                        doFileAppCert(allFileList[index], str, SubDirIndex);
                    }
                    //하위 디렉토리는 재귀호출 시킨다
                    doDirAppCert(allFileList[index], str, SubDirIndex);
                    SubDirIndex++;
                }
            }
        }
    }

    /**
     * Applies the same name match and OID rules as doFile and produces identical CertSet entries.
     */
    private void doFileAppCert(File inputFile, String str, int subNumber) {
        if( inputFile.getName().toLowerCase().equals( str ) ){
            SimpleCertificate cert = null;
            try {
                cert = new SimpleCertificate(inputFile.getPath());
            } catch (IOException e) {
            }
            if (cert == null)
                return;
            String[] arr = cert.getPolicyIdentifiers();
            if( allowOids != null && oidPatterns != null ){
                if(arr == null)
                    return;


                String path = inputFile.getPath();
                String path2 = (String) path.subSequence(0, path.lastIndexOf(File.separator));
                for (String oid : allowOids) {
                    if (arr[0].equals(oid)) {
                        String pre = path2 + File.separator;
                        CertSet certSet = new CertSet();
                        certSet.setCertPath(pre);
                        certSet.setSubjectDN(cert.getSubjectDN());
                        certSet.setNotAfter(cert.getEndDateString());
                        certSet.setPolicyOid(arr[0]);
                        certsetlist.add(certSet);
                        break;
                    }
                }

                for (String oid : oidPatterns) {
                    if ((oid.indexOf(arr[0]) > -1) || (oid.trim().equals("*")) || (oid.trim().equals(""))) {
                        String pre = path2 + File.separator;
                        CertSet certSet = new CertSet();
                        certSet.setCertPath(pre);
                        certSet.setSubjectDN(cert.getSubjectDN());
                        certSet.setNotAfter(cert.getEndDateString());
                        certSet.setPolicyOid(arr[0]);
                        certsetlist.add(certSet);
                        break;
                    }
                }
            }else {   //특정 oid가 없을 경우
                String path = inputFile.getPath();
                String path2 = (String) path.subSequence(0, path.lastIndexOf(File.separator));
                String pre = path2 + File.separator;
                CertSet certSet = new CertSet();
                certSet.setCertPath(pre);
                certSet.setSubjectDN(cert.getSubjectDN());
                certSet.setNotAfter(cert.getEndDateString());
                if( arr!= null){
                    certSet.setPolicyOid(arr[0]);
                }
                certsetlist.add(certSet);
            }
        }
    }

}
