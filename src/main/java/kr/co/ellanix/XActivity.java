/*
 * Base class for screens hosted inside an XActivityGroup. goActivity starts another activity
 * through the parent group's local activity manager and pushes or resets its view in the group's
 * history. On resume, an empty cookie list in the HTTP helper leads to loadUserInfo. Logout erases
 * the saved login rows, turns off the save-account flag and opens the login screen.
 */
package kr.co.ellanix;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;

import java.util.UUID;

import kr.co.ellanix.adapter.Adapter;
import kr.co.ellanix.adapter.DBmanager;
import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Environments;
import kr.co.ellanix.common.IntentModelActivity;

public class XActivity extends IntentModelActivity implements View.OnClickListener{
 
	protected Adapter _api;
	SQLiteDatabase db;
	public Context ctx;   		
	DBmanager db_manager;
	private Uri mImageCaptureUri;		
	
	
    @Override    
    public void onCreate(Bundle savedInstanceState) {
    	
    	_api = new Adapter();    	
    	 // Creates the cookie sync manager that subclasses later reach through getInstance.
    	 CookieSyncManager.createInstance(this);
    	 View layout_submenu = findViewById(R.id.layout_submenu);       
    	 super.onCreate(savedInstanceState);
    }
 
    @Override
    public void onClick(View arg0) {
    }
 
 
	public void goActivity(Intent intent, boolean clearTop) {
	        // Requires this activity to run inside an XActivityGroup; any other parent fails the
	        // cast.
	        XActivityGroup parent = ((XActivityGroup)getParent());
	 
	        // The random id means no earlier activity record is reused; each call builds a new
	        // child.
	        Window w = parent.group.getLocalActivityManager().startActivity(UUID.randomUUID()+"", intent);
	        View view = w.getDecorView();
	 
	        if (!clearTop) 
	        {
	            parent.group.addView(view);
	        } else {
	            parent.group.clearTopView(view);
	        }
	    } 
    public void loadPhoto() {               
    	
    	// Opens the system image picker with request code 0.
    	Intent intent = new Intent(Intent.ACTION_PICK);       
	     intent.setType(MediaStore.Images.Media.CONTENT_TYPE);                
	        startActivityForResult(intent, 0);           

	}

    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	@Override
	protected void onResume() {
		HttpHelper hh = new HttpHelper();
		// No cookies in the helper is treated as a lost session, so loadUserInfo runs before the
		// screen resumes.
		if(hh.getCookies().size() <=0){
			loadUserInfo ();
		}	
		 super.onResume();	     
	}

	
	@Override
	public void logout() {
		
		// Clearing the auth value stops checks such as userAuth equals "2" in XWebViewActivity
		// from passing after logout.
		CUser.userAuth="";
		
		// 자동로그인 내역 삭제
		db_manager = new DBmanager(this, "UserInfo.db");		
		db = db_manager.getWritableDatabase(); 
		// The userinfo rows and the saved flag are both cleared before the database closes; only
		// then does this screen finish and the login screen start.
		db.execSQL("delete from userinfo");		
		Environments.SAVE_ACCOUNT_INFO = false;
	    Environments.save(this);
	    db.close();	    
	    
		finish();
		startActivity(new Intent(this,LoginActivity.class));
		
		
	}
    
}
