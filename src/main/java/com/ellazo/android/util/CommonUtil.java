package com.ellazo.android.util;

import java.io.File;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Certificate helpers for the certificate store and list: parts of a subject DN, the display
 * name of the issuing CA, the expiry date as shown, and removing a certificate's folder.
 */
public class CommonUtil {

	/** Display names of the accredited CAs, by the o= value of their users' DNs. */
	private static final String[][] CA_NAMES = {
		{ "yessign", "금융결제원" }, { "KICA", "한국정보인증" }, { "SignKorea", "코스콤" },
		{ "CrossCert", "한국전자인증" }, { "TradeSign", "한국무역정보통신" }, { "NCASign", "한국정보사회진흥원" } };

	/** The o= value of the DN (the CA's folder name in the NPKI store), or "" if it has none. */
	public static String getOrgName(String subjectDN) {
		return value(subjectDN, X509Name.O);
	}

	/** The cn= value of the DN, or "" if it has none. */
	public static String getName(String subjectDN) {
		return value(subjectDN, X509Name.CN);
	}

	/** The display name of the CA that issued a certificate with this DN; its o= value if it is not known. */
	public static String getCertOrg(String subjectDN) {
		String org = getOrgName(subjectDN);
		for (String[] ca : CA_NAMES) {
			// The match ignores case. An unknown or empty o= value falls through and is returned
			// as it is.
			if (ca[0].equalsIgnoreCase(org)) return ca[1];
		}
		return org;
	}

	/** "yyyyMMddHHmmss" (SimpleCertificate.getEndDateString) as "yyyy-MM-dd"; other input as is. */
	public static String getLastDate(String notAfter) {
		// Null, or fewer than 8 characters, cannot hold yyyyMMdd, so it is returned untouched.
		// Only characters 0-7 are used and the time part is dropped.
		if (notAfter == null || notAfter.length() < 8) return notAfter;
		return notAfter.substring(0, 4) + "-" + notAfter.substring(4, 6) + "-" + notAfter.substring(6, 8);
	}

	/** Deletes the folder with all it holds (or the file); true if it is gone. */
	public static boolean deleteFolder(File folder) {
		// listFiles gives null for a plain file or an unlistable folder, which ends the recursion.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) deleteFolder(f);
		}
		// A path that is already gone counts as deleted.
		return folder.delete() || !folder.exists();
	}

	private static String value(String dn, DERObjectIdentifier oid) {
		try {
			Vector<?> v = new X509Name(dn).getValues(oid);
			return v.isEmpty() ? "" : String.valueOf(v.get(0));
		} catch (RuntimeException e) {
			return "";
		}
	}
}
