/*
 * Settings screen that shows the saved user id, app version, device model and device id, and
 * offers logout, app update, a push toggle and a device-management page. onCreate binds the views
 * and clears all cookies when no member number is set. loadDatabase then reads the userinfo table
 * and calls initialize to wire the push checkbox. onResume asks the server for the version, and
 * onResponseReceived, registered as the callback, handles the version reply (code 8) and the push
 * reply (code 9). Logout and push changes write the static CUser and Environments state that other
 * screens read.
 */
package kr.co.ellanix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.ellanix.adapter.DBmanager;
import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.OnResponseListener;
import kr.co.ellanix.adapter.WaitDialog;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Constants;
import kr.co.ellanix.common.Environments;
import kr.co.ellanix.common.IntentModelActivity;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.container.ApiResult;
import kr.co.ellanix.container.Version;

public class SettingActivity extends IntentModelActivity implements OnResponseListener, View.OnClickListener {

	/**
	 * Static field declared here; this class never assigns or shows it.
	 */
	protected static WaitDialog dialog;
	CheckBox chk_alarm;
	CheckBox chk_3g;

	SettingActivity	self = null;
	AlertDialog alert;
	Context context;
	OnResponseListener callback;
	DBmanager db_manager;
	SQLiteDatabase db;
	ImageButton  btn_logout, btn_home;
	Button btn_update;
	Cursor cursor ;
	String uid;
	CookieManager cookieManager;
	private final Handler handler = new Handler();
	private ProgressDialog progressDialog;
	TextView tv_id ;
	TextView tv_version ;
	WebView mWebView;
	RelativeLayout titlebar;
	LinearLayout app_management;
	String url;
	String update_url = "";
	String str_current = "";
	String server_version = "";
	HttpHelper hh = new HttpHelper();
	int progress_cnt = 0 ;

	Button btn_login_info;
	
