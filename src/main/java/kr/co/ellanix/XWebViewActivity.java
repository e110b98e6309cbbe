/*
 * Shows a server page in a WebView inside a tab group; the URL is the base URL plus the url extra,
 * and the title comes from the title extra. On create, cookies from the HTTP helper are copied
 * into the WebView cookie store. The page then loads with JavaScript on and a bridge object named
 * android exposed to scripts. Same-host links stay in the view, while tel: and other links open in
 * outside apps. Bridge calls push new screens onto the parent group's stack on the main thread,
 * and page alerts that mention login or Session clear the session and log out.
 */
package kr.co.ellanix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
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

public class XWebViewActivity extends XActivity {

    /**
     * Static, so one wait dialog is shared by every instance; null means none is showing.
     */
    protected static WaitDialog progressDialog;
    AlertDialog alert;

    /**
     * _url is the full URL, updated when a same-host link is followed; title is shown in the title
     * bar.
     */
    String _url,title;

    private final Handler handler = new Handler();
    private Map<String, Object> map = new HashMap();
    String uid,menu;
    Cursor cursor;
    XWebViewActivity self = null;

    WebView mWebView;
    HttpHelper hh = new HttpHelper();

    CookieManager cookieManager;
    ImageButton btn_list,btn_write,btn_help;
    /**
     * Read from the isRefresh extra, default true; when true the page reloads every time the
     * screen resumes.
     */
    boolean isRefresh = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	self = this;

    	Intent intent=getIntent();

    	 // The layout is inflated through the parent group's inflater service.
    	 LayoutInflater inflater = (LayoutInflater)getParent().getSystemService(
                 Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.titlewebview, null);
		setContentView(view);

		// The url extra is a path relative to Constants.baseUrl; a missing extra leaves the base
		// URL followed by the text null.
		_url= Constants.baseUrl+intent.getStringExtra("url");
		Util.debug(_url);
		title = intent.getStringExtra("title");
		isRefresh = intent.getBooleanExtra("isRefresh", true);
		
		setTitle(title);

        CookieSyncManager.createInstance(self);
        cookieManager= CookieManager.getInstance();

        setTitleButton((ImageButton)findViewById(R.id.leftImageButton), R.drawable.btn_prev);


