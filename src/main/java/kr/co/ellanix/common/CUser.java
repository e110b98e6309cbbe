/*
 * Holds login and device state as mutable static fields shared across the whole process, starting
 * from empty strings, zero and false until the app assigns them.
 */
package kr.co.ellanix.common;

import android.net.Uri;

public class CUser {
	public static String platform = "";
	public static String device_token = "";
	public static String cookie = "";
	public static boolean dupe = false;
	public static int usermode = 0;
	public static String userid = "";
	public static String username = "";
	public static String userpw = "";
	public static String mno = "";
	public static String userAuth = "";
	public static int lasttime = 0;
	public static int pushchk = 0;
	public static boolean tab_result = false;
	public static boolean tab_refresh = false;
	public static Uri mImageCaptureUri;

}
