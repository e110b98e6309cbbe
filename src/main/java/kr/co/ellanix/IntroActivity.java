/*
 * Runs the launch screen. onCreate starts an asynchronous FCM token request that rewrites the
 * device table of UserInfo.db. It then loads the debug flag and the environment preferences, and
 * reads the stored user id and app version from the same database. The "isfirst" preference and a
 * version comparison decide whether the permission notice dialog appears before the runtime
 * permission check. Once every permission in the list is granted, "isfirst" becomes 0 and start()
 * moves to LoginActivity after two seconds. If any permission is refused, an alert closes the
 * activity.
 */
package kr.co.ellanix;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.ellanix.adapter.DBmanager;
import kr.co.ellanix.adapter.OnResponseListener;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Constants;
import kr.co.ellanix.common.Environments;
import kr.co.ellanix.common.IntentModelActivity;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.container.ApiResult;

/**
 * Registers itself as the OnResponseListener, so a login API reply is routed to onResponseReceived
 * and can lead to MainActivity.
 */
public class IntroActivity extends IntentModelActivity implements OnResponseListener {
    private static final String TAG = "IntroActivity";
    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult, which ignores
     * results carrying any other code.
     */
    private static final int MULTIPLE_PERMISSIONS_REQUEST_CODE = 101;
    private static final int MANAGE_EXTERNAL_STORAGE_REQUEST_CODE = 102;
    ImageButton btn_pchk;
    Context context;
    Dialog dialog;

    public final int REQ_MY_APP_PERMISSION_STATE = 1;

    String id = "";
    String passwd = "";
    String device_token = "";
    SQLiteDatabase db;
    DBmanager db_manager;
    String siteid = "";
    /**
     * Set by initialize() from the appinfo table. It stays empty when that table had no row, and
     * the dialog's button then skips its version write.
     */
    String sAppVersion = "";
    String mRootPath = "";
    int isfirst = 1;

    /**
     * Assigned this in initialize(), so it refers to the activity itself.
     */
    OnResponseListener callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        context = IntroActivity.this;
        CUser.userAuth = "";
        FCMRegistration_id();
        initialize();

