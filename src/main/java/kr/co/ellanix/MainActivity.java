/*
 * Main screen after login: it wires the menu buttons, shows server-side main contents in a
 * WebView, and asks the API for main data on every resume. Answers come back through
 * onResponseReceived, which fills the event and notice stores, the push flag and the planner name
 * and phone, or handles a logout result. The WebView gets the cookies held by the HTTP helper
 * before loading. Its client sends tel: links and two media hosts to outside apps and keeps other
 * links inside the view. Logout, exit and a session-expiry alert all clear both cookie stores.
 */
package kr.co.ellanix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.co.ellanix.adapter.AdapterItemManager;
import kr.co.ellanix.adapter.EventAdapter;
import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.NoticeAdapter;
import kr.co.ellanix.adapter.OnResponseListener;
import kr.co.ellanix.adapter.WaitDialog;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Constants;
import kr.co.ellanix.common.Environments;
import kr.co.ellanix.common.StaticVars;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.container.ApiResult;
import kr.co.ellanix.container.EventItem;
import kr.co.ellanix.container.Main;
import kr.co.ellanix.container.NoticeItem;
import kr.co.ellanix.container.Planner;
import kr.co.ellanix.ui.CircleFlowIndicator;
import kr.co.ellanix.ui.ViewFlow;

import org.apache.http.cookie.Cookie;

public class MainActivity extends XActivity implements View.OnClickListener, OnResponseListener{
	
	/**
	 * Static, so it is shared by every instance of this activity; code here creates it only while
	 * it is null and sets it back to null after dismissing, so at most one dialog is tracked at a
	 * time.
	 */
	static protected WaitDialog progressDialog;
	WebView mWebView;
	CookieManager cookieManager;
	/**
	 * self, context and callback are all set to this activity in onCreate, so the anonymous
	 * listeners and the inner client can reach it.
	 */
	MainActivity self;
	private Handler _handler = new Handler();
	int density = 0;
	ListView list;
	EventAdapter eventAdapter;
	CircleFlowIndicator indic;
	private ViewFlow viewFlow;
	ArrayList<EventItem> elist;
	NoticeAdapter nadapter;
	ArrayList<NoticeItem> nlist;
	ImageButton iv_banner;
	Context context;
	OnResponseListener callback;
	/**
	 * Holds the cookies that loadwebview copies into the WebView; logout, exit and a
	 * session-expiry alert clear it.
	 */
	HttpHelper hh = new HttpHelper();
	/**
	 * Empty until a main response arrives; while empty, the planner call button shows a toast
	 * instead of dialing.
	 */
	String planner_tel = "";
	String kakaoid = "";
	/**
	 * Last URL loaded inside the WebView, updated by shouldOverrideUrlLoading.
	 */
	String _url = "";

	boolean isInstalled = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Util.setStrictMode();

		self = this;
		context = this;
		callback = this;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// densityDpi is the screen's dots-per-inch bucket, such as 480.
		density = metrics.densityDpi;


		Util.debug("DPI : " + String.valueOf(metrics.densityDpi) + " dpi");


		((ImageButton)findViewById(R.id.btn_study)).setOnClickListener(self);
		((ImageButton)findViewById(R.id.btn_allcourse)).setOnClickListener(self);
		((ImageButton)findViewById(R.id.btn_logout)).setOnClickListener(self);
		((ImageButton)findViewById(R.id.btn_setting)).setOnClickListener(self);
		((ImageButton)findViewById(R.id.btn_main_notice)).setOnClickListener(self);
		((ImageButton)findViewById(R.id.btn_call_support)).setOnClickListener(self);
		((ImageButton)findViewById(R.id.btn_call_plan)).setOnClickListener(self);
	
		//메인 컨텐츠 로딩

		_url = Constants.baseUrl +"main_contents.asp";
		// Must come after setContentView, since loadwebview looks up the WebView by id and copies
		// cookies in before the first load.
		loadwebview(_url);


		File f;
		// Each user gets a folder named by userid, on external storage when usable and otherwise
		// internal; mkdirs also creates missing parents.
		if(Util.canUseExternalMemory()){
			f = new File(Constants.rootDirectory+CUser.userid+"/");
		} else {
			f = new File(Constants.InternalrootDirectory+CUser.userid+"/");
		}
		if(!f.exists())
			f.mkdirs();
 		
