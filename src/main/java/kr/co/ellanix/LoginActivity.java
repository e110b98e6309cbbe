/*
 * Runs the login screen. It loads saved preferences, switches between a basic ID/password form and
 * a certificate form, and sends the chosen request through _api with itself as the listener.
 * Replies come back to onResponseReceived under an integer code. A successful login copies server
 * cookies into the WebView cookie store and the CUser statics, saves the user row in the local
 * SQLite database and opens MainActivity. A successful certificate check opens CertLoginASP, and
 * each resume runs a version check that may show an update or maintenance dialog. onClick fills
 * userid and userpw, and the response handlers read them later.
 */
package kr.co.ellanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.List;

import kr.co.ellanix.adapter.DBmanager;
import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.OnResponseListener;
import kr.co.ellanix.cert.CertLoginASP;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Constants;
import kr.co.ellanix.common.Environments;
import kr.co.ellanix.common.IntentModelActivity;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.container.ApiResult;
import kr.co.ellanix.container.Version;

import org.apache.http.cookie.Cookie;

/*
 * 로그인 화면
 */
public class LoginActivity extends IntentModelActivity implements View.OnClickListener, OnResponseListener {

    private static final String TAG = "LoginActivity";
    SQLiteDatabase db;
    DBmanager db_manager;
    ImageButton btn_login, btn_pchk, btn_logintype1, btn_logintype2;
    EditText edit_id, edit_pwd, edit_certid;
    Dialog dialog;
    Context context;
    OnResponseListener callback;
    CookieManager cookieManager;
    /**
     * Holds this activity so anonymous Runnables and dialog listeners can pass it as a Context.
     */
    LoginActivity self = null;
    LinearLayout layout_basic, layout_cert;
    /**
     * userid and userpw keep the values read by the most recent onClick. The login handlers use
     * them after the asynchronous reply arrives, and addEvent replaces userpw with its MD5 hash.
     */
    String userid = "", userpw = "", device_token = "";
    /**
     * The cookies read in the login handler and the device cookie set in addEvent both go through
     * this single HttpHelper instance.
     */
    HttpHelper hh = new HttpHelper();
    int pushchk = 0;
    /**
     * Picks which form is shown and what the login button sends. BASIC sends ID and password,
     * while CERT only checks the ID before certificate login.
     */
    public enum MODE_LOGIN{
        BASIC,CERT
    }
    /**
     * Starts in CERT, so the certificate form is the one visible when the screen first appears.
     */
    MODE_LOGIN mode_login = MODE_LOGIN.CERT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        setContentView(R.layout.login);

        // self, context and callback are all set to this activity before initialize and the API
        // calls read them.
        self = this;
        context = this;
        this.callback = this;
        //쿠키 동기화
        CookieSyncManager.createInstance(this);
        cookieManager = CookieManager.getInstance();

        // 디버깅 체크
        initializeDebuggable();

        // Runs before initialize, which fills both ID fields from CUser.userid and reads
        // CUser.pushchk.
        loadEnvironments();

        initialize();