        SharedPreferences sf1 = getSharedPreferences("isfirst", MODE_PRIVATE);
        // This local value is read from the preference. The default of 1 makes a fresh install
        // count as a first run, which goes straight to the notice dialog.
        int isfirst = sf1.getInt("isfirst", 1);
        if (isfirst == 0) {
            try {
                // Both sides are parsed as doubles. For example, a stored "1.2" against a current
                // "1.3" gives 1.2 < 1.3, which shows the dialog, while equal values skip it and
                // check permissions directly.
                double db_version = Double.parseDouble(sAppVersion);
                double cur_version = Double.parseDouble(Util.getVersion(this));
                if (db_version < cur_version) {
                    showDialog();
                    Log.d(TAG, "onCreate: 앱이 변경되고 현재 버전이 더 높은 경우");
                } else {
                    permissionCheck();
                    Log.d(TAG, "onCreate: 앱이 변경되고 현재 버전이 더 낮은 경우");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showDialog();
            Log.d(TAG, "onCreate: 첫번째 실행인 경우");
        }
        // Called after initialize(), so CUser.userid already holds the id read from userinfo when
        // the crash keys are set.
        firebase_crashlytics();
    }


    /**
     * The Handler is created on the main thread inside the permission flow, so the Runnable runs
     * there after 2000 ms. Both branches end in goLogin().
     */
    public void start() {
        Log.d(TAG, "start() called");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!CUser.userid.equals("")) {
                    goLogin();
                } else {
                    goLogin();
                }
            }
        }, 2000);
    }

    /**
     * finish() removes the intro screen from the back stack, so Back from the login screen does
     * not return here.
     */
    public void goLogin() {
        Log.d(TAG, "goLogin() called");
        Intent i = new Intent(IntroActivity.this, LoginActivity.class);
        startActivity(i);
        finish();
    }


    /**
     * Like goLogin(), this closes the intro screen after launching the next one.
     */
    public void goMain() {
        Log.d(TAG, "goMain() called");
        Intent i = new Intent(IntroActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    // 초기화
    public void initialize() {
        Log.d(TAG, "initialize() called");
        checkDebugMode();
        context = IntroActivity.this;
        callback = this;
        loadEnvironments();

        // Opens UserInfo.db through DBmanager. The same handle reads both tables and, when appinfo
        // is empty, writes the current version.
        DBmanager userdb_manager = new DBmanager(this, "UserInfo.db");
        SQLiteDatabase db = userdb_manager.getReadableDatabase();

        Cursor result_user = db.query("userinfo", new String[]{"mno", "userid", "userpw", "pushchk", "username", "usermode"}, null, null, null, null, null);
        Cursor result_app = db.query("appinfo", new String[]{"version"}, null, null, null, null, null);


        try {
            Log.d(TAG, "db count=" + result_user.getCount());
            if (result_user.getCount() != 0) {
                result_user.moveToFirst();
                // Walks every row, overwriting CUser.userid each time. With several rows, the
                // userid column (index 1) of the last row wins.
                for (int i = 0; i < result_user.getCount(); i++) {
                    CUser.userid = result_user.getString(1);
                    result_user.moveToNext();
                }
            }
        } catch (Exception e) {
        }

        // When appinfo has a row, its version is read. Otherwise the current app version is
        // stored, but sAppVersion stays empty for this launch.
        try {
            if (result_app.getCount() != 0) {
                result_app.moveToFirst();
                sAppVersion = result_app.getString(0);
            } else {
                Cursor cursor = db.rawQuery("select version from appinfo  ", null, null);
                if (cursor.getCount() > 0) {
                    db.execSQL("update appinfo set version = '" + Util.getVersion(this) + "'");
                } else {
                    db.execSQL("insert into appinfo (version) values ('" + Util.getVersion(this) + "')");
                }
            }
        } catch (Exception e) {
        }

        // The cursors are closed before the database that produced them.
        result_app.close();
        result_user.close();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    public void FCMRegistration_id() {
        Log.d(TAG, "FCMRegistration_id() called");
        // getToken completes asynchronously, so the token may be stored after onCreate has
        // returned. On failure, a toast is shown and nothing is written.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.d(TAG, "Fetching FCM registration token failed", task.getException());
                    Toast.makeText(getApplicationContext(), "토큰값을 받아오는데 실패하였습니다.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult();
                CUser.device_token = token;
                Log.d(TAG, "CUser.device_token received");
                db_manager = new DBmanager(IntroActivity.this.context, "UserInfo.db");
                db = db_manager.getWritableDatabase();
                // Deleting before the insert keeps the device table at a single row holding the
                // newest token.
                db.execSQL("delete from device");

                String sql = "insert into device (device_token) values(?)";
                // The token is bound as a parameter rather than joined into the SQL text.
                db.execSQL(sql, new Object[]{token});

                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        });
    }


    public void checkDebugMode() {
        Log.d(TAG, "checkDebugMode() called");
        Constants.debuggable = false;
        // FLAG_DEBUGGABLE is set when the installed build is marked debuggable, so
        // Constants.debuggable follows the build type.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            Constants.debuggable = true;
        }
    }

    public void loadEnvironments() {
        Log.d(TAG, "loadEnvironments() called");
        Environments.load(IntroActivity.this);
        // On the first load no preference exists yet, so the loaded values are saved back to
        // create it.
        if (!Environments.PREFERENCE_EXIST) {
            Environments.save(IntroActivity.this);
        }
    }


    @Override
    public void onResponseReceived(int nResult, Object result) {
        Log.d(TAG, "onResponseReceived() called with: api = [" + nResult + "], result = [" + result + "]");
        Util.debug("Login result    :   " + result);
        // Only result code 0 is handled. "OK" opens MainActivity, "FAIL" shows the server message
        // and closes this screen, any other text does nothing, and a null result shows the HTTP
        // alert popup.
        if (nResult == 0) {
            if (result != null) {
                ApiResult login_message = (ApiResult) result;
                if (login_message.result.trim().equals("OK")) {
                    goMain();
                } else if (login_message.result.trim().equals("FAIL")) {
                    Util.ToastMessage(this, login_message.message);
                    finish();
                }
            } else {
                Util.PopupMessage(this, getResources().getString(R.string.api_http_alert));
            }
        }
    }


    /**
     * Clears the download area: top-level files and the files directly inside each subfolder are
     * deleted, and the rows of the download table are removed. It then continues to start().
     */
    private void DelAlert() {
        Log.d(TAG, "DelAlert() called");
        Util.debug("downfolderdel");
        String folder = "";
        String folderPath = "";

        File sd = new File(Util.getDownloadPath("") + "/");
        // list() returns null when the path is not a readable directory, which is why the loop is
        // guarded.
        String[] fileNames = sd.list();

        db_manager = new DBmanager(self, "UserInfo.db");
        db = db_manager.getWritableDatabase();

        if (fileNames != null) {
            for (int i = 0; i < fileNames.length; i++) {
                folder = fileNames[i];
                folderPath = Util.getDownloadPath(folder);

                //경로를 가져온다.
                File sdfolder = new File(folderPath);
                //파일 인지 폴더인지 식별한다.
                if (sdfolder.isDirectory()) {
                    //폴더일 경우 폴더 안의 파일들을 삭제한다.
                    String[] subFileNames = sdfolder.list();
                    for (int j = 0; j < subFileNames.length; j++) {
                        Util.debug("delete sd file:" + (new File(sdfolder, subFileNames[j])).getPath());
                        (new File(sdfolder, subFileNames[j])).delete();
                    }
                } else {
                    Util.debug("delete sd file:" + sdfolder.getPath());
                    if (sdfolder.exists())
                        sdfolder.delete();
                }
            }
        }
        db.delete("download", null, null);
        if (db != null && db.isOpen()) {
            db.close();
        }
        start();
    }

    // 커스텀 다이얼로그를 이용하여 팝업창 on/off
    private void showDialog() {
        Log.d(TAG, "showDialog() called");
        // The dialog uses a translucent, title-less theme and cannot be cancelled, so its button
        // is the only way to go on.
        dialog = new Dialog(IntroActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.permission_dialog);
        dialog.setCancelable(false);
        btn_pchk = dialog.findViewById(R.id.btn_pchk);
        btn_pchk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_pchk.setColorFilter(Color.DKGRAY);
                // The && short-circuits, so an empty stored version is never parsed. With a stored
                // "1.2" and a current "1.3", the current version is written.
                if (!(sAppVersion.isEmpty()) && Double.parseDouble(sAppVersion) < Double.parseDouble(Util.getVersion(context))) {
                    db_manager = new DBmanager(context, "UserInfo.db");
                    db = db_manager.getReadableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("version", Util.getVersion(self));

                    // The update has no where clause, so it changes every appinfo row. Only when
                    // no row changed is a new one inserted.
                    int affectedRowCount = db.update("appinfo", values, null, null);
                    if (affectedRowCount == 0) {
                        db.insert("appinfo", "", values);
                    }

                    if (db != null && db.isOpen()) {
                        db.close();
                    }
                }
                // The dialog is dismissed before the permission request, so the system prompt is
                // not covered.
                dialog.dismiss();
                permissionCheck();
            }
        });
        dialog.show();
    }


    // 앱에 필요한 권한들을 선언한뒤 체크
    private void permissionCheck() {
        Log.d(TAG, "permmissionCheck() called");
        // 새로운 버전에서 새로 추가된 사용자 권한을 팝업을 띄워 부여받을 수 있도록 함
        List<String> permissionsList = new ArrayList<>();

        // The list depends on the SDK level. API 33 and above asks for media images, media video
        // and phone numbers. API 23 to 32 asks for read and write storage, plus phone numbers from
        // API 30 or phone state below it. Older levels ask for write storage and phone state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsList.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissionsList.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissionsList.add(Manifest.permission.READ_PHONE_NUMBERS);        // 전화번호 이슈 안생기도록
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                permissionsList.add(Manifest.permission.READ_PHONE_NUMBERS);        // 전화번호 이슈 안생기도록
            } else {
                permissionsList.add(Manifest.permission.READ_PHONE_STATE);
            }
        } else {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);        // 파일을 저장하기 위한 권한
            permissionsList.add(Manifest.permission.READ_PHONE_STATE);             // 휴대폰 정보를 읽어오기 위한 권한
        }

        boolean permissionNeeded = false;
        // The loop stops at the first missing permission. The whole list is then requested again,
        // and the system prompts only for the entries not yet granted.
        for (String permission : permissionsList) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "permissionCheck: 권한이 없음");
                permissionNeeded = true;
                break;
            }
        }

        if (permissionNeeded) {
            // 하나 이상의 권한이 부여되지 않았다면 다시 요청합니다.
            Log.d(TAG, "permmissionCheck: 하나 이상의 권한이 없음");
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[0]), MULTIPLE_PERMISSIONS_REQUEST_CODE);

        } else {
            // 모든 권한이 부여되었습니다.
            Log.d(TAG, "permmissionCheck: 모든 권한 있음");
            // "isfirst" is set to 0 only after every listed permission is held, so later launches
            // skip the dialog unless the stored version is lower.
            SharedPreferences sharedPreferences = getSharedPreferences("isfirst", MODE_PRIVATE);
            int isExecute = sharedPreferences.getInt("isfirst", 1);
            if (isExecute == 1) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("isfirst", 0);
                // commit() writes synchronously, so the flag is saved before start() schedules the
                // move to the login screen.
                editor.commit();
            }
            start();
        }

        Log.d(TAG, "permmissionCheck() called_end");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + permissions + "], grantResults = [" + grantResults + "]");

        if (requestCode == MULTIPLE_PERMISSIONS_REQUEST_CODE) {
            // This success path mirrors the all-granted branch of permissionCheck(): it marks the
            // first run done, then starts.
            if (isAllPermissionsGranted(grantResults)) {
                Log.d(TAG, "onRequestPermissionsResult: 모든권한이 부여되었을경우");
                SharedPreferences sharedPreferences = getSharedPreferences("isfirst", MODE_PRIVATE);
                int isExecute = sharedPreferences.getInt("isfirst", 1);
                if (isExecute == 1) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("isfirst", 0);
                    editor.commit();
                }
                start();

            } else {
                Log.d(TAG, "onRequestPermissionsResult: 하나이상의 권한이 거부 되었을경우");

                // The alert's confirm button finishes the activity. The user must grant the
                // permissions in system settings and launch the app again.
                Util.alert(context, getString(R.string.app_name), "앱을 사용하기 위한 필수 권한이 거부되었습니다.\n\n[설정 > 애플리케이션 > 샘플아카데미 > 권한]에서 권한 허용해주세요.", "확인", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        IntroActivity.this.finish();
                    }
                }, null);
            }
        }
    }

    /**
     * Returns false at the first entry that is not PERMISSION_GRANTED. An empty array never enters
     * the loop and so returns true.
     */
    private boolean isAllPermissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void firebase_crashlytics() {
        Log.d(TAG, "firebase_crashlytics() called");
        FirebaseCrashlytics mCrashlytics = FirebaseCrashlytics.getInstance();

        // The stored user id becomes the Crashlytics user id and is also kept as a custom key,
        // together with Wi-Fi state, device brand, model and the current class name.
        mCrashlytics.setUserId(CUser.userid);
        mCrashlytics.setCustomKey("userid", CUser.userid);
        mCrashlytics.setCustomKey("WIFI_check", Util.isWifiConnected(context));
        mCrashlytics.setCustomKey("MNO", CUser.mno);
        mCrashlytics.setCustomKey("Version", -1);
        mCrashlytics.setCustomKey("Mode", "release");
        mCrashlytics.setCustomKey("Build", android.os.Build.BRAND);
        mCrashlytics.setCustomKey("Model", android.os.Build.MODEL);
        mCrashlytics.setCustomKey("now_class", this.getClass().getSimpleName().trim());
    }
}
