/*
 * Shows a web page full screen, taking its URL and options from intent extras, and reports viewing
 * progress to the server when the screen leaves the foreground. onCreate reads the extras and
 * creates an HTML5WebView and a dim-screen wake lock. initWebview then copies HttpHelper's cookies
 * into the WebView store, and loadWebView sets up the settings, a script bridge and the clients
 * before loading the URL. onResume stamps the view's save time and takes the wake lock. onPause
 * sends a ProgressReg request, and its response (id 12) stamps the save time again on "OK".
 * Pausing, stopping or going back blanks the page and finishes the activity, or steps back in the
 * parent group when isTab is set.
 */
package kr.co.ellanix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.OnResponseListener;
import kr.co.ellanix.adapter.WaitDialog;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.FullscreenableChromeClient;
import kr.co.ellanix.common.HTML5WebView;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.container.ApiResult;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class Html5WebActivity extends XActivity implements OnResponseListener {
	AlertDialog alert;
	/**
	 * sendParam is the prefix of the progress report sent in onPause; lasttime is a start time in
	 * milliseconds.
	 */
	String _url, loadyn, sendParam = "", kind = "", subject="";
	long lasttime = 0;
	private final Handler handler = new Handler();
	private Map<String, Object> map = new HashMap<String, Object>();

	ImageButton btn_help, btn_list, btn_write;

	HTML5WebView mWebView;
	Cursor cursor;
	OnResponseListener callback;

	Html5WebActivity self = null;
	HttpHelper httpHelper = new HttpHelper();
	Activity activity;
	protected static WaitDialog progressDialog;

	
	PowerManager mPm;
	PowerManager.WakeLock mWakeLock;
	
	String menu;
	CookieManager cookieManager;
	String uid;
	
	boolean isTab = false;
	String lec_lecname = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		activity = this;
		callback = this;
		
		mPm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on, dimmed, while the page plays; it is acquired in onResume and
		// released in onDestroy.
		mWakeLock = mPm.newWakeLock(              
			PowerManager.SCREEN_DIM_WAKE_LOCK, "learningapp: html5wake");  

		Intent intent = getIntent();
		Bundle extra = intent.getExtras();
 
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The intent must carry extras; without them extra is null and these reads throw.
		_url = extra.getString("url");
		loadyn = extra.getString("loadyn");
		kind = extra.getString("kind");
		subject = extra.getString("subject");
		lec_lecname = extra.getString("lec_lecname");
 
		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		mWebView = new HTML5WebView(this);
		mWebView.setLoad(loadyn);

		// On recreation the view restores its saved history instead of loading _url; loadWebView
		// loads _url again after the cookies are set.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		} else {
			Util.debug(_url);
			mWebView.loadUrl(_url);
		}
		setContentView(mWebView.getLayout());

		initialize();
		initWebview();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftImageButton:
			onBackPressed();
			break;
		case R.id.rightImageButton:
			mWebView.reload();
			break;
		}
	}

	/**
	 * Stores the progress-report prefix and a start time that onPause uses.
	 */
	public void setSendParam(String p, long t) {
		sendParam = p;
		lasttime = t;
	}

	/**
	 * 웹뷰 로드
	 */
	public void initWebview() {
		cookieManager = CookieManager.getInstance();

		// cookie 생성
		List<Cookie> cookies = httpHelper.getCookies();
		String cookiestring = "";
		
		Util.debug("uid=" + CUser.mno);
		for (Cookie c : cookies) {
			cookiestring = c.getName() + "=" + c.getValue() + "; path=" + c.getPath() + "; domain=" + c.getDomain();
			
			Util.debug("s" + c.getName() + "; path=" + c.getPath() + "; domain=" + c.getDomain());
			cookieManager.setCookie(c.getDomain(), cookiestring);
			CookieSyncManager.getInstance().sync();
		}

		CookieSyncManager.getInstance().startSync();

		// Loading after the cookie copy lets the first request carry the app's session cookies.
		loadWebView(_url);
	}

	public void initialize() {
		new DefaultHttpClient();
	}

	public void putAll(Map<? extends String, ? extends Object> map) {
		this.map.putAll(map);
	}

	@SuppressLint("JavascriptInterface")
	private void loadWebView(String url) {
		// Every load goes to the network instead of the cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setTextZoom(100);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setTextZoom(100);
		// Page script reaches AndroidBridge as window.android; only methods marked
		// @JavascriptInterface are callable.
		mWebView.addJavascriptInterface(new AndroidBridge(), "android");

		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		// The second call wins, so pinch zoom is enabled, while setDisplayZoomControls(false)
		// below hides the on-screen buttons.
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setDisplayZoomControls(false);

		// Lets page media start playing without a tap.
		mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		mWebView.setWebViewClient(new webViewClient());

		mWebView.setWebChromeClient(new FullscreenableChromeClient(this, mWebView) {

			// Maps the page's confirm() to a native dialog: OK confirms, and Cancel or dismissing
			// cancels, so the JsResult is always settled; returning true tells the WebView the
			// dialog is handled here.
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);

				dlg.setTitle(getText(R.string.app_name)).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						result.confirm();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				dlg.create().show();
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
				// Returning false leaves the alert to the WebView's default handling.
				if (self == null)
					return false;

				AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
				alert.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// a login or session message means the session is gone
						if (message.contains("로그인") || message.contains("Session")) {
							// Clearing mno and both cookie stores before logout keeps the next
							// request from reusing the old session.
							CUser.mno = "";

							cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
							httpHelper.clearCookie();
							mWebView.stopLoading();
							logout();
						}
						// The alert cannot be cancelled, so OK is the only way out, and it always
						// confirms so page script resumes.
						result.confirm();
					}
				}).setCancelable(false).create().show();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});
		mWebView.setDownloadListener(new DownloadListener() {
			// Downloads are handed to another app through an ACTION_VIEW intent on the URL.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));

				startActivity(intent);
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
		Util.debug("pause");
		
		CookieSyncManager.getInstance().stopSync();
		long playtime = (System.currentTimeMillis() - lasttime) / 1000;
		_url = mWebView.getOriginalUrl();

		// The report payload is sendParam with the view's save time appended; its result comes
		// back as request id 12.
		_api.ProgressReg(self, sendParam + mWebView.getSaveTime(), callback);
		AudioManager mAudio = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Requests transient audio focus, which asks other players to pause; the listener ignores
		// focus changes.
		mAudio.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		// Two seconds after pausing, onBackPressed closes the screen, so sending the app to the
		// background ends the session.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				onBackPressed();
			}
		}, 2000);
		
		super.onPause();
		
	}

	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};

	@Override
	protected void onStop() {
		Util.debug("stop");
		// Replacing the page with an empty document stops anything it was playing before the
		// screen closes.
		mWebView.loadData("", "text/html", "utf-8");
		onBackPressed();
		super.onStop();
	}

	@Override
	protected void onResume() {
		if (alert != null)
			alert.dismiss();
		Util.debug("resume:" + _url);
		
		// Marks the start of a timing window whose value is reported in onPause.
		mWebView.setSaveTime();
		mWakeLock.acquire();
		
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		mWebView.loadData("", "text/html", "utf-8");
		
		// When isTab is set, the parent XActivityGroup steps back instead of this activity
		// finishing.
		if (!isTab) {
			finish();
		} else {
			((XActivityGroup) this.getParent()).group.back();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.debug("destory");
		mWebView.loadData("", "text/html", "utf-8");
		// Releasing a wake lock that is not held throws, so release happens only when it is held.
		if(mWakeLock.isHeld())
			mWakeLock.release(); 
	}

	
	private class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String protocol = "tel:";
			if (url.startsWith(protocol)) {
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
		public void onPageFinished(WebView view, String url) {
			try {
				// A finished load whose URL ends in ".mp4" is also handed to an external video
				// player.
				if (url.endsWith(".mp4")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);

					intent.setDataAndType(Uri.parse(url), "video/mp4");
					startActivity(intent);
				}
			} catch (Exception e) {
			}

			// Pushes the cookies a page set to storage after each load.
			CookieSyncManager.getInstance().sync();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Util.ToastMessage(activity, getResources().getString(R.string.api_http_alert));
			if (view != null) {
				String errorHtml = "<html><body><div align=\"center\" >페이지를 불러올 수 없습니다. <br>네트워크 상태를 확인해주세요.<br>" + errorCode + ":" + description + "</div></body>";
				view.loadUrl("about:blank");
				view.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null);
				view.invalidate();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
	}

	private class AndroidBridge {
		@JavascriptInterface
		public void go_notice_view(final String idx) { // must be final
			handler.post(new Runnable() {
				public void run() {
					Util.debug("setMessage(" + idx + ")");

					Intent intent = new Intent(self, NoticeDetailActivity.class);
					intent.putExtra("idx", idx);
					if (!isTab)
						startActivity(intent);
					else
						goActivity(intent, false);
				}
			});
		}
	}

	public void goPlayVideo(String url, String lec_lecname) {
	}

	@Override
	public void onResponseReceived(int request_id, Object response) {
		switch (request_id) {
		case 12:
			if (response != null) {
				// Trimming lets "OK " with padding count as success; any other result, or a null
				// response, shows the alert toast.
				if (!((ApiResult) response).result.trim().equals("OK")) {
					Util.ToastMessage(self, getResources().getString(R.string.api_http_alert));
				} else {
					mWebView.setSaveTime();
				}
			} else {
				Util.ToastMessage(self, getResources().getString(R.string.api_http_alert));
			}
			break;
		}
	}

	/**
	 * Shows the button with the given image and sends its clicks to this activity's onClick.
	 */
	public void setTitleButton(ImageButton ib, int img) {
		ib.setImageResource(img);
		ib.setVisibility(View.VISIBLE);
		ib.setOnClickListener(this);
	}
}
