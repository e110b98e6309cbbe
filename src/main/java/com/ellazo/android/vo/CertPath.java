/*
 * Builds the NPKI certificate folder path and its KICA/crl subfolder path, either under external
 * storage (the static fields, fixed when the class loads) or under the app's private data
 * directory taken from a Context.
 */
package com.ellazo.android.vo;

import android.content.Context;
import android.os.Environment;

public class CertPath {
	public final static String    certpath = Environment.getExternalStorageDirectory() + "/NPKI/";
	public final static String    crlPath = Environment.getExternalStorageDirectory() + "/NPKI/KICA/crl";
	
	public static final String getCertpathInternal(Context context) {
	    // The parent of getFilesDir() is the app's own data directory, one level above "files".
	    String intPath = context.getFilesDir().getParent();
	    return intPath+"/NPKI/";
	}
	public static final String getCrlpathInternal(Context context) {
		String intPath = context.getFilesDir().getParent();
	    return intPath+"/NPKI/KICA/crl";
	}
}
