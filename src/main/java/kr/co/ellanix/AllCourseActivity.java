/*
 * Shows the full course list page in a WebView inside a parent activity. onCreate builds the list
 * URL and calls initWebview, which copies the HTTP helper's cookies into the WebView cookie store
 * before loadWebView configures the view and loads the page. A WebViewClient keeps navigation
 * inside the view and drives a shared wait dialog, while a WebChromeClient shows JavaScript
 * dialogs and logs out on session messages. The AndroidBridge object lets page scripts navigate
 * the app. Dialogs and toasts are built on getParent(), so the activity relies on running embedded
 * in a parent activity.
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
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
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
import kr.co.ellanix.common.Constants;
import kr.co.ellanix.common.Util;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class AllCourseActivity extends XActivity {

	protected static int dialogCount = 0;
	/**
	 * Static, so one wait dialog is shared by every instance of this activity; null means no
	 * dialog is showing.
	 */
	protected static WaitDialog progressDialog = null;

	/**
	 * Created on the main thread. Bridge methods post to it because JavascriptInterface calls
	 * arrive on a WebView background thread rather than the UI thread.
	 */
	private final Handler handler = new Handler();
	private Map<String, Object> map = new HashMap<String, Object>();
	
	AlertDialog alert;
	String _url = null;
	
	ImageButton btn_list;
	ImageButton btn_write;
	ImageButton btn_help;

    WebView mWebView;
    Cursor cursor;
    String menu;

	String uid;

	AllCourseActivity self = null;

	CookieManager cookieManager;
	HttpHelper hh = new HttpHelper();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        getIntent();
        setContentView(R.layout.titlewebview);

		ImageButton titleImageButtonLeft = (ImageButton) findViewById(R.id.leftImageButton);
		setTitleButton(titleImageButtonLeft, R.drawable.btn_home);

        _url = Constants.baseUrl+Constants.AllcourseListUrl;

        this.setTitle("전체교육과정");
        // CookieSyncManager must exist before initWebview calls getInstance on it, or that call
        // throws.
        CookieSyncManager.createInstance(self);
		cookieManager = CookieManager.getInstance(); // 쿠키 관리 객체 생성
		initialize();
		initWebview(); 
	}
    
	@Override
	public void onClick(View v) {
		v.getId();

		// Every click, whatever the view, leads back to the main screen.
		onBackPressed();
	}   

	public void initWebview() {
        // 쿠키 적용
		cookieManager = CookieManager.getInstance(); // 쿠키 관리 객체 생성
		List<Cookie> cookies = hh.getCookies();

		// Each cookie is rewritten as a header-style string with its path and domain and stored
		// under its domain. This lets pages loaded in the WebView share the session held by
		// HttpHelper.
		for (Cookie cookie : cookies) {
			String cookieString = cookie.getName()+"="+cookie.getValue()+"; "+
					"path=" + cookie.getPath() + "; " + "domain=" + cookie.getDomain();
			Util.debug("s"+cookieString);

			cookieManager.setCookie(cookie.getDomain(), cookieString);
			CookieSyncManager.getInstance().sync();
		}
		
		// Periodic syncing runs from here until onPause stops it.
		CookieSyncManager.getInstance().startSync();

		loadWebView(_url);
	}

    public void initialize() {
		// HttpClient 객체 생성
		new DefaultHttpClient();
	}

	public void putAll(Map<? extends String, ? extends Object> map) {
		this.map.putAll(map);
	}

	private void loadWebView(String url) {
		mWebView = (WebView) findViewById(R.id.webview);
    	mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach AndroidBridge as window.android, for example android.go_home().
		mWebView.addJavascriptInterface(new AndroidBridge(), "android");
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.getSettings().setBuiltInZoomControls(false);

		mWebView.setWebViewClient(new webViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url,
									   String message, final JsResult result) {
				// OK confirms, while both Cancel and dismissal cancel, so the page's confirm()
				// always receives an answer.
				new AlertDialog.Builder(getParent(), R.style.MyAlertDialogStyle).setTitle(getText(R.string.app_name))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						})
						.create().show();

				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
				// Returning false when self is unset lets the WebView show its default alert.
				if (self == null) return false;
				new AlertDialog.Builder(getParent(), R.style.MyAlertDialogStyle).setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Alerts that mention the login word or Session are
										// treated as an expired session. The member number, the
										// WebView cookies and the HttpHelper cookies are cleared
										// before logout runs. The alert cannot be cancelled, so
										// this branch runs only through OK.
										if (message.contains("로그인") || message.contains("Session")) {
											CUser.mno = "";
											cookieManager = CookieManager.getInstance(); // 쿠키 관리 객체 생성
											cookieManager.removeAllCookie();
											hh.clearCookie();
											mWebView.stopLoading();

											logout();
										}
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});

		// Downloads are handed to whatever app handles the URL through ACTION_VIEW, rather than
		// being saved by the WebView.
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		mWebView.loadUrl(url);
	}

	@Override
	public void onStart() {
		super.onStart();
		CookieSyncManager.createInstance(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override 
	protected void onResume() {
		// A leftover alert from before the pause is closed before the screen returns.
		if (alert != null) {
			alert.dismiss();
		}
		super.onResume();

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Finishes this screen and starts MainActivity through the parent activity.
		finish();
		getParent().startActivity(new Intent(self, MainActivity.class));
	}

	private class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// tel: links open the dialer and are ignored when no app can handle them. Every other
			// URL is remembered in _url and loaded in the same view. Returning true stops the
			// WebView from handling the URL a second time.
			if(url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			} else {
				_url = url;
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			try {
				// The dialog is created only when none exists, and each resource load schedules a
				// dismissal two seconds later. A dialog shown here is therefore closed within
				// about two seconds, unless onPageFinished closes it first.
				if(progressDialog == null) {
					progressDialog = WaitDialog.show(getParent(), "", "", true, true, null);
				}
			} catch(Exception e) {}

			final Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch(Exception e) {}
				}
			}, 2000);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// Once an .mp4 URL has loaded, it is also handed to an external video player.
				if (url.endsWith(".mp4")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(url), "video/mp4");
					startActivity(i);
				}
			} catch(Exception e) {}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Util.ToastMessage(getParent(), getResources().getString(R.string.api_http_alert));
			if (view != null) {
				// about:blank is loaded first to clear the failed page; the inline page then shows
				// the errorCode and description.
				String SrcHtml = "<html><body><div align=\"center\" >페이지를 불러올 수 없습니다. <br>네트워크 상태를 확인해주세요.<br>"+errorCode+":"+description+"</div></body>";
				view.loadUrl("about:blank");
				view.loadDataWithBaseURL(null, SrcHtml, "text/html", "UTF-8", null);
				view.invalidate();
			}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class AndroidBridge {
		@JavascriptInterface
		public void goStudy(final String url, final String title) {
			handler.post(new Runnable() {
				public void run() {
					// Study videos start only when Util.isWifiConnected reports Wi-Fi; otherwise
					// the call is silently dropped.
					if (Util.isWifiConnected(self)) {
						goPlayVideo(url, title);
					}
				}
			});
		}

		@JavascriptInterface
		public void go_home() {
			
			handler.post(new Runnable() {
				public void run() {
					onBackPressed();
				}
			});
		}
		
		@JavascriptInterface
		public void go_schedule(final String pl_idx) {
			handler.post(new Runnable() {
				public void run() {
					// Opens the plan page in XWebViewActivity, with pl_idx appended to the query
					// exactly as the script passed it.
					goActivity(new Intent(self, XWebViewActivity.class)
							.putExtra("url", Constants.myClassCheckUrl+"?pl_idx="+pl_idx)
							.putExtra("title", "강의계획서")
						, false);
				}
			});
		}
		
		@JavascriptInterface
		public void go_epilogue(final String classkey) {
			handler.post(new Runnable() {
				public void run() {
					// Opens the review list in XWebViewActivity, with classkey appended to the
					// query exactly as the script passed it.
					goActivity(new Intent(self, XWebViewActivity.class)
							.putExtra("url", Constants.AfterListUrl+"?classkey="+classkey)
							.putExtra("title", "수강후기")
						, false);
				}
			});
		}

	}

	public void goPlayVideo(String url, String title) {
	}
}
