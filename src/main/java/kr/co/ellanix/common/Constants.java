package kr.co.ellanix.common;

import android.os.Environment;

/**
 * Server addresses, page paths and directories of the app. Host names stay names: where they are
 * served is the device's (or the JVM's) name lookup.
 */
public class Constants {
	public static boolean debuggable = false;

	// LMS server root; every page path and api path is relative to it
	public static String baseUrl = "https://lms.example/";

	// pages of the web screens
	public static String MyClassUrl = "mypage/myclass.asp";
	public static String AllcourseListUrl = "course/allcourse_list.asp";
	public static String NoticeListUrl = "mypage/notice_list.asp";
	public static String NoticeViewUrl = "mypage/notice_view.asp?brd_idx=";
	public static String SupportUrl = "support/call.asp";
	public static String CounselUrl = "support/counsel_list.asp";
	public static String FaqUrl = "support/faq_list.asp";
	public static String myClassCheckUrl = "course/plan_view.asp";
	public static String AfterListUrl = "course/after_list.asp";
	public static String AfterWritetUrl = "mypage/after_write.asp";

	// certificate login server
	public static String jspserver_cert_download_url = "https://lms.example/cert/server_cert.jsp";
	public static String jspserver_login_url = "https://lms.example/cert/cert_login.jsp";

	// certificate relay server (PC -> phone copy)
	public static String relayserverIP = "relay.lms.example";
	public static String relayserverPort = "9013";

	public static String rootDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ellanix/";
	public static String InternalrootDirectory = "/data/data/kr.co.ellanix/files/";

	public static String tel_studysupport = "tel:16440000";
	public static String tel_plan = "tel:16440001";

	// MD5 of the password of the server's test accounts, as CUser.userpw holds it after a login
	public static String debug_pw = "291f71805ba03f75efeeafc2f954599b";
}
