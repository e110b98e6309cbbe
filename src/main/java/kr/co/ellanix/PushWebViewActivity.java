/*
 * Shows a web page delivered by a push notification inside a WebView, and shares the app's HTTP
 * login cookies with that WebView. onCreate reads the push extras, keeps send_url as _url and
 * wires the close button. initWebview then copies each HttpHelper cookie into CookieManager, and
 * loadWebView configures the view and loads _url. The inner webViewClient keeps navigation inside
 * the view except tel: links, shows a shared wait dialog while resources load, and hands .mp4
 * pages to an external player. Closing either just finishes or opens the main or login screen,
 * depending on isAppRunning and CUser.mno.
 */
package kr.co.ellanix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.WaitDialog;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.IntentModelActivity;
import kr.co.ellanix.common.Util;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class PushWebViewActivity extends IntentModelActivity implements View.OnClickListener{
	
	WebView mWebView;
	/**
	 * Static, so one dialog slot is shared by every instance; onLoadResource creates it, and the
	 * timer or onPageFinished dismisses it and sets it back to null.
	 */
	protected static WaitDialog progressDialog;
	CookieManager cookieManager;
	AlertDialog alert;
	Cursor cursor ;
	String uid,menu;
	private final Handler handler = new Handler();
	private Map<String, Object> map = new HashMap<String, Object>();
	PushWebViewActivity self = null;
	HttpHelper hh = new HttpHelper();
	ImageButton btn_close;
	/**
	 * Current page URL, overwritten on every in-view navigation by shouldOverrideUrlLoading.
	 */
	String _url;
	
	private String msg = "" ;
	private String send_url = "" ;
	private String send_idx = "" ;
	private String send_nextidx = "" ;
	private String send_kind = "" ;
	/**
	 * Chooses the onBackPressed path: true only finishes, false starts the main or login activity.
	 */
	boolean isAppRunning = false ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		getIntent();
		setContentView(R.layout.push_webview);
		Bundle extras = getIntent().getExtras();
		// Requires the launching intent to carry extras; each getString gives null for a missing
		// key.
		msg = extras.getString("msg") ;
		send_url = extras.getString("send_url") ;
		send_idx = extras.getString("send_idx") ;
		send_nextidx = extras.getString("send_nextidx") ;
		send_kind = extras.getString("send_kind") ;
		isAppRunning = extras.getBoolean("isAppRunning");
		_url = send_url;
		
		// createInstance must run before any CookieSyncManager.getInstance call in initWebview,
		// onPageFinished or onPause.
		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		
		btn_close = (ImageButton)findViewById(R.id.btn_close);
		btn_close.setOnClickListener(self);	
		
		initialize();
		initWebview();
	}
	
	public void initWebview(){
		
		/* 쿠키 동기화를 위한 코드    */
		/* API접속시 DefaultHttpClient, Cookie정보를 가져옴.    */
		cookieManager = CookieManager.getInstance();
		// Cookies held by HttpHelper from earlier API calls, so the WebView sends the same session
		// as the native requests.
		List<Cookie> cookies = hh.getCookies();
		Util.debug("uid=" + CUser.mno);
		for (Cookie cookie : cookies) {
			// Builds a Set-Cookie style string, e.g. name a, value 1, path /, domain d gives "a=1;
			// path=/; domain=d".
			String cookieString = cookie.getName() + "=" + cookie.getValue() 
					+ "; path="+ cookie.getPath() + "; domain=" + cookie.getDomain();
			
			Util.debug("s" + cookieString);
			cookieManager.setCookie(cookie.getDomain(), cookieString);
			CookieSyncManager.getInstance().sync();
		}		
		// 웹브라우저에서 쿠키를 보낼 때  Activity간에 쿠키를 동기화
		CookieSyncManager.getInstance().startSync();
		
		loadWebView(_url);
	}
	
	public void initialize(){
		new DefaultHttpClient();
	}	
	
	/**
	 * Merges the given entries into the private map; values with equal keys are overwritten.
	 */
	public void putAll(Map<? extends String, ? extends Object> map) {
		this.map.putAll(map);
	}

	private void loadWebView(String url) {
		
		
		//Web view Setting
		mWebView = (WebView) findViewById(R.id.webView);

		// No cache, so every load, including the reload in onResume, goes to the network.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Page JavaScript reaches AndroidBridge as window.android; only its @JavascriptInterface
		// methods are callable.
		mWebView.addJavascriptInterface(new AndroidBridge(), "android");
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setWebViewClient(new webViewClient()); //webViewClient 클래스(서브 클래스) 설정     
		mWebView.setWebChromeClient(new WebChromeClient(){ //confirm 대화상자 설정, javaScript의 alert 처리를 위함.
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result){
				new AlertDialog.Builder(self, R.style.MyAlertDialogStyle)  
				.setTitle(getText(R.string.app_name))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,          
		    		new DialogInterface.OnClickListener() 
				    {                 
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();                  
						}            
				    })
				.setNegativeButton(android.R.string.cancel,
				    new DialogInterface.OnClickListener()
				    {
						public void onClick(DialogInterface dialog, int which) {              
		                    result.cancel();
						}            
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				})
				.create().show();

				return true;
				};

			// With no activity reference, false lets the WebView handle the alert itself.
			public boolean onJsAlert(WebView view, String url, final String message, final android.webkit.JsResult result){
				if (self==null) return false;
				new AlertDialog.Builder(self, R.style.MyAlertDialogStyle)  
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,          
		    		new DialogInterface.OnClickListener() 
				    {                 
						public void onClick(DialogInterface dialog, int which) {
							// An alert whose text contains the login word or "Session" logs out
							// locally: it clears the member number and both cookie stores and
							// stops the page before confirming.
							if(message.contains("로그인") || message.contains("Session") ) 
							{
								CUser.mno = "";
								cookieManager = CookieManager.getInstance();
								cookieManager.removeAllCookie();
								hh.clearCookie();
								mWebView.stopLoading();		
							}
							result.confirm();                  
						}            

				    })
				.setCancelable(false)
				.create().show();
				return true;
			}
			@Override
			public void onProgressChanged(WebView view, int progress) { 
			}  
		}); 
		mWebView.setDownloadListener(new android.webkit.DownloadListener() {

			public void onDownloadStart(String url, String useragent,
					String contentisposition, String mimetype,
					long contentlength) {
				// Downloads are not saved here; the URL is handed to whatever app handles
				// ACTION_VIEW.
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setData(Uri.parse(url));
				startActivity(it);
			}
		});

		//Web view Loading
		mWebView.loadUrl(url);
	}
	
	//WebView 내부에서는 JavaScript를 이용해 Android 기능을 실행할 수 없다고한다.
	//따라서, 인터페이스 클래스를 만들어야하는데 이클래스의 멤버메소드는 JavaScript에서 호출 가능하다.
	//즉 JavaScript에서 멤버 메소드를 호출하면 이 메소드가 다시 Android 기능을 실행해주는 구조이다.
	private class AndroidBridge {
		@JavascriptInterface
		public void goStudy(final String url,final String title) {
			// JavaScript interface calls arrive off the main thread, so the work is posted to the
			// handler created on the UI thread.
			handler.post(new Runnable() {
				public void run() {
					Util.debug("setMessage("+ url + "," + title + ")");
					// Without Wi-Fi the request is dropped silently.
					if(Util.isWifiConnected(self)){
							goPlayVideo(url, title);
					}
				}
			});
		}
	}
	
	public void goPlayVideo(String url, String title){
	}

	
	/********************************************************************************/
	/*	WebView 클래스(또는 서브 클래스)는 자신을 호출한 웹 브라우저에서 벗어나    */
	/*	다른 웹 페이지를 더 이상 로드하지 않도록 변경 할 수 있다. 변경을 위해서는 */
	/*	WebViewClient 클래스를 상속받는 서브 클래스를 인자로 WebView 클래스의         */
	/*	setWebViewClient 메소드를 통해 등록 해야한다.	*/ 
	/*******************************************************************************/
	private class webViewClient extends WebViewClient{

		/*
		 * tel: 링크는 전화 앱으로 넘기고, 그 외 URL은 웹뷰 안에서 로드한다.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// tel: links go to the dialer; if no app can take them, the exception is swallowed and
			// nothing happens.
			if (url.startsWith("tel:")){ 
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url)); 
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}else {

				// Records the URL before loading it in the same view; returning true tells the
				// WebView not to load it on its own.
				_url = url;
				view.loadUrl(url);
				
			}
			return true;
		}
	public void onLoadResource(WebView view, String url) {
		try{
			// Called once per resource, so a dialog is created only when none exists; each call
			// also schedules a dismissal 2000 ms later. The first timer to fire closes the dialog,
			// and a later resource load can open a new one.
			if(progressDialog == null){
				progressDialog =  WaitDialog.show(self, "", "", true, true, null);
			}
		}catch(Exception e){
			
		}
		
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				try{
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
						progressDialog = null;
					}
				}catch(Exception e){
					
				}
			}
		}, 2000);
	}		
	
		
		public void onPageFinished(WebView view, String url) {
			// Page 로딩 완료 
			try{
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// A page URL ending in .mp4 is reopened in an external player with MIME type
				// video/mp4; any failure is ignored.
				if(url.endsWith(".mp4")){

					Intent intent = new Intent("android.intent.action.VIEW"); 
					Uri file = Uri.parse(url); 
					intent.setDataAndType(file, "video/mp4"); 
					startActivity(intent);
				}

				
			}catch(Exception e){
				
			}
			
			// Flushes cookies set by the finished page so later requests and activities see them.
			CookieSyncManager.getInstance().sync(); // 쿠키 동기화 

		}
		
		/*
		 * 웹페이지 에러 발생시 보여주기.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			Util.ToastMessage(self,getResources().getString(R.string.api_http_alert));
			
			if(view != null){
				String summary = "<html><body><div align=\"center\" >페이지를 불러올 수 없습니다. <br>네트워크 상태를 확인해주세요.<br>" +
						errorCode+":"+description+"</div></body>";
				
				// Clears the failed page first, then shows inline HTML ending in code:description,
				// e.g. -2 and "d" show "-2:d".
				view.loadUrl("about:blank");
				view.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);
				view.invalidate();
			}
		}		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Recreated on each start, so the getInstance call in onPause always has an instance.
		CookieSyncManager.createInstance(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		if(alert != null){
			alert.dismiss();
		}
		super.onResume();
		// Refetches the current page on every resume because caching is off.
		mWebView.reload();
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		finish();
						
		HttpHelper hh = new HttpHelper();
		List<Cookie> cookies = hh.getCookies();
		// An empty HttpHelper cookie list triggers loadUserInfo before navigating away.
		if (cookies.size() <= 0){
            loadUserInfo();
		}
		
		if(isAppRunning) {
			Util.debug("push web isAppRunning");
			finish();
		} else {
	    	// An empty member number sends the user to the login screen instead of the main
	    	// screen.
	    	if (CUser.mno.length()>0)
	    	{
	    		Intent i = new Intent(this,MainActivity.class);
				startActivity(i);
	    	}
	    	else
	    	{
	
	    		Intent i = new Intent(this,LoginActivity.class);
				startActivity(i);
	    	}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		// The close button takes the same path as the back key.
		switch (v.getId()){
			case R.id.btn_close :
				onBackPressed();
				break ;
			default:
				break ;			
		}
	}
}
