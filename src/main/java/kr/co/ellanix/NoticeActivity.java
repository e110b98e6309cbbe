/*
 * Shows the notice board web page in a WebView, either standalone or as a tab inside an activity
 * group. onCreate picks the mode from getParent(); the mode decides the title button, the activity
 * used for dialogs, and how back and detail navigation work. initWebview copies the cookies held
 * by HttpHelper into the WebView cookie store before loading the notice list URL, so the page sees
 * the app's session. Page JavaScript can call android.go_notice_view to open NoticeDetailActivity.
 * JS alerts and confirms become native dialogs, and an alert mentioning login or session logs the
 * user out.
 */
package kr.co.ellanix;

import android.app.Activity;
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

public class NoticeActivity extends XActivity{

    /**
     * Created on the main thread with the activity; bridge calls use it to move work from the
     * JavaScript thread to the UI thread.
     */
    private final Handler handler =new Handler();
    private Map<String, Object> map = new HashMap<String, Object>();
    /**
     * The field is static, so one spinner is shared by all instances; null means none is currently
     * tracked.
     */
    protected static WaitDialog progressDialog;
    String uid,menu;
    AlertDialog alert;

    String _url;
    WebView mWebView;
    Cursor cursor ;
    CookieManager cookieManager;
    NoticeActivity self =null;
    ImageButton btn_help, btn_write, btn_list;
    Activity activity;
    HttpHelper hh =new HttpHelper();
    /**
     * True when hosted inside an activity group, false when started as a standalone activity.
     */
    boolean isTab =false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self =this;
        Intent intent =getIntent();
        
        //@ Setting layout, title
        setContentView(R.layout.titlewebview);    
        // A null parent means standalone: dialogs use this activity and a close button is shown.
        // Otherwise dialogs use the group parent and a back button is shown.
        if (getParent() ==null){
            isTab =false;
            activity =this;
            setTitleButton((ImageButton)findViewById(R.id.rightImageButton), R.drawable.btn_close);
        }else{
            isTab =true;
            activity =getParent();
            setTitleButton((ImageButton)findViewById(R.id.leftImageButton), R.drawable.btn_prev);
        }
        
        _url =Constants.baseUrl+Constants.NoticeListUrl;

        setTitle("공지사항");
        CookieSyncManager.createInstance(this);
        cookieManager =CookieManager.getInstance();
        