		// Reads CUser.userid and mno at this point, so the keys describe whoever was logged in
		// when the screen was created.
		firebase_crashlytics();
		
	}

	@Override
	protected void onResume() {
		super.onResume();	// restores the session from userinfo first when the cookies are gone
		// Requesting on every resume refreshes the data after returning from the settings or
		// notice screens; the answer arrives in onResponseReceived.
		_api.main(context, callback);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}


	public void onClick(View v) {
		super.onClick(v);
		// Study and all-course open RootActivity with menu index 0 or 1 and finish this screen;
		// settings and notices leave it on the back stack.
		switch(v.getId()){

			case R.id.btn_study:
			startActivity(new Intent(self, RootActivity.class).putExtra("menu", 0)); 
			finish();
			break;

			case R.id.btn_allcourse:
			startActivity(new Intent(self, RootActivity.class).putExtra("menu", 1));
			finish();
			break;

			case R.id.btn_logout:
			// Logout runs only on Yes; the null No listener just closes the dialog. The server
			// answer comes back with result code 6.
			Util.alertYesNo(self, R.string.app_name, R.string.app_logout, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_api.loginout(context, callback);
					}
				}
				, null
			);	
			break;

			case R.id.btn_setting:
			startActivity(new Intent(self, SettingActivity.class));
			break;

			case R.id.btn_main_notice:
			startActivity(new Intent(self, NoticeActivity.class));
			break;

			case R.id.btn_call_support:
			// ACTION_VIEW on a tel: URI opens the dialer with the number filled in rather than
			// placing the call.
			Intent itel = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.tel_studysupport));
			startActivity(itel);
			break;

			case R.id.btn_call_plan:
			Intent itel2 = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.tel_plan));
			startActivity(itel2);
			break;

			// This button gets its listener only once a main response has been handled.
			case R.id.btn_planner_call:
			if (planner_tel.length() > 0 ) {
				Intent itel3 = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+planner_tel));
				startActivity(itel3);
			} else {
				Util.ToastMessage(self, "연락처가 등록되지 않았습니다.");
			}
			break;
		}
	}
	
	@Override
	public void onResponseReceived(int result, Object response) {
		Util.debug("Logout result    :   " + response);
		switch(result){    
		  // Code 4 carries a Main payload; the event and notice lists go to AdapterItemManager
		  // before the screen uses StaticVars.eventItems.
		  case 4:
			  	if(response != null){
				    Main main = (Main) response;
				    AdapterItemManager.AddEvent(main.event);		//이벤트 데이터 적용.
				    AdapterItemManager.AddNotice(main.notice);		//공지사항 적용.
				    
				    // "Y" enables push and any other non-empty value disables it; null or empty
				    // means the server has no setting, so push defaults on, "Y" is sent back and
				    // an info alert is shown.
				    if(main.push != null && main.push.length() > 0){
				    	if(main.push.equals("Y"))
				    		Environments.ALLOW_PUSH = true;
				    	else
				    		Environments.ALLOW_PUSH = false;
				    } else {
				    	Environments.ALLOW_PUSH = true;
				    	_api.Push(CUser.userid, "Y", context, callback);		//초기값: 푸시 받기 (init enable push)
				    	Util.alertOk(this, R.string.info_push);
				    }
			
					// Saved after either branch, so the flag in Environments persists.
					Environments.save(self);

				    //Planner info
				    Planner planner = main.planner;

				    Util.debug("plan_name" + planner.plan_name);
				    TextView tv_planner = (TextView)findViewById(R.id.tv_planner);
				    tv_planner.setText(planner.plan_name);

				    ImageButton btn_call = (ImageButton)findViewById(R.id.btn_planner_call);
				    btn_call.setOnClickListener(self);
				    // Dashes are stripped before the number goes into a tel: URI, e.g.
				    // "02-123-4567" becomes "021234567".
				    planner_tel = planner.plan_tel.replace("-","");
				    
				    String e_img_src="";
				    String e_url="";
				    String e_phone="";

				    //메인 배너

					if(StaticVars.eventItems.size() > 0){		    
					    // The first event item supplies the banner values; with no items all three
					    // stay empty strings.
					    EventItem sub_item=StaticVars.eventItems.get(0);
					    e_img_src= sub_item.getEvtImgUrl();
					    e_url= sub_item.getEvtUrl();
					    e_phone= sub_item.getEvtTel();
					}

				    if(e_img_src.length() > 0){
				    }

			    } else {
					Util.PopupMessage(this, getResources().getString(R.string.api_http_alert));
			    }
		  	break;
			// Code 6 carries an ApiResult for logout: "OK" leads to the login screen, anything
			// else shows the server's message.
			case 6:
			    if(response != null){
			    ApiResult result_log = (ApiResult) response;
			    if (result_log.result.equals("OK")) {
				    //종료 후 로그인 페이지로 이동.
					finish();

						// The post defers clearing the user ids and both cookie stores until after
						// this callback returns and LoginActivity has been started.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								//로그아웃시 Cookie 삭제 처리.
						    	CUser.userid = "";
						    	CUser.mno="";
						    	cookieManager = CookieManager.getInstance();
						    	cookieManager.removeAllCookie();
								hh.clearCookie();
							}
						});

					startActivity(new Intent(self, LoginActivity.class));
					
				   } else {
					  Util.ToastMessage(self, result_log.message);
			    }
		    } else {
				Util.PopupMessage(this, getResources().getString(R.string.api_http_alert));
		    }
			 break;
		  default: break;
		}
	}

    @Override
    public void onBackPressed() {
		// Exit asks first; Yes finishes and clears both cookie stores but, unlike logout, leaves
		// CUser ids untouched.
		Util.alertYesNo(self, R.string.app_name, R.string.app_exit, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						finish();
						
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								//종료시 Cookie 삭제 처리.
						    	cookieManager = CookieManager.getInstance();
						    	cookieManager.removeAllCookie();
								hh.clearCookie();
							}
						});
					}
				}
				, null
		);	
    }
    
    public void loadwebview(String url) {
		cookieManager = CookieManager.getInstance();
		
		List<Cookie> cookies = hh.getCookies();
		Cookie cookie;
		String s;

		Util.debug("uid="+CUser.mno);

		for (Iterator<Cookie> it = cookies.iterator(); it.hasNext();){
			cookie = it.next();
			// Each helper cookie becomes a Set-Cookie style string keyed by its domain, e.g. name
			// sid, value abc, path /, domain d gives "sid=abc; path=/; domain=d".
			s = cookie.getName() +"=" + cookie.getValue() +"; path="+cookie.getPath()+"; domain="+cookie.getDomain();
			Util.debug("s"+cookie.getName());
			cookieManager.setCookie(cookie.getDomain(), s);
			CookieSyncManager.getInstance().sync();
		}

		// Sync runs after each cookie and startSync after the loop, so the cookies are pushed to
		// the WebView store before loadUrl.
		CookieSyncManager.getInstance().startSync();

		//WebView 캐시 사용 안함
		mWebView = (WebView) findViewById(R.id.main_webview);
		// LOAD_NO_CACHE makes each load fetch from the network.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		//WebView 설정
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Exposed to page scripts as window.android.
		mWebView.addJavascriptInterface(new AndroidBridge(), "android");
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		mWebView.setWebViewClient(new webViewClient()); 


		mWebView.setWebChromeClient(new WebChromeClient(){
		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		    }

		    @Override
		    public boolean onJsAlert(WebView view, final String url, final String message, final JsResult result) {
		    	// Returning false hands the alert back to WebView's default handling when there is
		    	// no activity to show a dialog.
		    	if(self == null)
		    		return false;

			    new AlertDialog.Builder(self,R.style.MyAlertDialogStyle)
			                .setMessage(message)
			                .setPositiveButton(android.R.string.ok,
			                    new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										//세션 만료 알림이면 쿠키 삭제 후 로그아웃
										if(message.contains("로그인") ||  message.contains("Session")){
											CUser.mno="";
									    	cookieManager = CookieManager.getInstance();
									    	cookieManager.removeAllCookie();
											hh.clearCookie();
											mWebView.stopLoading();
											logout();
										}
			                        	result.confirm(); 
			                        }
			                        })
			                 .setCancelable(false)
			                 .create()
			                 .show();
			            
			            
			            return true;
		    }      

	        @Override
	        public boolean onJsConfirm(WebView view, String url, String message,final android.webkit.JsResult result)
	        {
			            
	                // OK confirms, while the Cancel button and dismissing with back both cancel,
	                // so every way out resolves the JsResult.
	                new AlertDialog.Builder(self,R.style.MyAlertDialogStyle)
	                    .setTitle(getText(R.string.app_name))
	                    .setMessage(message)
	                    .setPositiveButton(android.R.string.ok,
	                            new AlertDialog.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                        result.confirm();
	                                   }
	                               })
	                    .setNegativeButton(android.R.string.cancel,
	                            new AlertDialog.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                        result.cancel();
	                                    }
	                               })
	                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        public void onCancel(DialogInterface dialog) {
	                            result.cancel();
	                        }
	                    })
	                    .create()
	                    .show();
			            return true;
			        };
		});
		
		// Downloads go to an outside app via ACTION_VIEW on the download URL.
		mWebView.setDownloadListener(new DownloadListener() {
		
			@Override
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});

		mWebView.loadUrl(url);    
    } 

    private class webViewClient extends WebViewClient { 

        @Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Returning true on all three routes means the WebView never loads a link by itself:
        	// tel: goes to the dialer and is ignored if no app handles it, the two media hosts
        	// open externally, and everything else is loaded here explicitly.
        	if(url.startsWith("tel:")){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			} else if(url.contains("http://media.lms.example/") || url.contains("://smart.lms.example/")){
				//외부 앱으로 열기
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
				//마지막 페이지 기억
				_url = url;
				view.loadUrl(url);
			}
            return true; 
        } 

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				Util.debug("onPageStarted:" + url);
				// Shows the wait dialog only if none is already tracked.
				if(progressDialog == null) {
					progressDialog = WaitDialog.show(context, "", "", true, true, null);
				}
			} catch (Exception e) {}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			try {
				if(progressDialog == null){
					// Each resource load schedules its own dismissal 2000 ms later; whichever runs
					// first dismisses the dialog and nulls it, and the rest find null and do
					// nothing.
					progressDialog = WaitDialog.show(getParent(), "", "", true, true, null);
				}
			} catch (Exception e) {}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception e) {}
				}
			}, 2000);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				// Also dismisses the wait dialog when the page ends before the delayed dismissal
				// runs.
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// URLs ending in .mp4 are passed to an outside player with type video/mp4.
				if(url.endsWith(".mp4")){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "video/mp4");
					startActivity(intent); 
				}
			} catch (Exception e) {}
			
			 // Flushes cookies the page set during this load.
			 CookieSyncManager.getInstance().sync(); 
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Util.ToastMessage(self,getResources().getString(R.string.api_http_alert));				
				//로드 에러 발생시 안내 문구 표시.
				if(view != null){
					// The error text includes errorCode and description; the view loads
					// about:blank first and then this inline HTML.
					String s = "<html><body><div align=\"center\" >페이지를 불러올 수 없습니다. <br>네트워크 상태를 확인해주세요.<br>"+errorCode+":"+description+"</div></body>";
					view.loadUrl("about:blank");
					view.loadDataWithBaseURL(null,s ,"text/html","UTF-8",null);
					view.invalidate();
				}
		}
    }
    
    private class AndroidBridge {

    }
    
	public void firebase_crashlytics() {
		// Tags crash reports with the current user ids, Wi-Fi state, device brand and model and
		// this class name, plus a fixed Version of -1 and Mode "release".
		FirebaseCrashlytics.getInstance().setUserId(CUser.userid);
		FirebaseCrashlytics.getInstance().setCustomKey("userid", CUser.userid);
		FirebaseCrashlytics.getInstance().setCustomKey("WIFI_check", Util.isWifiConnected(context));
		FirebaseCrashlytics.getInstance().setCustomKey("MNO", CUser.mno);
		FirebaseCrashlytics.getInstance().setCustomKey("Version", -1);
		FirebaseCrashlytics.getInstance().setCustomKey("Mode", "release");
		FirebaseCrashlytics.getInstance().setCustomKey("Build", android.os.Build.BRAND);
		FirebaseCrashlytics.getInstance().setCustomKey("Model", android.os.Build.MODEL);
		FirebaseCrashlytics.getInstance().setCustomKey("now_class", this.getClass().getSimpleName().trim());      
		
	}

}
