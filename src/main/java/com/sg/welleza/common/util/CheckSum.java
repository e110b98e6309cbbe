/*
 * Walks a directory tree and builds one line per entry it does not skip: "[d]path" for a
 * subdirectory or "[-]path::hexdigest" for a file. genCheckSum fills tmpList through listInDir,
 * sorts it and writes it to a checksum file. verifyCheckSum reads a stored file into orgList,
 * fills targetList through listInDir_Verify, sorts it and compares the two lists index by index,
 * writing an OK/Fail report. Both walkers read the shared checkFile and outputFile to skip those
 * files, so each entry point sets them before walking.
 */
package com.sg.welleza.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import java.security.MessageDigest;

public class CheckSum {
	/**
	 * Name handed to MessageDigest.getInstance for every file digest. Verification matches only if
	 * the same algorithm was used when the checksum file was generated, so setAlgorithm must be
	 * called with the same name before both runs.
	 */
	private String algorithm = "SHA1";
	
	private String checkFile = null;
	private String outputFile = null;
	/**
	 * Both walkers increment these counters. genCheckSum resets them after printing, while
	 * verifyCheckSum reports from local counters of the same names.
	 */
	private int dirCount = 0;
	private int fileCount = 0;
	
	private int totalCount = 0;
	
	private PrintWriter pw = null;
	private ArrayList orgList = null;
	private ArrayList targetList = null;
	private ArrayList tmpList = null;

	
	
	/**
	 * Recursive walk that appends to tmpList, so it works only after genCheckSum has created that
	 * list. A directory named "bin" gets no entry and its contents are not visited. A file is
	 * skipped when its path contains "config.xml" or the last name of checkFile or outputFile.
	 */
	private void listInDir(String dir, String pattern) throws IOException, NoSuchAlgorithmException, NoSuchProviderException { 
		File f1 = new File(dir);
		
		if (!f1.isDirectory()) { 
			System.out.println("It is not a directory!!");
			return; 
		} 
		
		totalCount++;
		
		File fList[] = f1.listFiles(); 
		if(fList == null) {
			return;
		}
		
		for (int i=0; i<fList.length; i++){
			String fullName = fList[i].getPath();
			if (fullName == null) {
				break;
			}
			
			if(fList[i].isDirectory()) { 
				String dirName = getOnlyLastName(fullName);
				if (dirName.equals("bin"))
					continue;
				tmpList.add("[d]" + fullName);
				dirCount++;
				listInDir(fullName, pattern);  
				continue;
			} 
	
			// This is a substring test on the full path, so "/x/config.xml.bak" and any file under
			// a directory named "config.xml" are skipped too.
			if (fullName.indexOf("config.xml") >= 0)
					continue;
				
			if (fullName.indexOf(getOnlyLastName(checkFile)) >= 0)
					continue;
				
			if (fullName.indexOf(getOnlyLastName(outputFile)) >= 0)
					continue;
			
			// When the file cannot be read, getCheckSum returns null and the entry ends in
			// "::null".
			tmpList.add("[-]" + fullName + "::" + getCheckSum(fullName));
			fileCount++;
		} 
	}
	
	private String getOnlyLastName(String name) {
		File f = new File(name);
		return f.getName();
	}

