/*
 * Turns each screen-level call into a parameter map and an Api id, then hands them to one
 * AdapterManager. Each request travels in a Params object together with the caller's context, its
 * OnResponseListener, this instance as the alert listener and a shared Handler. The manager then
 * sends the request on a background pool. onApiAlert is the error path: it shows a toast for error
 * 1002 and a blocking dialog for any other code. close() and shutdownConnection() act on the
 * single manager this instance owns.
 */
package kr.co.ellanix.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import kr.co.ellanix.R;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Util;

public class Adapter implements OnApiAlertListener {
	
	/**
	 * Created on the constructing thread, so it is bound to that thread's Looper; Android requires
	 * that thread to have one, and this same Handler goes with every request.
	 */
	private Handler _handler;
	/**
	 * Constructing the manager resets the static base URL to Constants.baseUrl, so any earlier
	 * setBaseUrl is replaced whenever a new Adapter is created.
	 */
	private AdapterManager _am;
	
	public Adapter() {
		_handler = new Handler();
		_am = new AdapterManager();
	}
	
	/**
	 * Calls shutdownNow on the manager's pool; later requests through this instance are rejected
	 * and only logged by AdapterManager.request.
	 */
	public void close() {
		_am.close();
	}
	
	public void shutdownConnection() {
		_am.shutdownConnectionManager();
	}	
	
	/**
	 * Writes a static field in Api, so the new base applies to requests from every instance,
	 * except VERSION, whose path is already a full URL.
	 */
	public void setBaseUrl(String baseUrl){
		_am.setBaseUrl(baseUrl);
	}
	
