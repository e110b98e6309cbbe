package com.ellazo.android.util;

/**
 * Helpers on certificate subject names.
 */
public class CommonUtil {

	/** The organisation (O=) of a DN, the name of the CA's directory under NPKI; "" when there is none. */
	public static String getOrgName(String subjectDN) {
		for (String rdn : subjectDN.split(",")) {
			rdn = rdn.trim();
			if (rdn.length() > 2 && rdn.substring(0, 2).equalsIgnoreCase("o=")) return rdn.substring(2).trim();
		}
		return "";
	}
}