		initialize();
		initWebview();
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {

	// Left title button: same as back, one step down the parent group's stack.
	case R.id.leftImageButton:
    	onBackPressed();
		break;
	default:
	    break;
	}
    }

    public void initWebview(){


    	cookieManager = CookieManager.getInstance();
    	// Each helper cookie is written as a name=value; path; domain string under its domain and
    	// synced, so the WebView sends the same session as the helper's HTTP calls.
    	List<Cookie> cs = hh.getCookies();
    	Util.debug("uid="+CUser.mno);
    	for (Cookie c : cs) {
         	String s = c.getName()+"="+c.getValue()+"; path="+c.getPath()+"; domain="+c.getDomain();
              Util.debug("s"+c.getName()+"; domain="+c.getDomain());
              cookieManager.setCookie(c.getDomain(), s);
              CookieSyncManager.getInstance().sync();

    	}
        // Periodic syncing is turned on here; onPause stops it again.
        CookieSyncManager.getInstance().startSync();

        // Only notice detail pages under mypage are switched from http to https before loading.
        if(_url.contains("mypage/notice_view.asp?")){
        	_url = _url.replace("http://", "https://");
        }

        loadWebView(_url);

    }
    public void initialize() {
	DefaultHttpClient client = new DefaultHttpClient();


    }

    public void putAll(Map<? extends String, ? extends Object> arg0) {
	map.putAll(arg0);

    }

    private void loadWebView(String _url){

    	// webView Object 생성
		 mWebView = (WebView)findViewById(R.id.webview);
		// With the cache off, every load and resume reload goes to the server.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Scripts reach AndroidBridge as window.android; its methods run off the main thread,
		// which is why each one posts its work to handler.
		mWebView.addJavascriptInterface(new AndroidBridge(), "android");

		// Enable Horizontal ScrollBar
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setVerticalScrollBarEnabled(false);

		// Remove ZoomControls
		mWebView.getSettings().setBuiltInZoomControls(false);

	       mWebView.setWebViewClient(new webViewClient());
	        mWebView.setWebChromeClient(new WebChromeClient(){
					public void onProgressChanged(WebView view, int progress) {
				}

	        	// A JS confirm() becomes a native OK/Cancel dialog on the parent activity; OK,
	        	// Cancel and dismissal each settle the JsResult, so the page's script does not
	        	// stay blocked.
	        	@Override
	        	 public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
	        	        new AlertDialog.Builder(XWebViewActivity.this. getParent())
	        	        .setTitle(getText(R.string.app_name))
	        	        .setMessage(message)
	        	        .setPositiveButton(android.R.string.ok,
	        	                new DialogInterface.OnClickListener() {
	        	            public void onClick(DialogInterface dialog, int which) {
	        	                result.confirm();
	        	            }
	        	        })
	        	        .setNegativeButton(android.R.string.cancel,
	        	                new DialogInterface.OnClickListener() {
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
	        	@Override
	         public boolean onJsAlert(WebView view, final String url, final String message,final JsResult result) {
	        		// With no parent to host a dialog, returning false leaves the alert to the
	        		// WebView's default handling.
	        		if (XWebViewActivity.this. getParent() == null)
	        			return false;

	        		 new AlertDialog.Builder(XWebViewActivity.this. getParent())
	                .setMessage(message)
	                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which){
	            			 // Alert text with the Korean word for login or with Session is
	            			 // treated as an ended session: the member number, both cookie stores
	            			 // and the current load are cleared before logout.
	            			 if(message.contains("로그인")||message.contains("Session")){
                             CUser.mno="";
                             cookieManager = CookieManager.getInstance();
                             cookieManager.removeAllCookie();
                             hh.clearCookie();
                             mWebView.stopLoading();
                             logout();
	                         }
	            			// confirm also runs after logout, which releases the script waiting on
	            			// alert().
	            			result.confirm();
	                    }
	                })
	                .setCancelable(false)
	                .create()
	                .show();
	        	return true;
	        	}


	        	});

		// Downloads are handed to whatever app can view the URL.
		mWebView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent,
		            String contentDisposition, String mimetype,
		            long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse(url));
		        startActivity(i);
		    }
		});
		mWebView.loadUrl(_url);
    }


    @Override
    public void onStart() {
	super.onStart();
	// Makes sure the sync manager exists before onResume and the page callbacks call getInstance.
	CookieSyncManager.createInstance(self);
    }

    @Override
    public void onPause() {
	super.onPause();
	CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
	// Closes any alert still showing before the screen resumes.
	if (this.alert != null)
	    alert.dismiss();
	super.onResume();
	
	// The reload brings the page up to date each time the user returns, unless isRefresh was
	// false.
	if(isRefresh)
		mWebView.reload();
		 
	super.onResume();
    }

    /**
     * Back pops this view from the group's history instead of finishing the activity; if this view
     * is the only one left, the group opens the main screen.
     */
    @Override
    public void onBackPressed() {

    	  ((XActivityGroup) getParent()).group.back();
    }

    // 화면회전시 호출된다.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles navigation, the wait dialog, mp4 handoff and load errors for this activity's
     * WebView.
     */
    private class webViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // tel: links go to a dialer app; with none installed the tap does nothing.
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(url));
            try {
            	startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }else if (isSiteUrl(url)){
        	// Same-host links load in this view and become the current _url.
        	Util.debug(url);
        	_url = url;
        	view.loadUrl(url);

        }else{
        	// Any other link opens in an outside app; if none can handle it, nothing happens.
        	try {
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        	} catch (ActivityNotFoundException e) {
        	}
        }

          // Always true: the WebView never navigates on its own; each URL is loaded or dispatched
          // by the branches above.
          return true;
	}

	@Override
	public void onLoadResource (WebView view, String url) {
		try {
		// Each resource load shows the shared dialog if none is up and schedules a dismissal 2000
		// ms later, so any dialog shown closes within about two seconds even if the page never
		// finishes; show and dismiss failures are ignored.
		if (progressDialog==null)
			progressDialog=	WaitDialog.show(XWebViewActivity.this. getParent(), "", "", true, true, null);
		} catch (Exception e) { 
		}
		
		Handler handler = new Handler();	                   
        handler.postDelayed(new Runnable() {
     		@Override
     		public void run() {	     			
     			try {
     				if (progressDialog != null && progressDialog.isShowing()){
         				progressDialog.dismiss();
         				progressDialog=null;
         			}
     			} catch (Exception e) { 

     			}
     		}
     	}, 2000);
	}

	@Override
	//페이지 로딩완료시 로딩바 삭제
	public void onPageFinished(WebView view, String url) {
		try {
		// The page finishing closes the dialog before the timer does.
		if (progressDialog != null && progressDialog.isShowing())
			{
			progressDialog.dismiss();
			progressDialog=null;
			}
		
		// A finished URL ending in .mp4 is passed to an outside player as video/mp4.
		if (url.endsWith(".mp4")){
			  Intent intent = new Intent(Intent.ACTION_VIEW);
			  intent.setDataAndType(Uri.parse(url),
			  "video/mp4");
			  startActivity(intent);
			  }
		
		} catch (Exception e) { 
		}

		// Writes cookies set during the page load to storage.
		CookieSyncManager.getInstance().sync();
	}

	@Override
	/**
	 * 페이지 로딩 에러 발생시 처리
	 */
	public void onReceivedError(WebView view, int errorCode,
		String description, String failingUrl) {

	    // The toast appears even when view is null; otherwise the page is replaced by inline HTML
	    // showing the error code and description.
	    Util.ToastMessage(XWebViewActivity.this. getParent(),
		    getResources().getString(R.string.api_http_alert));
	    if (view != null) {
		String errorPage = "<html><body><div align=\"center\" >페이지를 불러올 수 없습니다. <br>"
			+ "네트워크 상태를 확인해주세요.<br>"
			+ errorCode + ":" + description
			+ "</div></body>";

		// The failed page is cleared with about:blank before the error HTML is loaded.
		view.loadUrl("about:blank");
		view.loadDataWithBaseURL(null, errorPage, "text/html", "UTF-8",
			null);
		view.invalidate();
	    }
	}
    }

    private boolean isSiteUrl(String url) {
    	// Hosts are compared case-insensitively, and scheme, port and path are ignored, so an http
    	// link on the base host matches an https base. A URL without a host, such as tel: or
    	// about:blank, never matches.
    	String baseHost = Uri.parse(Constants.baseUrl).getHost();
    	String host = Uri.parse(url).getHost();
    	return baseHost != null && host != null && host.equalsIgnoreCase(baseHost);
    }

    private class AndroidBridge {
	
    	@android.webkit.JavascriptInterface
	    public void go_study(final String classkey, final String title, final String gisuYear, final String gisuNum) {
	        // Posting moves the screen change onto the main thread, because goActivity changes the
	        // group's views.
	        handler.post(new Runnable() {
	            public void run() {
	            	Util.debug("setMessage("+classkey+","+gisuYear+")");
	            	// The curriculum screen opens with the same four extras for usermode 1, for
	            	// userAuth "2", or for a test account matched by user id or the debug
	            	// password; anyone else gets the login_info1 notice.
	            	if(CUser.usermode==1){
	            		goActivity(new Intent(self,MyCurriculumActivity.class)
	            		.putExtra("classkey", classkey).putExtra("gisuYear", gisuYear)
	            		.putExtra("gisuNum",gisuNum).putExtra("title", title),false); 
	            	}else if(CUser.userAuth.equals("2")){
	            		goActivity(new Intent(self,MyCurriculumActivity.class)
	            		.putExtra("classkey", classkey).putExtra("gisuYear", gisuYear)
	            		.putExtra("gisuNum",gisuNum).putExtra("title", title),false);
	            	 
	            	}else if(CUser.userid.equals("mobile_test") || CUser.userpw.equals(Constants.debug_pw) ||CUser.userid.indexOf("mobile_test")>-1 ){
	            			// 테스트계정인경우 
	            			goActivity(new Intent(self,MyCurriculumActivity.class)
		            		.putExtra("classkey", classkey).putExtra("gisuYear", gisuYear)
		            		.putExtra("gisuNum",gisuNum).putExtra("title", title),false);
	      
	            	}else{
	            		Util.alertOk(XWebViewActivity.this. getParent(),R.string.login_info1);
	            	}
	            			
	            }
	        });
	    }
    	
	@android.webkit.JavascriptInterface
	    public void go_url(final String url, final String title) {
	        handler.post(new Runnable() {
	            public void run() {
	            	Util.debug("setMessage("+url+","+title+")");
	            	// In usermode 0, URLs containing myClass_record open only for the test id or
	            	// the debug password; everyone else gets record_warn. All other URLs, and
	            	// record URLs in other modes, open in a new XWebViewActivity, which prepends
	            	// the base URL to the path.
	            	if(url.contains("myClass_record")){
	            		if(CUser.usermode == 0){
	            			if(CUser.userid.equals("mobile_test") || CUser.userpw.equals(Constants.debug_pw)){
	            				goActivity(new Intent(self,XWebViewActivity.class).putExtra("url", url).putExtra("title", title),false);
	                		}else{
	                			Util.alertOk(getParent(),R.string.record_warn);
	                		}	            			
	            		}else{
	            			goActivity(new Intent(self,XWebViewActivity.class).putExtra("url", url).putExtra("title", title),false);	
	            		}
	            	}else{
	            		goActivity(new Intent(self,XWebViewActivity.class).putExtra("url", url).putExtra("title", title),false);
	            	}
	            	
	            }
	        });
	    }
    
    	
    	
	@android.webkit.JavascriptInterface
	    public void go_epilogue_write(final String classkey) {
	        handler.post(new Runnable() {
	            public void run() {
	            	Util.debug("setMessage("+classkey+")");
	            	
	            	// The class key becomes the query string; for example, key 12 gives
	            	// AfterWritetUrl?classkey=12.
	            	goActivity(new Intent(self,XWebViewActivity.class).putExtra("url", Constants.AfterWritetUrl+"?classkey="+classkey).putExtra("title", "수강후기 작성"),false);
	            }
	        });
	    }
	@android.webkit.JavascriptInterface
	    public void write_ok() {
	        handler.post(new Runnable() {
	            public void run() {	            	
	            	// Pushes a new CounselActivity view onto the group's stack; earlier views stay
	            	// below it.
	            	goActivity(new Intent(self,CounselActivity.class),false);
	            }
	        });
	    }
    }
}