	/**
	 * Mirrors listInDir but fills targetList. Its skip rules must stay identical to listInDir, or
	 * the entry counts and lines will not line up with a stored checksum file.
	 */
	private void listInDir_Verify(String dir, String pattern) throws IOException, NoSuchAlgorithmException, NoSuchProviderException { 
		File f1 = new File(dir);
		
		if (!f1.isDirectory() || !f1.exists()) { 
			System.out.println("It is not a directory or Directory is not exist!!");
			return; 
		} 

		File fList[] = f1.listFiles(); 
		if(fList == null) {
			return;
		}
			
		for (int i=0; i<fList.length; i++){
			String fullName = fList[i].getPath();

			if (fullName == null) {
				break;
			}
				
			if(fList[i].isDirectory()) { 
				String dirName = getOnlyLastName(fullName);
				if (dirName.equals("bin"))
					continue;
				
					targetList.add("[d]" + fullName);
					dirCount++;
	
	            listInDir_Verify(fullName, pattern);  // 디렉토리의 일때 재귀호출
			} 
			// Tested separately because the directory branch above has no continue. Without this
			// test a directory would also be hashed as a file.
			if(!fList[i].isDirectory()) { 
				if (fullName.indexOf("config.xml") >= 0)
					continue;
				
				if (fullName.indexOf(getOnlyLastName(checkFile)) >= 0)
					continue;
				
				if (fullName.indexOf(getOnlyLastName(outputFile)) >= 0)
					continue;
							
				targetList.add("[-]" + fullName + "::" + getCheckSum(fullName));
				fileCount++;
			} 
		} 
	}
	
	
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * outputFile is set to checkFile's last name, so the checksum file being written is not listed
	 * if it sits inside dir. A missing dir returns before any file is created.
	 */
	public void genCheckSum(String dir, String checkFile) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		this.checkFile = checkFile;
		this.outputFile = getOnlyLastName(checkFile);
		
		
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			System.out.println(dir + " is not exist");
			return;
		}

		// FileWriter truncates an existing checksum file at this path.
		pw = new PrintWriter(new FileWriter(checkFile));

		tmpList = new ArrayList();	
		listInDir(dir, "*");
		
		// sorting...
		tmpList = sortDate(tmpList);
		
		for (int i=0; i<tmpList.size(); i++) {
			System.out.println(tmpList.get(i));
			pw.println(tmpList.get(i));
		}
		
		pw.close();

		System.out.println("\n========================================================");
		System.out.println("Checksum created for " + (dirCount+fileCount) + " items!!"); 
		System.out.println("Direcotry: " + dirCount);
		System.out.println("File: " + fileCount);	
		System.out.println("Result of checksum is saved in " + checkFile);
		// Reset so that a second call on the same instance starts counting from zero.
		dirCount = 0;
		fileCount = 0;
		tmpList = null;
	}
	
	/**
	 * The separator is matched literally, not as a regex. Because the loop needs index>0, a
	 * separator at position 0 stops splitting: ".hidden" stays as one node, while "sums.txt" gives
	 * "sums" and "txt". Advancing by index+1 skips exactly one character, which fits the
	 * single-character "." that verifyCheckSum passes.
	 */
	public static String[] split( String text, String separator )
	{
	  Vector nodes = new Vector();

	  // Parse nodes into vector
	  int index = text.indexOf( separator );
	  while ( index>0 )
	  {
	     nodes.addElement( text.substring( 0, index ) );
	     text = text.substring( index+1 );
	     index = text.indexOf( separator );
	  }
	  // Get the last node
	  nodes.addElement( text );

	  // Create splitted string array
	  String[] result = new String[ nodes.size() ];
	  if ( nodes.size() > 0 )
	  {
	     for ( int loop1 = 0; loop1 < nodes.size(); loop1++ )
	       {
	           result[loop1] = (String)nodes.elementAt( loop1 );
	       }
	  }  
	  return result;
	}
