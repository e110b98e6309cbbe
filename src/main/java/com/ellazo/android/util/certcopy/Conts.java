package com.ellazo.android.util.certcopy;

/**
 * Request keys, relay server paths and action codes used by the certificate copy code.
 */
public class Conts {
	public static final String code = "KICADA";				// 사이트 코드
	 
	public static final String CMD = "cmd";					// 이동처리
	public static final String SITE = "site";				// 사이트 명
	public static final String SITE_CODE = "sitecode";		// 사이트 코드
	public static final String NAME = "name";				// 대상자(자신) 명
	public static final String TYPE = "type";				// 보안 키패드유형
	public static final String IS_TITLE_URL = "isTitleUrl";	// 타이틀 이미지 업데이트 여부
	public static final String TITLE_IMG_URL = "titleImgUrl";			// 타이틀 이미지 업데이트 URL
	
	
	public static final String DELIMITER = "|";				// 비밀번호 구분자
	
	public static final String MSG = "msg";					// 토스트 표시시 사용
	
	public static final String RELAY_SERVER = "relayServer";			// 중계 서버 주소
	public static final String RELAY_ID = "relayID";				// 중계 서버 ID
	public static final String RELAY_CONTENT = "data";			// 데이터
	public static final String RELAY_ERROR_CODE = "errorCode";	// 오류 코드
	public static final String RELAY_USE = "useRelay";			// 중계서버 사용 여부
	public static final String RELAY_USE_ENABLE = "1";			// 중계서버 사용 여부 - 사용
	public static final String RELAY_USE_DISABLE = "0";			// 중계서버 사용 여부 - 미사용	
	public static final String RELAY_PATH_EXPORT	= "web-relay/cert/cert_up.sg";// 중계서버의 EXPORT경로
	public static final String RELAY_PATH_IMPORT	= "web-relay/cert/cert_dn.sg";// 중계서버의 IMPORT경로
	public static final String RELAY_PATH_IMPORT_OK	= "web-relay/cert/confirm.sg";// 중계서버의 IMPORT 완료 전송 경로
	public static final String RELAY_PATH_SIGN		= "web-relay/sign/sign_up.sg";// 중계서버의 SIGN경로
	public static final String RELAY_PATH_TITLE		= "android/img_title.png";	// 중계서버의 Title Image경로 
	
	public static final String RELAY_PATH_SID	= "web-relay/cert/sid.sg";// 실시간문서 SID 획득 URL
	public static final String RELAY_PATH_KFIDO_REQ_AUTHCODE = "web-relay/bio/appByCodeReq.sg"; //KFIDO 인증코드 요청 URL
	public static final String RELAY_PATH_KFIDO_REG = "web-relay/bio/registerUser.sg"; //KFIDO 등록 URL
	public static final String RELAY_PATH_KFIDO_SET = "web-relay/bio/setConfig.sg"; //KFIDO 설정 변경 URL
	public static final String RELAY_PATH_KFIDO_DEREG = "web-relay/bio/cancelPush.sg"; //KFIDO 등록 해제 URL
	
	
	public static final String CERTURL = "certurl";
	public static final String AUTHCODE = "authcode";
	
	/**
	 * Not final, so it can be reassigned at run time.
	 */
	public static int Repcode = 200;
	
	/**
	 * SIGN, KEYPAD, P7SIGN and P7SIGNENV are top-level action codes. SIGNORG/SIGNHASH and
	 * ALPHAKEYPAD/NUMKEYPAD reuse the values 1 and 2, so a subtype only means something together
	 * with its top-level code.
	 */
	public static final int SIGN = 20;		// 전자서명 
	public static final int SIGNORG = 1;	// 원문 전자서명
	public static final int SIGNHASH = 2;	// 해쉬 전자서명
	public static final int KEYPAD = 10;	// 보안 키패드
	public static final int ALPHAKEYPAD = 1;	// 보안 키패드 - 영문 키패드
	public static final int NUMKEYPAD = 2;		// 보안 키패드 - 숫자 키패드
	
	public static final int P7SIGN = 30;		// 전자봉투 서명처리
	public static final int P7SIGNENV = 40;	// 전자봉투 서명/암호 
	
	/**
	 * One value for the whole process: the last setResult wins.
	 */
	private static String result;
	
	public static String getResult() {
		return result;
	}
	
	public static void setResult(String result) {
		Conts.result = result;
	}
	
	public static final String hashmod = "hashmod";
	public static final String policy = "policy";
	public static final String policyType = "policytype";
	 
	
	/**
	 * The header ends with a newline and the footer starts with one, so header + body + footer
	 * gives three lines.
	 */
	public static final String P7Header		= "-----BEGIN PKCS7-----\n";
	public static final String P7Footer		= "\n-----END PKCS7-----";
	
	
	/**
	 * Returns null for an unknown sign. signtype only adds a suffix for SIGN: (SIGN, SIGNHASH)
	 * gives "전자서명(해쉬)".
	 */
	public static String getActionName(int sign, int signtype)
	{
		String action = null;
		
		switch (sign) {
		case P7SIGNENV:
			action = "전자봉투(서명/암호)";
			break;

		case P7SIGN:
			action = "전자봉투(서명)";
			break;

		case KEYPAD:
			action = "보안키패드";
			break;

		case SIGN:
			action = "전자서명";
			break;
		}
		
		if (sign == SIGN && signtype == SIGNORG)
			action += "(원문)";
		
		if (sign == SIGN && signtype == SIGNHASH)
			action += "(해쉬)";
		
		return action;
	}
	
}
