/*
 * Shows a learner guide screen whose single button opens an orientation web page in
 * Html5WebActivity once that page's link has been fetched. onCreate builds the title bar and wires
 * the button. It then calls initialize, which starts an OTInfo API request. That response, with id
 * 10, fills ot_url and chains a PublicCode request; its response, with id 13, stores a server
 * address in StaticVars.cdeIp for other screens. Until a non-null id-10 response arrives, ot_url
 * stays empty and the button only shows a toast.
 */
package kr.co.ellanix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.OnResponseListener;
import kr.co.ellanix.adapter.WaitDialog;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.StaticVars;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.container.OTInfo;
import kr.co.ellanix.container.PublicCodeInfo;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class GuideActivity extends XActivity implements OnResponseListener {
	AlertDialog alert;
	String _url;
	private final Handler handler = new Handler();
	private Map<String, Object> map = new HashMap<String, Object>();
	
	ImageButton btn_help, btn_list, btn_write;

	WebView mWebView;
	Cursor cursor;
	OnResponseListener callback;
	Context context;

	GuideActivity self = null;
	HttpHelper httpHelper = new HttpHelper();
	private ProgressDialog progressDialog;
	protected static WaitDialog dialog;

	
	String menu;
	CookieManager cookieManager;
	String uid;
	
	String ot_url = "";
	boolean isCDE = false;
	
	BroadcastReceiver playDataReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;

		Intent intent = getIntent();
		setContentView(R.layout.guide);
		
		// The screen runs inside a parent activity, whose context is used for API calls and the
		// Wi-Fi check; getParent returns null when the activity is not embedded.
		context = getParent();
		callback = this;
		
		setTitleButton((ImageButton) findViewById(R.id.leftImageButton), R.drawable.btn_home);

		setTitle("학습자가이드");

		// CookieSyncManager.getInstance in onPause needs createInstance to have run first, so it
		// is created here and again in onStart.
		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();

		((ImageButton) findViewById(R.id.btn_ot)).setOnClickListener(self);

		initialize();
		
		firebase_crashlytics();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_ot: {
			// An empty ot_url means the OTInfo response has not arrived yet, or it came back null.
			if(ot_url.length() > 0) {
				startActivity(new Intent(self, Html5WebActivity.class).putExtra("url",  ot_url).putExtra("loadyn", "N"));
			} else {
				Util.ToastMessage(self, "현재 서비스 준비중입니다.");
			}
			break;
		}
		
		case R.id.leftImageButton:
			onBackPressed();
			break;
		}
	}

	public void initialize() {
		new DefaultHttpClient();
		// Starts the request chain; results come back through onResponseReceived, first with id
		// 10.
		_api.OTInfo(context, callback);
	}

	/**
	 * Later puts overwrite values under the same keys.
	 */
	public void putAll(Map<? extends String, ? extends Object> map) {
		this.map.putAll(map);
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
	protected void onDestroy() {
		super.onDestroy();
		if(playDataReceiver != null) {
			unregisterReceiver(playDataReceiver);
			playDataReceiver = null;
		}
	}

	@Override
	protected void onResume() {
		if (alert != null)
			alert.dismiss();
		super.onResume();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Opening MainActivity from the parent requires getParent to be non-null here.
		this.getParent().startActivity(new Intent(self, MainActivity.class));
	}

	@Override
	public void onResponseReceived(int request_id, Object response) {
		Util.debug("Logout result    :   " + response);
		try {
			switch (request_id) {
			// Id 10 carries OTInfo; escaped slashes are turned back into plain ones, so "a\/b\/c"
			// becomes "a/b/c".
			case 10:
				if (response != null) {
					ot_url = ((OTInfo) response).link.replace("\\/","/");
				} else {
					Util.PopupMessage(this, getResources().getString(R.string.api_http_alert));
				}
				
				// PublicCode is requested whether or not the OTInfo call succeeded, so id 13
				// always follows id 10.
				_api.PublicCode(context, callback);
				break;
			case 13:
				if (response != null) {
					StaticVars.cdeIp = ((PublicCodeInfo) response).cde_ip;
				} else {
					Util.PopupMessage(this.getParent(), getResources().getString(R.string.api_http_alert));
				}
				break;
			}
			
		} catch (NullPointerException e) {
			Log.e("passone", e.toString());
		}
	}

	/**
	 * Copies HttpHelper's cookies into the WebView cookie store using a growing string, so cookies
	 * a=1 and b=2 set "kgeduone=1;a=1" and then "kgeduone=1;a=1;b=2" on their domains.
	 */
	private void testPlayer(String s) {
		cookieManager = CookieManager.getInstance();

		List<Cookie> cookies = httpHelper.getCookies();
		String cookiestring = "kgeduone=1";
		for (int i = 0; i < cookies.size(); i++) {
			Cookie c = cookies.get(i);
			cookiestring += ";" + c.getName() + "=" + c.getValue();

			cookieManager.setCookie(c.getDomain(), cookiestring);
			Util.debug("cookie:" + c.getName());
			CookieSyncManager.getInstance().sync();
		}
		CookieSyncManager.getInstance().startSync();
	}
	
	/**
	 * Attaches user, network and device details as Crashlytics keys, so later crash reports from
	 * this screen carry them; Version is fixed at -1 and Mode at "release".
	 */
	public void firebase_crashlytics() {
		FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
		crashlyticsInstance.setUserId(CUser.userid);
		crashlyticsInstance.setCustomKey("userid", CUser.userid);
		crashlyticsInstance.setCustomKey("WIFI_check", Util.isWifiConnected(context));
		crashlyticsInstance.setCustomKey("MNO", CUser.mno);
		
		crashlyticsInstance.setCustomKey("Version", -1);
		crashlyticsInstance.setCustomKey("Mode", "release");
		
		crashlyticsInstance.setCustomKey("Build", Build.BRAND);
		crashlyticsInstance.setCustomKey("Model", Build.MODEL);
		crashlyticsInstance.setCustomKey("now_class", this.getClass().getSimpleName().trim());
	}
}