/**	Checking Validation of check sum result of each file. 
 * - dir : target directory
 * - orginal check sum result file name
 * - create output file "_result.txt"
 * 
 **/
	public void verifyCheckSum(String dir, String checkFile) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
		// The report name is the checkFile last name up to its first '.', so "sums.txt" becomes
		// "sums_result.txt". It is a relative path, so the report is written in the working
		// directory.
		this.checkFile = checkFile;
		String[] fileArray = split(getOnlyLastName(checkFile),".");
		String fName = fileArray[0];
		this.outputFile = fName + "_result.txt"; 
		
		// The writer opens before the existence check, so an empty report file is created even
		// when dir or checkFile is missing.
		pw = new PrintWriter(new FileWriter(this.outputFile));
		File checkFileObj = new File(checkFile);
		File dirObj = new File(dir);
		
		if (!checkFileObj.exists() |  !dirObj.exists() ) {
			System.out.println(dir + "or" + checkFile + " is not exist");
			pw.close();
			return;
		}	
		
		orgList = new ArrayList();
		targetList = new ArrayList();
		
		// Lines are read in file order. genCheckSum wrote them sorted, so orgList is already
		// sorted unless the file was edited.
		BufferedReader reader = new BufferedReader(new FileReader(checkFile));
		String line = null;
		while(true) {
			line = reader.readLine();
			if (line == null)
				break;
			orgList.add(line);
		}
		reader.close();

		listInDir_Verify(dir, "*");

		if (targetList == null) {
			System.out.println("error occur whie obtaining file list");
			return;
		}

		
		// On a count mismatch nothing is compared and the report is closed without any entries.
		if (orgList.size() != targetList.size()) {
			System.out.println("The number of directory or file is not the same");
			System.out.println("orginal file&dir: " + orgList.size() + " - terget file&dir: " + targetList.size());
			
			pw.close();
			
			return;
		}

		System.out.println("========================================================");
		System.out.println("============ EWS Installation Check Start !!============");
		System.out.println("========================================================");
		
		pw.println("========================================================");
		pw.println("============ EWS Installation Check Start !!============");
		pw.println("========================================================");
		
		
		// sorting....
		targetList = sortDate(targetList);
		int fileCount = 0;
		int dirCount = 0;
		int stateCount = 0;
		

		// Entries are compared as whole lines, so both path and digest must match. Paths are built
		// from the dir argument, so dir must be written exactly as it was at generation; the same
		// tree under another path fails every line.
		for (int i=0; i<orgList.size(); i++) {
			if (((String)targetList.get(i)).indexOf("[d]") >= 0)
				dirCount++;
			else
				fileCount++;
			
			System.out.print("[" + i + "]" + getFileName(((String)orgList.get(i))));
			try {
				// A half-second pause for each item means 100 items take at least 50 seconds.
				Thread.sleep(500);				
			} catch (InterruptedException e) {
				
			}
			if (!targetList.get(i).equals(orgList.get(i))) {
				System.out.println("  [FAIL]");

				pw.println("\n=================== status : Fail =========================");
				pw.println("origin " + (String)orgList.get(i));		
				pw.println("target " + (String)targetList.get(i));		
				
				stateCount++;
				continue;
			}
	
			System.out.println("  [OK]");

			pw.println("\n=================== status : Ok =========================");
			pw.println("origin " + (String)orgList.get(i));		
			pw.println("target " + (String)targetList.get(i));		

		}
		
		System.out.println();
		System.out.println("*********************** Result ***********************");
		System.out.println(fileCount+dirCount + " items checked!!");
		System.out.println("-Direcotry: " + dirCount);
		System.out.println("-File: " + fileCount);	

		pw.println();
		pw.println("*********************** Result ***********************");
		pw.println(fileCount+dirCount + " items checked!!");
		pw.println("-Direcotry: " + dirCount);
		pw.println("-File: " + fileCount);	
		if (stateCount == 0) {
			System.out.println("All items successfully check");
			System.out.println("==================================================================");
			System.out.println("============ EWS Installation Check is Successful !!==============");
			System.out.println("==================================================================");
			
			pw.println("All items successfully check");
			pw.println("==================================================================");
			pw.println("============ EWS Installation Check is Successful !!==============");
			pw.println("==================================================================");
		}
		else {
			System.out.println(stateCount + " errors occur while checking " + (fileCount+dirCount) + " items");
			System.out.println("========================================================");
			System.out.println("============ EWS Installation Check Fail !!==============");
			System.out.println("========================================================");
			
			pw.println(stateCount + " errors occur while checking " + (fileCount+dirCount) + " items");
			pw.println("========================================================");
			pw.println("============ EWS Installation Check Fail !!==============");
			pw.println("========================================================");
		}
		
		pw.close();
		System.out.println("Result of test is saved in " + this.outputFile + "!!");
		orgList = null;
		targetList = null;
	}
	/**
	 * Reads the whole file into memory, then digests it in one call. If the read fails, it prints
	 * a message and returns null instead of a digest.
	 */
	private String getCheckSum(String fileName) throws NoSuchAlgorithmException, NoSuchProviderException {
		byte[] hashedData = null;
		String hashedDataString = null;
		byte[] sourceData = getBytesFromFile(fileName);
		
		if (sourceData == null) {
			System.out.println("hashed data is null");
			return null;
		}
		
		MessageDigest md = MessageDigest.getInstance(algorithm);
		hashedData = md.digest(sourceData);
		hashedDataString = bin2str(hashedData);

		return hashedDataString;
	}

	private byte[] getBytesFromFile(String fileName) {
		File f = new File(fileName);
		
		if (!f.exists()) {
			System.out.println(fileName + " file is not exit");
			return null;
		}
		// The buffer is sized from the file length at this moment, cast to int.
		byte[] byteA = new byte[(int)f.length()];
		BufferedInputStream b = null;
		FileInputStream fi = null;

		try {
			fi = new FileInputStream(f);
			b = new BufferedInputStream(fi, 1024);
			b.read(byteA);
		} catch (Exception e) {
			System.out.println(e);
			return null;
		} finally {
			try {fi.close(); b.close();} catch (Exception e) {}
		}
	
		return byteA;
	}

	/**
	 * Each byte becomes two lowercase hex digits, with 256 added to negative values first: -1
	 * becomes 255, giving "ff", and 10 becomes "0a". A 20-byte SHA1 digest gives 40 characters.
	 */
	private String bin2str(byte[] e_bytes) {
		int i = 0;
		int e = 0;
		String result = "";

		for (i = 0; i < e_bytes.length; i++) {
			e = e_bytes[i];
			
			if(e < 0) {
				e = 256 + e;
			}
			
			if (e < 16) {
				result = result + "0" + Integer.toHexString(e);	
			}
			else {
				result = result + Integer.toHexString(e);
			}
		}
		
		return result;
	}

	/**
	 * Sorts by natural String order and returns a new list, leaving the input untouched. Because
	 * '-' sorts before 'd', every "[-]" file entry comes before every "[d]" directory entry.
	 */
	private ArrayList sortDate(ArrayList al) { 
	    Object[] sortedArray = al.toArray(); 
	    Arrays.sort(sortedArray); 

	    ArrayList sortAl = new ArrayList(); 

	    for (int i=0; i < sortedArray.length; i++) {
	    	sortAl.add(sortedArray[i]);
	    }
	    
	    return sortAl; 
	}
	
	/**
	 * Strips the "::digest" suffix from file entries for display and returns directory entries
	 * whole. lastIndexOf keeps any "::" that appears inside the path.
	 */
	private String getFileName(String directFileDateName) {
		if (directFileDateName.indexOf("[d]") >= 0) {
			return directFileDateName;
		}
		
		return directFileDateName.substring(0, directFileDateName.lastIndexOf("::"));		
	}

	public void clear() {
		orgList = null;
		targetList = null;
	}
	
	/**
	 * Needs exactly three arguments. A third argument other than "gen" or "vrf" does nothing
	 * except call clear.
	 */
	public static void main(String[]  args) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		if (args.length != 3) {
			System.out.println("usage1 - genCheckSum : java CheckSum filepath outputfilename gen");
			System.out.println("usage2 - verifyCheckSum : java CheckSum filepath orgCheckSumfile vrf");			
			return;
		}
		
		CheckSum cSum = new CheckSum();
		
		if (args[2].equals("gen")) {
			cSum.genCheckSum(args[0], args[1]);
		}
		else if (args[2].equals("vrf")) {
			cSum.verifyCheckSum(args[0], args[1]);
		}
		
		cSum.clear();
	}
}