	//버젼 정보 보여주기위함.
	ImageView mimg_indicator;
	TextView model_info ; 
	TextView app_uid ; 
	/**
	 * Called when the activity is first created.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		self = this;
		context = this;
		// API calls made with callback report back to onResponseReceived on this activity.
		callback = (OnResponseListener) this;

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting);
		setTitle("설정");

		//내정보보기 버튼
		btn_login_info = (Button) findViewById(R.id.btn_login_info);
		btn_login_info.setOnClickListener(self);
		btn_update = (Button) findViewById(R.id.btn_update);
		btn_update.setOnClickListener(self);
		//버젼 정보 찍어주기 위한 이미지
		btn_home = (ImageButton)findViewById(R.id.leftImageButton);
		mimg_indicator = (ImageView) findViewById(R.id.img_indicator);
		model_info = (TextView) findViewById(R.id.model_info);
		app_uid = (TextView) findViewById(R.id.app_uid);
		app_management = (LinearLayout)findViewById(R.id.app_management);
		app_management.setOnClickListener(self);
		
		setTitleButton(btn_home, R.drawable.btn_home);
		findViewById(R.id.rightImageButton).setOnClickListener(self);


		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();

	    // No member number means not logged in, so both the WebView and HttpHelper cookie stores
	    // are cleared.
	    if(!CUser.mno.equals("")){
	    }else{
			cookieManager.removeAllCookie();	
			hh.clearCookie();
	    }

	    tv_id = (TextView) findViewById(R.id.tv_id);
	    tv_version = (TextView) findViewById(R.id.tv_version);
	  
	    // Kept for comparison with the server version in onResponseReceived.
	    str_current = Util.getVersion(self);
	    tv_version.setText("V "+str_current);
	    model_info.setText(Build.MODEL);
	    app_uid.setText(Util.getDeviceID(this));
	    // Must run after tv_id is bound, because it writes the stored user id into it; it also
	    // creates db_manager, which logout needs.
	    loadDatabase();
	    
	}
	

	public void initialize() {
		chk_alarm = (CheckBox) findViewById(R.id.chk_alarm);
		// The saved state is set before the listener is attached, so showing it does not send a
		// request.
		chk_alarm.setChecked(Environments.ALLOW_PUSH);
		chk_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// The local setting is saved at once; the server reply for code 9 saves it again
				// on OK, or only shows the message otherwise.
				Environments.ALLOW_PUSH = isChecked;
				Environments.save(self);

				String push = "N";
				if(Environments.ALLOW_PUSH) push = "Y";

				_api.Push(CUser.userid, push, context, callback);

			}
		});
	}

	

	
	//공통 버튼 클릭에 따른 이벤트 처리
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.leftImageButton:		
				finish();
				break;
			case R.id.rightImageButton:		
				logout();
				break;
			case R.id.btn_update:
				// Enabled only after a version reply supplies a link; escaped slashes are turned
				// back into plain ones, e.g. a\/b becomes a/b.
				if(update_url.length() > 0 ){
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(update_url.replace("\\/", "/")));
					startActivity(it);
				}
				break;	
			case R.id.app_management:
				// Opens the device-management page with the device id, push token and model as
				// query parameters.
				startActivity(new Intent(this, PopWebViewActivity.class).putExtra("url",
						Constants.baseUrl + "mypage/udid.asp?platform=android&udid="+Util.getDeviceID(this)+"&devicetoken="+CUser.device_token+"&devicemodel="+Build.MODEL));
				 
				break;	
			}
		}

		//로그아웃
		@Override
		public void logout(){
			
			// Needs db_manager from loadDatabase. It clears both cookie stores, the member number
			// and auth, deletes every stored userinfo row and turns off saved login before opening
			// the login screen.
			db = db_manager.getWritableDatabase();
			CookieSyncManager.createInstance(this);
	        cookieManager = CookieManager.getInstance();
	        cookieManager.removeAllCookie();
			hh.clearCookie();
			CUser.mno = "";
			CUser.userAuth = "";
			db.execSQL("delete from userinfo");
			Environments.SAVE_ACCOUNT_INFO = false;
			Environments.save(self);
			db.close();
			finish();
			startActivity(new Intent(self, LoginActivity.class));        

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
			if(alert != null){
				alert.dismiss();
			}
			// Asked on every resume, so the version status refreshes each time the screen returns.
			_api.Version(context,callback);
			super.onResume();
		}


	public void loadDatabase(){
		// DB를 읽어오는 코드 

		db_manager = new DBmanager(SettingActivity.this, "UserInfo.db");
		db = db_manager.getReadableDatabase();

		String columns[] = new String[] {"userid","pushchk"};
		// Only the first row is used: column 1 goes to CUser.pushchk and column 0 to tv_id. An
		// empty table leaves both unchanged, and any exception is ignored.
		Cursor cur = db.query("userinfo", columns, null, null, null, null, null);
		try{
			Util.debug("db count="+cur.getCount());
			if (cur.getCount() != 0) {
				cur.moveToFirst();
	            CUser.pushchk  = cur.getInt(1);
				
				tv_id.setText(cur.getString(0).toString());
				
				cur.moveToNext();
			}
		}catch(Exception e){}  
		
		// Runs whether or not a row was found.
		initialize();
	}
	
	@Override
	public void onResponseReceived(int requestCode, Object result) {

		Util.debug("Login result    :   " + result);

		switch (requestCode) {
		case 8: // 버전 조회
			// Reset first, so a link from an earlier reply is not reused when the new one has
			// none.
			update_url = "";
			if (result != null)
			{
				Version version = (Version) result;
				
	        	if(version.version.trim().length() > 0)
	        	{
	        		server_version = version.version.trim() ;
	        		// Any difference counts as an update, not only a newer number, because the
	        		// strings are compared for equality; e.g. current 1.2 and server 1.3 shows the
	        		// indicator and sets the update link.
	        		if (!str_current.equals(version.version.trim()))
		        	{
	        			//사용 가능한 업데이트 존재
	        			TextView tv_status = (TextView)findViewById(R.id.tv_verstate);
	        			tv_status.setText("사용 가능한 업데이트가 있습니다. ");
	        			String unline_text = new String("사용 가능한 업데이트가 있습니다.");
	        			
	        			SpannableString content = new SpannableString(unline_text);
	        			content.setSpan(new UnderlineSpan(), 0, unline_text.length(), 0);
	        			tv_status = (TextView)findViewById(R.id.tv_verstate);
	        			tv_status.setText(content);
	        			
	        			mimg_indicator.setVisibility(View.VISIBLE);			//사용가능한 업데이트가 있는경우 나와야함.
	        			btn_update.setEnabled(true);
	        			if (version.link.trim().length() > 0)
	        			{
	        				update_url = version.link.replace("\\/", "/"); 
	        			}
		        	}
	        		else
	        		{
	        			//사용 가능한 업데이트 존재하지 않음.
	        			TextView tv_status = (TextView)findViewById(R.id.tv_verstate);
	        			tv_status.setText("최신 버전입니다. ");
	        			mimg_indicator.setVisibility(View.GONE);
	        			btn_update.setEnabled(true);
	        			
	        		}
	        	}
	        	else 
	        	{
	        		Util.ToastMessage(self, "버전 정보 로딩 실패");
	        	}
			}
	        else
	        {
	        	Util.PopupMessage(self,getResources().getString(R.string.api_http_alert));
	        }
			break;
		case 9: // 푸시 설정
			if (result != null) {
				
				ApiResult apiresult = (ApiResult) result;
				// Success is any result text containing "OK"; otherwise the server message is
				// shown as a toast.
				if(apiresult.result.contains("OK")){
					Environments.ALLOW_PUSH = chk_alarm.isChecked();
					Environments.save(self);
				}else{
					Util.ToastMessage(self,apiresult.message);
				}
			} else {
				Util.PopupMessage(self,getResources().getString(R.string.api_http_alert));
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
}