	/**
	 * 로그인
	 * @param userid 아이디
	 * @param userpw 비밀번호
	 * @param udid 디바이스고유번호
	 * @param devicetoken 디바이스토큰
	 * @param o 컨텍스트
	 * @param listener 리스너
	 */
	public void login(String userid, String userpw,  String udid, String devicetoken, Context o, OnResponseListener listener){
		// Besides credentials and device identifiers, the map fixes platform to "android" and adds
		// Build.MODEL, so callers never supply those two keys.
		Map<String,String> reqData = new HashMap<String,String>();
		reqData.put("userid", userid);
		reqData.put("userpw", userpw);
		reqData.put("udid", udid);
		reqData.put("devicetoken", devicetoken);
		reqData.put("platform", "android");
		reqData.put("devicemodel", Build.MODEL);
		_am.request(new Params(Api.SIGN, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 커리큘럼
	 * @param classkey
	 * @param gisuYear
	 * @param gisuNum
	 * @param o 컨텍스트
	 * @param listener 리스너
	 */
	public void curriculum(String classkey, String gisuYear, String gisuNum, Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		reqData.put("classkey", classkey);
		reqData.put("gisuYear",gisuYear);
		reqData.put("gisuNum",gisuNum);
		// userid is read from the static CUser.userid rather than passed in, so it must already
		// hold the current user's id when this runs; lecture() and AlrimStatus() work the same
		// way.
		reqData.put("userid",CUser.userid);
		_am.request(new Params(Api.CURRICULUM, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 차시진도
	 * @param classkey
	 * @param gisuYear
	 * @param gisuNum
	 * @param part
	 * @param o 컨텍스트
	 * @param listener 리스너
	 */
	public void lecture(String classkey, String gisuYear, String gisuNum, String part, Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		reqData.put("classkey", classkey);
		reqData.put("gisuYear",gisuYear);
		reqData.put("gisuNum",gisuNum);
		reqData.put("part",part);
		reqData.put("userid",CUser.userid);
		_am.request(new Params(Api.LECTURE, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 다운로드
	 * @param classkey
	 * @param gisuYear
	 * @param gisuNum
	 * @param part
	 * @param userid
	 * @param o 컨텍스트
	 * @param listener 리스너
	 */
	public void download(String classkey, String gisuYear, String gisuNum, String part, String userid, Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		reqData.put("classkey", classkey);
		reqData.put("gisuYear",gisuYear);
		reqData.put("gisuNum",gisuNum);
		reqData.put("part",part);
		// Unlike lecture(), the user id here comes from the caller's argument, not from
		// CUser.userid.
		reqData.put("userid",userid);
		_am.request(new Params(Api.DOWNLOAD, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 메인
	 * @param o 컨텍스트
	 * @param listener 리스너
	 */
	public void main(Context o, OnResponseListener listener){
		// Sends an empty map, so the request is identified only by its Api id and path; loginout,
		// OTInfo and PublicCode do the same.
		Map<String,String> reqData = new HashMap<String,String>();
		_am.request(new Params(Api.MAIN, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 학습시간 저장
	 * @param useid
	 * @param status
	 * @param classkey
	 * @param part
	 * @param playtime
	 * @param position
	 * @param page
	 * @param gisuYear
	 * @param gisuNum
	 * @param o
	 * @param listener
	 */
	public void play_status(String useid,String status, String classkey, String part, String playtime, String position,
			String page, String gisuYear, String gisuNum, Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		reqData.put("classkey", classkey);
		reqData.put("gisuYear",gisuYear);
		reqData.put("gisuNum",gisuNum);
		reqData.put("part",part);
		// The userid key is filled from the parameter spelled useid; every value is a String, so
		// callers format numbers such as playtime and position themselves.
		reqData.put("userid",useid);
		reqData.put("status",status);
		reqData.put("page",page);
		reqData.put("playtime",playtime);
		reqData.put("position",position);
		// The udid is derived from the context through Util.getDeviceID instead of being a
		// parameter.
		reqData.put("udid", Util.getDeviceID(o));
		
		_am.request(new Params(Api.PLAYSTATUS, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 로그아웃
	 * @param o
	 * @param listener
	 */
	public void loginout(Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		_am.request(new Params(Api.SIGNOUT, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 아이디 확인
	 * @param userid
	 * @param listener
	 */
	public void useridChk(String userid, Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		reqData.put("userid",userid);
		_am.request(new Params(Api.USERIDCHK, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 버전
	 * @param o
	 * @param listener
	 */
	public void Version(Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		reqData.put("platform","android");
		// Api.VERSION resolves to an absolute URL in AdapterManager.getUri, so this request
		// ignores the configured base URL.
		reqData.put("api","yjwellfare");
		
		_am.request(new Params(Api.VERSION, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 푸시
	 * @param o
	 * @param listener
	 */
	public void Push(String userid, String gubun, Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		reqData.put("userid",userid);
		reqData.put("gubun",gubun);
		_am.request(new Params(Api.PUSH, reqData, o, listener, this, _handler));
	}
	
	/**
	 * OT 정보
	 * @param o
	 * @param listener
	 */
	public void OTInfo(Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		_am.request(new Params(Api.OTINFO, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 알림상태
	 * @param o
	 * @param listener
	 */
	public void AlrimStatus(Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		reqData.put("userid",CUser.userid);
		_am.request(new Params(Api.ALRIMSTATUS, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 진도체크작업
	 * @param o
	 * @param listener
	 */
	public void ProgressReg(Context o, String param, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		// The whole payload goes as one caller-built string under the single key "param".
		reqData.put("param",param);
		_am.request(new Params(Api.PROGRESSREG, reqData, o, listener, this, _handler));
	}
	
	/**
	 * 이러닝공통 코드조회
	 * @param o
	 * @param listener
	 */
	public void PublicCode(Context o, OnResponseListener listener){
		Map<String,String> reqData = new HashMap<String,String>();
		_am.request(new Params(Api.PUBLICCODE, reqData, o, listener, this, _handler));
	}
		
	@Override
	public void onApiAlert(final int api, final Params params, final ApiException e) {
		try {
			// Returning here keeps alertYesNo from calling params.getContext() on null.
			if( params == null ) return;
			
			// The toast or dialog is shown before logging; an exception from either step is caught
			// by the empty catch below and ends the method.
			alertYesNo(api, params, e);
			
			Util.debug(" >> HTTP response exception code = " + e.getErrorCode());
			Util.debug(" >> HTTP response exception message = " + e.getMessage());
		} 
		catch( Exception e1 ) {}
	}
	
	/**
	 * Chooses between a toast and a modal dialog by error code; showing a dialog needs ctx to be
	 * an Activity context and the call to run on its UI thread.
	 */
	public void alertYesNo(final int api, final Params params, final ApiException e) throws Exception {
		Context ctx = params.getContext();
		// 1002: 네트워크 연결 오류
		if(e.getErrorCode() == 1002){
			Util.ToastMessage(ctx, "\uc778\ud130\ub137\uc5d0 \uc5f0\uacb0\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ub124\ud2b8\uc6cc\ud06c \ubd88\uc548\uc815\uc73c\ub85c \ud559\uc2b5\uc2dc\uac04\uc774 \uc815\uc0c1\uc800\uc7a5\ub418\uc9c0\n\uc54a\uc744 \uc218 \uc788\uc73c\ub2c8 \ucd9c\uc11d\uc5ec\ubd80\ub97c \uaf2d \ud655\uc778\ud558\uc138\uc694.");
		}
		else{
			// Example: message "Timeout" with code 500 gives the dialog text "Timeout\n500" under
			// the app-name title.
			String code = Integer.toString(e.getErrorCode());
			AlertDialog.Builder b = new AlertDialog.Builder(ctx, R.style.MyAlertDialogStyle).setTitle(ctx.getResources().getString(R.string.app_name)).setMessage(e.getMessage() + "\n" + code);
			// Not cancelable, so back press or an outside touch won't close it; only the positive
			// button dismisses it.
			b
			.setCancelable(false)
			.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			b.setCancelable(false);
			b.show();
		}
	}
}
