/*
 * Maps each numeric API id to a server path and holds the base URL that AdapterManager puts in
 * front of those paths.
 */
package kr.co.ellanix.adapter;

public class Api {

	/**
	 * Each value indexes Path, 0 through 13, so a new API needs its path at the matching position
	 * and a case in AdapterManager.getTypeReference.
	 */
	public final static int SIGN						= 0 ;
	public final static int CURRICULUM			= 1 ;
	public final static int LECTURE				= 2 ;
	public final static int DOWNLOAD			= 3 ;
	public final static int MAIN						= 4 ;
	public final static int PLAYSTATUS				= 5 ;
	public final static int SIGNOUT					= 6 ;
	public final static int USERIDCHK					= 7 ;
	public final static int VERSION					= 8;
	public final static int PUSH						= 9;
	public final static int OTINFO						= 10;
	public final static int ALRIMSTATUS					= 11;
	public final static int PROGRESSREG					= 12;
	public final static int PUBLICCODE					= 13;
	


	/**
	 *  BaseUrl
	 */
	private static String BaseUrl;

	/**
	 * BaseUrl is static, so this changes the base for every instance at once.
	 */
	protected void setBaseUrl(String url) {
		BaseUrl = url;
	}

	protected String getBaseUrl() {
		return BaseUrl;
	}

	/**
	 * Path
	 */
	private final static String Path[] = {
		"login.asp", //0 SIGN
		"mypage/curriculum.asp", //1 CURRICULUM
		"mypage/lecture.asp", //2 LECTURE
		"mypage/play_download.asp", //3 DOWNLOAD
		"main.asp", //4 MAIN
		"mypage/play_status.asp",//5 PLAYSTATUS
		"logout.asp", //6 SIGNOUT
		"mypage/useridchk.asp", //7 USERIDCHK
		"https://api.lms.example/ver5.0/version.asp", //8 VERSION
		"push.asp", //9 PUSH
		"otinfo.asp", // OT정보
		"status.asp", //알림상태
		"lecProgress_reg_ok_v1.asp", // 진도체크작업
		"public_code.asp", // 공통코드조회
	};

	/**
	 * An id outside 0 to 13 returns "" instead of throwing.
	 */
	protected String getPath(int api) {
		try {
			return Path[api];
		} 
		catch (Exception e) {
			return "";
		}
	}
}
