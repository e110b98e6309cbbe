package kr.co.ellanix.common;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;

import kr.co.ellanix.adapter.Adapter;
import kr.co.ellanix.adapter.DBmanager;
import kr.co.ellanix.adapter.HttpHelper;

/**
 * Base of the app's screens: the api facade, the title buttons, and the session kept in the
 * userinfo table.
 */
public class IntentModelActivity extends Activity implements View.OnClickListener {
	protected Adapter _api;
	protected Activity self;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		_api = new Adapter();
	}

	@Override
	public void onClick(View v) {
	}

	public void setTitleButton(ImageButton ib, int img) {
		ib.setImageResource(img);
		ib.setVisibility(View.VISIBLE);
		// Title-button clicks go to onClick, which subclasses override.
		ib.setOnClickListener(this);
	}

	/** Restores CUser and the session cookies from the stored login. */
	public void loadUserInfo() {
		SQLiteDatabase db = new DBmanager(this, "UserInfo.db").getReadableDatabase();
		Cursor c = db.rawQuery("select mno, userid, userpw, username, usermode, pushchk from userinfo", null);
		// The last row is the current login; with no rows CUser and the cookies stay as they were.
		if (c.moveToLast()) {
			CUser.mno = c.getString(0);
			CUser.userid = c.getString(1);
			CUser.userpw = c.getString(2);
			CUser.username = c.getString(3);
			CUser.usermode = c.getInt(4);
			CUser.pushchk = c.getInt(5);

			HttpHelper httpHelper = new HttpHelper();
			// createInstance must come before getInstance, which throws otherwise.
			CookieSyncManager.createInstance(this);
			httpHelper.updateCookies("COOKIENAME", CUser.username);
			httpHelper.updateCookies("COOKIEUID", CUser.userid);
			httpHelper.updateCookies("COOKIEIDX", CUser.mno);
			httpHelper.updateCookies("COOKIEUDID", Util.getDeviceID(this));
			CookieSyncManager.getInstance().sync();
		}
		c.close();
		db.close();
	}

	/** Ends the session; the screens that log out (XActivity, SettingActivity) say how. */
	public void logout() {
	}
}