        initialize();
        initWebview();
     }   
    
    @Override
    public void onClick(View v) {
        int id =v.getId();
        switch (id) {
            default:
               onBackPressed();
               break;
        }
    }
    
    public void initWebview(){
        cookieManager =CookieManager.getInstance();
        // Each HttpHelper cookie is written as "name=value; path=...; domain=..." under its own
        // domain, so requests from the page carry the same session. Sync runs after each cookie,
        // and startSync begins before the page loads.
        List <Cookie> cookies =hh.getCookies();
        Util.debug("uid="+CUser.mno);
        for (Cookie cookie :cookies){
            String s = cookie.getName() +"=" + cookie.getValue() +"; path=" +cookie.getPath() +"; domain=" +cookie.getDomain();
            Util.debug("s"+s);
            cookieManager.setCookie(cookie.getDomain(), s);
            CookieSyncManager.getInstance().sync();
        }
        CookieSyncManager.getInstance().startSync();        
        loadWebView(_url);
    }
    
    public void initialize() {    
        DefaultHttpClient httpClient =new DefaultHttpClient();
    }
    
    public void putAll(Map<? extends String, ? extends Object> map) {
        // Entries are merged into the instance map, and later keys replace equal ones.
        this.map.putAll(map);
    }
    
    private void loadWebView(String url){
        mWebView =(WebView)findViewById(R.id.webview);
        // LOAD_NO_CACHE makes every load go to the network, so the list is always current.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.getSettings().setJavaScriptEnabled(true);  // JS 사용여부 허용
        // The bridge appears to page scripts as window.android; only its @JavascriptInterface
        // methods can be called.
        mWebView.addJavascriptInterface(new AndroidBridge(), "android");
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        
        mWebView.setWebViewClient(new webViewClient()); // 링크방식 직접지정
       mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
            
            @Override
            public boolean onJsConfirm(WebView view, String url, final String message,
                    final JsResult result) {
                
                    // Returning true means the page waits until the dialog confirms or cancels
                    // the result.
                    new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                        .setTitle(getText(R.string.app_name))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with the back key also cancels, so the page's
                            // confirm() always gets an answer and never stays blocked.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create().show();
                
                return true;
            }
            
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result){
                // self is set first in onCreate. Returning false leaves the alert to the WebView's
                // default handling.
                if(self==null){
                    return false;
                }
                new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog ,int which){
                        // An alert containing "로그인" or "Session" logs out after OK: it clears mno,
                        // the WebView cookies and the HttpHelper cookies, and stops loading.
                        // result.confirm() runs in every case to release the page's alert call.
                        if(message.contains("로그인") || message.contains("Session")){
                            CUser.mno="";
                            cookieManager =CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            hh.clearCookie();
                            mWebView.stopLoading();
                            logout();
                        }
                        result.confirm();
                    }
                })
                .setCancelable(false)
                .create().show();
                
                return true;
            }
        
        });
       mWebView.setDownloadListener(new DownloadListener() {          
           @Override
           public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {         
               // Downloads are handed as an ACTION_VIEW intent on the download URL to whatever app
               // handles it.
               Intent intent =new Intent(Intent.ACTION_VIEW);
               intent.setData(Uri.parse(url));
               startActivity(intent);
           }
       });
        mWebView.loadUrl(url);
    }
    
    public void goPlayVideo(String vid,String media) {
    }    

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
    protected void onResume(){
        if(alert!=null) 
            alert.dismiss();
        
        super.onResume();
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        // Standalone mode finishes this activity; tab mode asks the parent group to go back.
        if (!isTab){
            finish();
        }else{
            ((XActivityGroup)getParent()).group.back();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }
        
    private class AndroidBridge{
        @JavascriptInterface
        public void go_notice_view(final String idx){
            // @JavascriptInterface methods run on a WebView background thread, so starting the
            // activity is posted to the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Util.debug("setMessage("+idx+")");
                    Intent in =new Intent(self, NoticeDetailActivity.class);
                    in.putExtra("idx", idx);
                    // Standalone mode starts the detail screen as a normal activity; tab mode
                    // opens it inside the group with goActivity.
                    if (!isTab){
                        startActivity(in);
                    }else{
                        goActivity(in, false);
                    }                        
                }
            });
        }
    }
    
    private class webViewClient extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links go to a dialer app. If none exists the error is swallowed, and
                // returning true still stops the WebView from loading the link.
                if(url.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            // Any other URL loads in this same WebView, and _url records the last one requested.
            _url =url;
            view.loadUrl(url); 
            return true;
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
            try{
                // This runs once per loaded resource. A spinner is created only when none is
                // tracked, and each call schedules a dismissal 2000 ms later. The first dismissal
                // closes the spinner, and a later resource can open a new one.
                if (NoticeActivity.progressDialog == null) {
                    NoticeActivity.progressDialog =WaitDialog.show(activity, "", "",true, true, null);
                }
            }catch(Exception e){
            }
            
            // WebViewClient callbacks run on the main thread, so this Handler posts the dismissal
            // back to it.
            Handler mHandler =new Handler(); 
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        if ((NoticeActivity.progressDialog !=null) && NoticeActivity.progressDialog.isShowing()) {
                            NoticeActivity.progressDialog.dismiss();
                            progressDialog =null;
                        }
                    }catch (Exception e){}
                }
            }, 2000);
        }
        
        @Override 
        public void onPageFinished(WebView view, String url){
            try{
                // A finished page closes the spinner without waiting for the 2000 ms timer.
                if ((NoticeActivity.progressDialog !=null) && NoticeActivity.progressDialog.isShowing()) {
                    NoticeActivity.progressDialog.dismiss();
                    NoticeActivity.progressDialog =null;
                }
                // A page URL ending in ".mp4" is also handed to a video player app with type
                // video/mp4.
                if (url.endsWith(".mp4")){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/mp4");
                    startActivity(intent);  
                }
            }catch(Exception e){}
            // Syncing here flushes cookies the page set while loading.
            CookieSyncManager.getInstance().sync();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // After a toast, the failed page is replaced by an inline message showing the error
            // code and description. Loading about:blank first clears the current content.
            Util.ToastMessage(activity,
                    getResources().getString(R.string.api_http_alert));
            if (view != null) {
                String content ="<html><body><div align=\"center\" >페이지를 불러올 수 없습니다. <br>" +
                        "네트워크 상태를 확인해주세요.<br>" + errorCode + ":" +description+
                        "</div></body>" ;
                view.loadUrl("about:blank");
                view.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                view.invalidate();
            } 
        }
    }
}
