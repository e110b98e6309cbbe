/*
 * Shows the learning-support menu inside a tab group. Each of four image buttons starts a child
 * screen through goActivity, which adds that screen's view to the parent XActivityGroup's history
 * instead of opening a separate window. Phone consulting reuses XWebViewActivity with a support
 * URL and a title; counsel, notice and FAQ have their own activities. Cookie syncing is set up on
 * create and start and stopped on pause. Back leaves the tab by finishing this screen and starting
 * MainActivity.
 */
package kr.co.ellanix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Map;

import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.WaitDialog;
import kr.co.ellanix.common.Constants;

import org.apache.http.impl.client.DefaultHttpClient;

public class SupportActivity extends XActivity {

	protected static WaitDialog dialog;
	AlertDialog alert;
	private ProgressDialog progressDialog;
	
	String _url;
	
	private final Handler handler = new Handler();
	private Map<String, Object> map = new HashMap();
	String uid,menu;
	Cursor cursor;
	/**
	 * Set to this in onCreate and used as the Context for intents and click listeners.
	 */
	SupportActivity self = null;

	WebView mWebView;
	HttpHelper hh = new HttpHelper();
	
	CookieManager cookieManager;
	ImageButton btn_list,btn_write,btn_help;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	
    	
    	self = this;
    	
    	getIntent();
		
    	
		setContentView(R.layout.support); 
		setTitleButton((ImageButton)findViewById(R.id.leftImageButton), R.drawable.btn_home);
		
		setTitle("학습지원");
		
		 // The sync manager must exist before getInstance is called, as onPause does.
		 CookieSyncManager.createInstance(self);
		 cookieManager= CookieManager.getInstance();
	    
		((ImageButton)findViewById(R.id.btn_counsel)).setOnClickListener(self);
		((ImageButton)findViewById(R.id.btn_call)).setOnClickListener(self);
		((ImageButton)findViewById(R.id.btn_notice)).setOnClickListener(self);
		((ImageButton)findViewById(R.id.btn_faq)).setOnClickListener(self);
		
		
		initialize();
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_counsel:
			// false stacks the new view on the group's history, so back from that screen returns
			// here.
			goActivity(new Intent(self,
					CounselActivity.class),false);
			break;
		case R.id.btn_call: //전화상담
			// XWebViewActivity prepends its base URL to the url extra and shows the title extra in
			// its title bar.
			goActivity(new Intent(self,XWebViewActivity.class)
			.putExtra("url", Constants.SupportUrl)
			.putExtra("title", "전화상담"),false);
			
			break;
		case R.id.btn_notice:
			goActivity(new Intent(self,
				NoticeActivity.class),false);
			break;
		case R.id.btn_faq:
			goActivity(new Intent(self,
				FaqActivity.class),false);
			break;
			
		// Left title button with the home icon: handled the same way as the back key.
		case R.id.leftImageButton:						
			onBackPressed();				
			break;
			
		default:
			break;
		}
	}

	
	public void initialize() {
		DefaultHttpClient client = new DefaultHttpClient();
        
	    
	}
	public void putAll(Map<? extends String, ? extends Object> arg0) {
		map.putAll(arg0);
		
	}		
	@Override
	public void onStart() {
	    super.onStart();
	    CookieSyncManager.createInstance(self);
	}	
	@Override
	public void onPause() {
	    super.onPause();
	    // Periodic cookie sync is stopped while the screen is hidden; onStart recreates the
	    // manager before it is used again.
	    CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		// Closes any alert still showing before the screen becomes active again.
		if (this.alert != null)
			alert.dismiss();
		
		super.onResume(); 
	}	
	@Override	
	public void onBackPressed() {
		// Finishes this child and has the parent start MainActivity, so back on this tab goes to
		// the main screen instead of popping the group's history.
		finish();
		getParent().startActivity(new Intent(self,       
				MainActivity.class));
		
	}
			
}
