/*
 * Builds and checks a hash manifest of a directory tree, run from main with a directory, a
 * manifest path and the mode "gen" or "vrf". Generation walks the tree recursively into tmpList,
 * one "[d]path" line per directory and one "[-]path::hexdigest" line per file, then sorts the
 * lines and writes them to the manifest. Verification reads the manifest into orgList, walks the
 * same tree with the same skip rules into targetList, sorts it and compares the two lists position
 * by position, writing a report file. The writer pw, the lists and the counters are instance
 * state, so one object should run one operation at a time.
 */
package com.ellazo.smart.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class CheckSum {
    /**
     * Name passed to MessageDigest.getInstance for every file digest; the default "SHA1" yields 20
     * bytes, i.e. 40 hex characters per file line.
     */
    private String algorithm = "SHA1";
    /**
     * Path of the manifest; its file name is excluded from both walks so the manifest is not
     * listed in itself.
     */
    private String  checkFile = null;
    /**
     * Report name: the manifest's own file name during generation, a derived "_result.txt" name
     * during verification; also excluded from both walks.
     */
    private String 	outputFile = null;
    private int		dirCount = 0;
    private int		fileCount = 0;
    private int		totalCount = 0;

    /**
     * Writes to the manifest during generation or to the report during verification, opened and
     * closed inside each public operation.
     */
    private PrintWriter pw = null;

    /**
     * Manifest lines exactly as read from disk, in file order.
     */
    private ArrayList orgList = null;
    /**
     * Lines built from the directory during verification.
     */
    private ArrayList targetList = null;
    /**
     * Lines built from the directory during generation.
     */
    private ArrayList tmpList = null;

    /**
     *  리스트 디렉토리
     * @param parentDir
     * @param lineSep
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private void listInDir(String parentDir, String lineSep) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
        String tmpFullFlName = null;

        File f = new File(parentDir);

        // Only a directory is walked; a plain file or missing path prints a message and adds
        // nothing.
        if(!f.isDirectory()) {
            System.out.println("It is not a directory!!");
            return ;
        }

        totalCount++;

        File[] listOfFiles = f.listFiles();

        // listFiles returns null on an I/O error, and then nothing below this directory is listed.
        if(listOfFiles == null) return ;

        for (int i=0; i< listOfFiles.length; i++) {
            tmpFullFlName = listOfFiles[i].getPath();

            if (tmpFullFlName == null) break;

            if (listOfFiles[i].isDirectory()) {

                // Directories named exactly "bin" are skipped with everything under them, and get
                // no [d] line.
                if(!getOnlyLastName(tmpFullFlName).equals("bin")){

                    tmpList.add("[d]"+tmpFullFlName);
                    dirCount++;
                    listInDir(tmpFullFlName, lineSep);
                }

            } else {

                // indexOf is a substring test over the whole path, so any path containing
                // "config.xml", such as "config.xml.bak", is skipped too.
                if (tmpFullFlName.indexOf("config.xml") <= -1) {
                    //해시파일과 해시결과파일은 checksum 목록에서 제외시킨다.
                    if ((tmpFullFlName.indexOf(getOnlyLastName(checkFile)) <= -1) &&
                            (tmpFullFlName.indexOf(getOnlyLastName(outputFile)) <= -1)) {

                        // The file is read fully and digested here; if reading fails getCheckSum
                        // returns null and the line ends in "::null".
                        tmpList.add("[-]"+tmpFullFlName + "::" + getCheckSum(tmpFullFlName));
                        fileCount++;
                    }
                }
            }
        }

        return ;
    }

    /**
     *  파일 이름을 읽어오는 함수
     * @param fn
     * @return
     */
    private String getOnlyLastName(String fn) {
        File f     = new File(fn);
        String ret = null;

        ret = f.getName();

        return ret;
    }

    /**
     *  리스트 디렉토리
     * @param parentDir
     * @param lineSep
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private void listInDir_Verify(String parentDir, String lineSep) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
        String tmpFullFlName = null;
        File f               = new File(parentDir);

        // Same walk as listInDir but into targetList; its skip rules must stay identical to the
        // generation walk or the line counts compared in verifyCheckSum differ.
        if (!f.isDirectory() || !f.exists()) {
            System.out.println("It is not a directory or Directory is not exist!!");
            return ;
        }

        File[] listOfFiles = f.listFiles();

        if(listOfFiles == null) return ;

        for (int i=0; i< listOfFiles.length; i++) {
            tmpFullFlName = listOfFiles[i].getPath();

            if (tmpFullFlName == null) break;

            if (listOfFiles[i].isDirectory()) {

                if(!getOnlyLastName(tmpFullFlName).equals("bin")){

                    targetList.add("[d]"+tmpFullFlName);
                    dirCount++;
                    listInDir_Verify(tmpFullFlName, lineSep);
                }
            }

            if (!listOfFiles[i].isDirectory()) {

                if (tmpFullFlName.indexOf("config.xml") <= -1) {
                    //해시파일과 해시결과파일은 checksum 목록에서 제외시킨다.
                    if ((tmpFullFlName.indexOf(getOnlyLastName(checkFile)) <= -1) &&
                            (tmpFullFlName.indexOf(getOnlyLastName(outputFile)) <= -1)) {

                        // Paths are built from the dir argument as given, so a line can match the
                        // manifest only when verification is run with the same dir string used for
                        // generation.
                        targetList.add("[-]"+ tmpFullFlName + "::" + getCheckSum(tmpFullFlName));
                        fileCount++;
                    }
                }
            }
        }

        return ;
    }


    /**
     * 알고리즘을 설정할수 있는 setter 함수
     * @param algorithm
     */
    public void setAlgorithm(String algorithm) {
        // Set before genCheckSum or verifyCheckSum; the name is looked up per file, so an unknown
        // name fails at the first file with NoSuchAlgorithmException.
        this.algorithm = algorithm;
    }


    /**
     *  디렉토리의 파일 목록에 해시 알고리즘을 적용해 해시화한 리스트를 지정한 파일에 저장한다.
     *
     * @param dir
     * @param ckdt
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws IOException
     */
    public void genCheckSum(String dir, String ckdt) throws NoSuchAlgorithmException, NoSuchProviderException, IOException  {

        this.checkFile = ckdt;
        // Both exclusion names become the manifest's file name here, so during generation only
        // that one name is left out of the listing.
        this.outputFile = getOnlyLastName(ckdt);

        File f = new File(dir);
        if (!f.exists()) {
            System.out.println(dir + " is not exist");
            return ;
        }

        // The manifest is created or truncated before the walk, so it already exists while the
        // directory is listed; the exclusion keeps it out if it lies inside dir.
        pw = new PrintWriter(new FileWriter(ckdt));

        tmpList = new ArrayList();

        String lineSep = "*";

        listInDir(dir, lineSep);

        // Plain String order: '-' sorts before 'd', so every [-] file line precedes every [d]
        // directory line, e.g. "[-]/a/x::..." comes before "[d]/a/b".
        tmpList = sortDate(tmpList);

        for (int i=0; i< tmpList.size(); i++) {
            System.out.println(tmpList.get(i));
            pw.println(tmpList.get(i));
        }

        pw.close();

        System.out.println("\n========================================================");
        System.out.println("Checksum created for " + (dirCount+fileCount) + " items!!");
        System.out.println("Direcotry: " + dirCount);
        System.out.println("File: "      + fileCount);
        System.out.println("Result of checksum is saved in " + ckdt);

        // Counters and list are reset so the same object can generate again with fresh totals.
        dirCount = 0;
        fileCount = 0;
        tmpList = null;
    }


    /**
     * Splits msg on a literal token found with indexOf, not a regular expression, and resumes one
     * character past each match. A token at position 0 is not split off because index must be
     * above 0: split(".a.b", ".") gives one element, while split("a.b", ".") gives "a" and "b".
     */
    public static String[] split(String msg, String token) {
        Vector  vec  = new Vector();
        boolean flag = true;

        while (flag) {
            int index = msg.indexOf(token);

            if (index > 0) {
                vec.addElement(msg.substring(0, index));
                msg = msg.substring(index + 1);
            } else {
                vec.addElement(msg);

                flag = false;
            }
        }

        String retData[] = new String[vec.size()];

        for (int i = 0; i != retData.length; i++) {
            retData[i] = (String) vec.elementAt(i);
        }

        return retData;
    }

    /**
     *  디렉토리를 원본 checksum 파일과 비교해 검증을 수행
     * @param dir 검증할 디렉토리
     * @param ckdt 원본 checksum 파일
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public void verifyCheckSum(String dir, String ckdt) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
        String tmpByLine;
        this.checkFile     = ckdt;

        // names[0] is the text before the first split point, or the whole file name when the token
        // does not occur in it.
        String[] names = split(getOnlyLastName(ckdt), "\\.");
        this.outputFile    = names[0] + "_result.txt";
        // The report is opened in the current working directory before the existence checks, so it
        // is created even when those checks fail.
        pw = new PrintWriter(new FileWriter(outputFile));

        File rf = new File(ckdt);
        File df = new File(dir);
        if (!rf.exists() | !df.exists()) {
            System.out.println(dir + "or" + ckdt +" is not exist");
            pw.close();
            return ;
        }

        orgList = new ArrayList();
        targetList = new ArrayList();

        // Lines are kept verbatim; the file is expected to be one written by genCheckSum, hence
        // already sorted.
        BufferedReader br = new BufferedReader(new FileReader(ckdt));
        while((tmpByLine = br.readLine()) != null) {
            orgList.add(tmpByLine);
        }

        br.close();

        String lineSep = "*";

        listInDir_Verify(dir, lineSep);

        int listCheckError = 0;

        // Any difference in line count, e.g. 12 in the manifest against 11 now, stops before any
        // line is compared.
        if (targetList == null) {
            System.out.println("error occur whie obtaining file list");
            return ;
        } else if ((listCheckError = (orgList.size()-targetList.size())) != 0) {
            //	checksum 파일의 항목 개수와 현재 디렉토리의 항목 개수가 일치하지 않는 경우임.
            System.out.println("The number of directory or file is not the same");
            System.out.println("orginal file&dir: "+orgList.size() + " - terget file&dir: "+targetList.size());
            pw.close();
            return ;
        }

        int failvalue = 0;
        int dir_ = 0;
        int file_ = 0;

        System.out.println("========================================================");
        System.out.println("============ SSO Installation Check Start !!============");
        System.out.println("========================================================");

        pw.println("========================================================");
        pw.println("============ SSO Installation Check Start !!============");
        pw.println("========================================================");

        // Sorting targetList the way genCheckSum sorted its list aligns the two by position;
        // orgList is not re-sorted, so the manifest must keep the order it was written in.
        targetList = sortDate(targetList);

        //	target 과 origin 의 checksum 결과 folder/file tree 비교.
        for(int i = 0; i< orgList.size(); i++) {
            // Directory and file totals come from the current listing, not from the manifest.
            if(((String)targetList.get(i)).indexOf("[d]")> -1) {
                dir_++;
            } else {
                file_++;
            }

            System.out.print("[" + i + "]" + getFileName((String)orgList.get(i)));

            try{
                // Half-second pause per item paces the console progress; 100 items take about 50
                // seconds.
                Thread.sleep(500);
            } catch(InterruptedException ine){
            }

            // Whole lines are compared, so a differing path, type marker or digest each count as a
            // failure.
            if (!targetList.get(i).equals(orgList.get(i))) {
                //	해당위치 파일의 checksum 값 불일치 -> fail
                System.out.println ("  [FAIL]");
                pw.println("\n=================== status : Fail =========================");
                pw.println("origin " +orgList.get(i));
                pw.println("target " +targetList.get(i));
                failvalue++;
            } else {
                //	해당위치 파일의 checksum 값 일치 -> ok
                System.out.println ("  [OK]");
                pw.println("\n=================== status : Ok =========================");
                pw.println("origin " +orgList.get(i));
                pw.println("target " +targetList.get(i));
            }
        }

        int sum = dir_ + file_;

        System.out.println();
        System.out.println("*********************** Result ***********************");
        System.out.println (sum + " items checked!!");
        System.out.println("-Direcotry: " + dir_);
        System.out.println("-File: " + file_);

        pw.println();
        pw.println("*********************** Result ***********************");
        pw.println (sum + " items checked!!");
        pw.println("-Direcotry: " + dir_);
        pw.println("-File: " + file_);

        if (failvalue == 0) {
            System.out.println ("All items successfully check");
            System.out.println("==================================================================");
            System.out.println("============ SSO Installation Check is Successful !!==============");
            System.out.println("==================================================================");

            pw.println ("All items successfully check");
            pw.println("==================================================================");
            pw.println("============ SSO Installation Check is Successful !!==============");
            pw.println("==================================================================");
        } else {
            System.out.println (failvalue + " errors occur while checking " + sum + " items");
            System.out.println("========================================================");
            System.out.println("============ SSO Installation Check Fail !!==============");
            System.out.println("========================================================");

            pw.println (failvalue + " errors occur while checking " + sum + " items");
            pw.println("========================================================");
            pw.println("============ SSO Installation Check Fail !!==============");
            pw.println("========================================================");
        }

        pw.close();

        System.out.println("Result of test is saved in " + outputFile + "!!");

        orgList = null;
        targetList = null;
    }


    /**
     * Reads the whole file into memory, digests it with the configured algorithm and returns
     * lowercase hex; returns null when the file is missing or cannot be read.
     */
    private String getCheckSum(String fileName) throws NoSuchAlgorithmException, NoSuchProviderException {
        byte[] prn = getBytesFromFile(fileName);
        if (prn == null) {
            System.out.println("hashed data is null");
            return null;
        }
        MessageDigest md = MessageDigest.getInstance(algorithm);
        byte[] digest   = md.digest(prn);

        return bin2str(digest);
    }


    /**
     *  File을 byte 배열로 전환
     * @param fn 읽어올 파일명
     * @return 읽어들인 바이트 정보
     */
    private byte[] getBytesFromFile(String fn){
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        File f = new File(fn);

        if (!f.exists()) {
            System.out.println(fn + " file is not exit");
            return null;
        }

        byte[] ret = new byte[(int) f.length()];

        try {
            fis = new FileInputStream(f);
            bis = new BufferedInputStream(fis, 1024);
            bis.read(ret);
        } catch (Exception ee) {
            System.out.println(ee);
            // Any exception while opening or reading yields null, which getCheckSum reports as
            // missing data.
            ret = null;
        } finally {
            try {
                fis.close();
                bis.close();
            } catch (Exception et) {
            }
        }

        return ret;
    }



    /**
     * Turns each byte into two lowercase hex digits: a negative byte is shifted into 0..255 (-1
     * becomes 255, "ff"), and values below 16 get a leading zero (10 becomes "0a").
     */
    private String bin2str(byte[] bytes) {
        String hex = "";

        for(int i = 0; i<bytes.length; i++){
            int value = bytes[i];
            if(value<0){
                value = value+256;
            }
            if(value<16){
                hex = hex + "0" + Integer.toHexString(value);
            }else{
                hex = hex + Integer.toHexString(value);
            }
        }
        return hex;
    }

    /**
     * ArrayList에 있는 항목을 정렬
     * @param list
     * @return 정렬된 ArrayList
     */
    private ArrayList sortDate(ArrayList list) {
        // Returns a new list in natural String order; sorting the toArray copy leaves the input
        // list as it was.
        Object[] tmp = list.toArray();
        Arrays.sort(tmp);
        ArrayList tmpResult = new ArrayList();

        for(int i=0; i<tmp.length; i++) {
            tmpResult.add(tmp[i]);
        }

        return tmpResult;
    }


    /**
     * Strips the "::digest" suffix of a file line for display; a directory line is returned whole.
     * A file line without "::" makes lastIndexOf return -1 and substring throw.
     */
    private String getFileName(String entry) {
        String result = "";

        if(entry.indexOf("[d]")>-1) {
            result = entry;
        } else {
            result = entry.substring(0, entry.lastIndexOf("::"));
        }

        return result;
    }

    /**
     * Drops the verification lists; main calls it after either mode.
     */
    public void clear() {
        orgList = null;
        targetList = null;
    }

    public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {

        // Exactly three arguments are required: the directory, the manifest path, and "gen" or
        // "vrf"; any other mode word does nothing beyond clear.
        if(args.length != 3) {
            System.out.println("usage1 - genCheckSum : java CheckSum filepath outputfilename gen");
            System.out.println("usage2 - verifyCheckSum : java CheckSum filepath orgCheckSumfile vrf");
        } else {
            CheckSum c = new CheckSum();

            if(args[2].equals("gen")) {
                c.genCheckSum(args[0], args[1]);
            } else if(args[2].equals("vrf")) {
                c.verifyCheckSum(args[0], args[1]);
            }

            c.clear();
        }
    }

}