        // Called last in onCreate, so the keys take the CUser values present before any login in
        // this screen.
        firebase_crashlytics();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called");
        // Runs on every resume, not only at creation, so the version check repeats whenever the
        // screen returns to the foreground. Its reply is handled under code 8.
        _api.Version(context, callback);
    }

    public void loadEnvironments() {
        //환경설정 초기화
        Environments.load(this);
        // When load found no saved preferences, save writes the current values so later runs find
        // them.
        if( !Environments.PREFERENCE_EXIST ) {
            Environments.save(this);
        }
    }

    public void initialize() {
        edit_id  = (EditText)findViewById(R.id.edit_id);
        edit_pwd = (EditText)findViewById(R.id.edit_pwd);
        edit_certid  = (EditText)findViewById(R.id.edit_certid);

        // Clicks on the text fields also reach onClick. There they only refresh userid and userpw,
        // match no case in the switch, and then go to super.onClick.
        edit_id.setOnClickListener(self);
        edit_pwd.setOnClickListener(self);
        edit_certid.setOnClickListener(self);

        // Both the basic and the certificate ID fields start with the same stored user ID.
        edit_id.setText(CUser.userid);
        edit_certid.setText(CUser.userid);

        layout_basic = (LinearLayout) findViewById(R.id.layout_basicform);
        layout_cert = (LinearLayout) findViewById(R.id.layout_certform);

        pushchk = CUser.pushchk;

        btn_login = (ImageButton)findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);

        btn_logintype1 = (ImageButton)findViewById(R.id.btn_logintype1);
        btn_logintype2 = (ImageButton)findViewById(R.id.btn_logintype2);
        btn_logintype1.setOnClickListener(this);
        btn_logintype2.setOnClickListener(this);


        // Shows the initial mode_login with the same button images and form visibility that the
        // two type buttons set in onClick.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if(mode_login.equals(MODE_LOGIN.BASIC)){
                    btn_logintype1.setImageResource(R.drawable.btn_logintype1_on);
                    btn_logintype2.setImageResource(R.drawable.btn_logintype2);

                    //일반 로그인
                    layout_cert.setVisibility(View.GONE);
                    layout_basic.setVisibility(View.VISIBLE);
                }else{
                    btn_logintype1.setImageResource(R.drawable.btn_logintype1);
                    btn_logintype2.setImageResource(R.drawable.btn_logintype2_on);

                    layout_cert.setVisibility(View.VISIBLE);
                    layout_basic.setVisibility(View.GONE);
                }
            }});
    }

    /**
     * Handles API replies by code: 0 is password login, 8 is the version check and 7 is the
     * certificate user check. A null result shows the HTTP alert popup, and any
     * NullPointerException inside is caught and dropped, so the handler just stops.
     */
    public void onResponseReceived(int api, Object result) {
        Log.d(TAG, "onResponseReceived() called with: api = [" + api + "], result = [" + result + "]");
        try {
            switch(api) {
                case 0:
                    // 로그인
                    if( result != null ) {
                        ApiResult rtn = (ApiResult)result;
                        // The server result is trimmed before it is compared, so trailing
                        // whitespace or a newline after OK still counts as success.
                        if( rtn.result.trim().equals("OK") ) {

                            // 쿠키를 저장한다.
                            cookieManager = CookieManager.getInstance();
                            List<Cookie> cookies = hh.getCookies();

                            Util.debug("uid="+CUser.mno);

                            // Copies each cookie into WebView's CookieManager as "name=value;
                            // path=...; domain=...", keyed by its domain. Four known names also
                            // update CUser; for example, a cookie COOKIEUID=abc sets CUser.userid
                            // to "abc" until addEvent overwrites it with the typed ID.
                            for (Cookie cookie : cookies) {
                                String cookieValue = cookie.getName()+"="+cookie.getValue()+"; path="+cookie.getPath()+"; domain="+cookie.getDomain();
                                Util.debug(cookieValue);
                                if( cookie.getName().equals("COOKIENAME") ) {
                                    CUser.username = cookie.getValue();
                                }
                                if( cookie.getName().equals("COOKIEUID") ) {
                                    CUser.userid = cookie.getValue();
                                }
                                if( cookie.getName().equals("COOKIEIDX") ) {
                                    CUser.mno = cookie.getValue();
                                }
                                if( cookie.getName().equals("COOKIEUSERAUTH") ) {
                                    CUser.userAuth = cookie.getValue();
                                }
                                cookieManager.setCookie(cookie.getDomain(), cookieValue);
                                CookieSyncManager.getInstance().sync();
                            }

                            CookieSyncManager.getInstance().startSync();

                            // Stores the user locally, adds the device cookie and moves on to
                            // MainActivity, finishing this screen.
                            addEvent();
                        }
                        else {
                            Util.ToastMessage(this, rtn.message);
                        }
                    }else{
                        Util.PopupMessage(this, getResources().getString(R.string.api_http_alert));
                    }
                    break;

                case 8:
                    //앱버전 확인
                    if( result != null ) {
                        final Version rtn = (Version)result;

                        // A servercheck of 0 means normal service. Any other value shows
                        // rtn.serverstr in a non-cancelable dialog whose only button closes the
                        // activity.
                        if(rtn.servercheck == 0){

                            if( rtn.version.trim().length() > 0 ) {

                                // 버전비교한다.
                                db_manager = new DBmanager(self, "UserInfo.db");
                                db = db_manager.getWritableDatabase();
                                String[] columns = {"version"};
                                // Reads the stored version rows. With several rows the loop keeps
                                // the last one, and with none the installed version is used.
                                Cursor cursor = db.query("appinfo", columns, null, null, null, null, null);
                                String appversion = "";
                                try {
                                    if (cursor.getCount() == 0) {
                                        appversion = Util.getVersion(self);
                                    } else {
                                        cursor.moveToFirst();
                                        for (int i = 0; i < cursor.getCount(); i++) {
                                            appversion = cursor.getString(0);
                                            cursor.moveToNext();
                                        }
                                    }
                                } catch (Exception e) {
                                    appversion = "";
                                }
                                cursor.close();
                                // After this step appversion always equals the installed version
                                // from Util.getVersion, whatever the table held, so the comparison
                                // below is against the running app.
                                if (!appversion.equals(Util.getVersion(self))) {
                                    appversion = Util.getVersion(self);
                                }

                                Util.debug(appversion);

                                // When the versions match, the installed version is written into
                                // appinfo: update first, then insert if no row was changed.
                                if (appversion.equals(rtn.version.trim())) {
                                    final ContentValues cv = new ContentValues();
                                    cv.put("version", Util.getVersion(self));
                                    Util.debug("real ver:" + Util.getVersion(self));
                                    int num = db.update("appinfo", cv, null, null);
                                    if (num == 0) {
                                        db.insert("appinfo", "", cv);
                                    }
                                } else if (Double.valueOf(appversion) < Double.valueOf(rtn.version.trim())) {
                                    final String message = "현재버전: " + appversion + "\n최신버전: " + rtn.version.trim();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                                    builder.setMessage(message);
                                    builder.setTitle("New Version");
                                    builder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // An empty link makes Update just close the dialog.
                                            // Otherwise escaped "\/" sequences in the link become
                                            // "/" before it is opened with ACTION_VIEW.
                                            if (!rtn.link.equals("")) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rtn.link.replace("\\/", "/"))));
                                            }
                                        }
                                    });
                                    // With update > 0 there is no "later" button and the dialog
                                    // can't be canceled, so Update is the only way out.
                                    if( rtn.update > 0 ) {
                                        builder.setNegativeButton(null, null);
                                    }
                                    else {
                                        builder.setNegativeButton("다음에하기", null);
                                    }

                                    AlertDialog ad = builder.create();
                                    ad.setCancelable(false);
                                    ad.show();
                                } else {
                                    final ContentValues cv = new ContentValues();
                                    cv.put("version", Util.getVersion(self));
                                    Util.debug("real ver:" + Util.getVersion(self));
                                    int num = db.update("appinfo", cv, null, null);
                                    if (num == 0) {
                                        db.insert("appinfo", "", cv);
                                    }
                                }
                                // Runs after all three comparison branches, so the dialog listener
                                // doesn't touch db.
                                db.close();
                            }
                            else {
                                Util.ToastMessage(this, "버전 정보 로딩 실패");
                            }
                        }
                        else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                            builder.setMessage(rtn.serverstr);
                            builder.setTitle("점검 안내");
                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            });
                            builder.setNegativeButton(null, null);
                            AlertDialog ad = builder.create();
                            ad.setCancelable(false);
                            ad.show();
                        }
                    }else{
                        Util.PopupMessage(this, getResources().getString(R.string.api_http_alert));
                    }
                    break;
                case 7:
                    // 인증서 로그인 사용자 확인
                    if( result != null ) {
                        ApiResult rtn = (ApiResult) result;

                        // On OK, passes the typed userid and the server's mem_ssn to CertLoginASP
                        // and closes the login screen.
                        if (rtn.result.trim().equals("OK")) {
                            startActivity(new Intent(self, CertLoginASP.class).putExtra("userid",userid).putExtra("mem_ssn",rtn.mem_ssn));
                            finish();
                        } else {
                            Util.ToastMessage(this, rtn.message);
                        }
                    }else{
                        Util.PopupMessage(this, getResources().getString(R.string.api_http_alert));
                    }
                    break;
            }
        }
        catch( NullPointerException e ) {
            //이상 현상 발견: null이 발견된 경우
        }
    }

    public void onClick(View v) {
        // Read on every click, not just the login button. Spaces are removed from the ID, so "ab
        // c" becomes "abc", but the password is kept as typed.
        userpw = edit_pwd.getText().toString();

        if(mode_login.equals(MODE_LOGIN.BASIC)){
            if( edit_id.getText().toString().contains(" ")){
                userid = edit_id.getText().toString().replace(" ", "");
            }else{
                userid = edit_id.getText().toString();
            }
        } else{
            if( edit_certid.getText().toString().contains(" ")){
                userid = edit_certid.getText().toString().replace(" ", "");
            }else{
                userid = edit_certid.getText().toString();
            }
        }

        switch (v.getId()) {
            case R.id.btn_login:
                // An ID made only of whitespace counts as empty here.
                if(userid.trim().length()==0)
                {	//id 입력필요
                    Util.ToastMessage(self, getString(R.string.id_null));

                }else{
                    if(mode_login.equals(MODE_LOGIN.BASIC)) {
                        if (userpw.trim().length() == 0) {    //비밀번호 입력필요
                            Util.ToastMessage(self, getString(R.string.pwd_null));
                        } else {
                            // The device ID and push token are sent along with the credentials,
                            // and the reply arrives under code 0.
                            _api.login(userid, userpw, Util.getDeviceID(self), CUser.device_token, context, this.callback);
                        }
                    }else{
                        // Certificate mode sends only the ID, so the password field is neither
                        // checked nor sent. The reply arrives under code 7.
                        _api.useridChk(userid, context, this.callback);
                    }

                }
                break;

            case R.id.btn_logintype1:
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        btn_logintype1.setImageResource(R.drawable.btn_logintype1_on);
                        btn_logintype2.setImageResource(R.drawable.btn_logintype2);
                        // onClick already runs on the UI thread, so runOnUiThread runs this at
                        // once, and mode_login has changed before onClick returns.
                        mode_login = MODE_LOGIN.BASIC;
                        //일반 로그인
                        layout_cert.setVisibility(View.GONE);
                        layout_basic.setVisibility(View.VISIBLE);
                    }});
                break;

            case R.id.btn_logintype2:
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        btn_logintype1.setImageResource(R.drawable.btn_logintype1);
                        btn_logintype2.setImageResource(R.drawable.btn_logintype2_on);
                        mode_login = MODE_LOGIN.CERT;
                        //인증서 로그인
                        layout_cert.setVisibility(View.VISIBLE);
                        layout_basic.setVisibility(View.GONE);
                    }});

                break;
        }

        // The base class click handling runs after the local switch for every clicked view.
        super.onClick(v);
    }

    public void initializeDebuggable() {
        // 디버깅 체크
        Constants.debuggable = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    private void addEvent(){
        db_manager = new DBmanager(this, "UserInfo.db");
        db = db_manager.getWritableDatabase();

        // Empties the table first, so it holds only the user who just logged in.
        db.execSQL("delete from userinfo");

        // From here on userpw holds the MD5 hash, which is what gets stored and what CUser.userpw
        // receives.
        userpw = Util.md5(userpw);

        CUser.usermode = 0;

        String sqlInsert = "insert into userinfo ( userid, userpw,usermode,mno,username,pushchk) values ";
        // usermode is joined into the SQL as the int set just above, while the user values are
        // bound as parameters.
        sqlInsert += "(?, ?, "+CUser.usermode+",?,?,?)";
        db.execSQL(sqlInsert, new Object[]{userid, userpw, String.valueOf(CUser.mno), String.valueOf(CUser.username), String.valueOf(CUser.pushchk)});
        db.close();

        // The typed ID replaces any value taken from the COOKIEUID cookie.
        CUser.userid = userid;
        CUser.userpw = userpw;

        // Adds the device ID as a cookie on the shared helper before MainActivity starts.
        hh.updateCookies("COOKIEUDID", Util.getDeviceID(self));
        startActivity(new Intent(self, MainActivity.class));
        finish();
    }

    // 다운로드 폴더의 파일을 모두 지운다.
    public void downfolderDel() {
        // Deletes every file directly in the download folder and the files one level down inside
        // its subfolders. The folders themselves are left in place.
        Util.debug("downfolderdel");
        File savefile = new File(Util.getDownloadPath("")+"/");
        String[] list = savefile.list();
        if(list != null) {
            for(int i=0; i < list.length; i++){
                String filepath = list[i];
                // Each entry name is turned back into a full path through Util.getDownloadPath.
                File check = new File(Util.getDownloadPath(filepath));
                if (check.isDirectory()) {
                    String filepath1[] = check.list();
                    for (int j = 0; j < filepath1.length; j++) {
                        Util.debug("delete sd file:"+new File(check, filepath1[j]).getPath());
                        new File(check, filepath1[j]).delete();
                    }
                } else {
                    Util.debug("delete sd file:"+check.getPath());
                    if (check.exists()) {
                        check.delete();
                    }
                }
            }
        }
        // Clears the download table through db, so db must already be open from the version check
        // or addEvent.
        db.delete("download", null, null);
    }

    public void firebase_crashlytics(){
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        // These are the CUser values present when onCreate runs, before any login in this screen.
        firebaseCrashlytics.setUserId(CUser.userid);
        firebaseCrashlytics.setCustomKey("userid", CUser.userid);
        firebaseCrashlytics.setCustomKey("WIFI_check", Util.isWifiConnected(context));
        firebaseCrashlytics.setCustomKey("MNO", CUser.mno);
        firebaseCrashlytics.setCustomKey("Version", -1);
        firebaseCrashlytics.setCustomKey("Mode", "release");
        firebaseCrashlytics.setCustomKey("Build", Build.BRAND);
        firebaseCrashlytics.setCustomKey("Model", Build.MODEL);
        firebaseCrashlytics.setCustomKey("now_class", getClass().getSimpleName().trim());
    }
}
