/*
 * Imports a certificate from a relay server in two network rounds, each run on a worker thread
 * behind a managed progress dialog. onCreate calls requestAuth, whose PROGRESS_DIALOG starts
 * ProgressThread; it fetches a 12-character code, shows it in three groups and signals
 * AuthCodehandler, which starts a countdown. Tapping the right title button opens the secure
 * keypad, and its decrypted password triggers CERT_PROGRESS_DIALOG. That dialog's
 * ProgressCertRequestThread downloads the PKCS#12 bytes for that code, unpacks the keys and
 * certificates, writes them to disk and signals Certhandler. Threads and handlers share activity
 * fields such as authcode, passwd, pkcs12byte, authCode_result and import_result, where an empty
 * result string means success.
 */
package kr.co.ellanix.cert;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellazo.android.util.CommonUtil;
import com.ellazo.android.util.certcopy.HTTPSRequest;
import com.ellazo.android.util.certcopy.ResponseException;
import com.ellazo.android.vo.CertPath;
import com.ellazo.securekeypad.main.KeyDataManager;
import com.ellazo.smartweb.keypad_secure.KICASecureKeyPad;
import com.ellazo.smartweb.keypad_secure.main.KeyDataException;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCertificateException;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.pkcs12.SGPKCS12;
import com.sg.welleza.api.pkcs12.SGPKCS12Exception;
import com.sg.welleza.api.util.Hex;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.ellanix.R;
import kr.co.ellanix.common.Constants;
import kr.co.ellanix.common.IntentModelActivity;
import kr.co.ellanix.common.Util;

public class CertImport extends IntentModelActivity implements View.OnClickListener
{
	private ProgressThread progressThread;
	
	private ProgressCertRequestThread certprogressThread;

	private ProgressDialog progressDialog;

	/**
	 * Dialog ids for showDialog. onCreateDialog starts the matching worker thread when it builds
	 * each dialog, so showing a dialog is what launches its network round.
	 */
	static final int PROGRESS_DIALOG = 0;
	static final int CERT_PROGRESS_DIALOG = 1;

	/**
	 * Countdown length in milliseconds for startLimit: 300000 ms ticked every 1000 ms gives 300
	 * seconds before the timeout alert.
	 */
	protected static final int LIMITSEC = 300000;

	static
	{
		// Runs once when the class is loaded, so it precedes every SGPKCS12 and SGBase64 call made
		// by the worker threads.
		SGAPI.init();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cert_import);
		
        setTitle("인증서 가져오기");
        setTitleButton((ImageButton) findViewById( R.id.leftImageButton), R.drawable.btn_prev);
        setTitleButton((ImageButton) findViewById( R.id.rightImageButton), R.drawable.btn_finish);

		tv_timer = (TextView) findViewById(R.id.tv_timer);
		tv_auth1 = (TextView) findViewById(R.id.tv_auth1);
		tv_auth2 = (TextView) findViewById(R.id.tv_auth2);
		tv_auth3 = (TextView) findViewById(R.id.tv_auth3);
		
		// Passed to the keypad activity as its symmetricKey extra in KICA_KeyPad.
		vkey_symmetric_key = KeyDataManager.getInstance(this).getSymmetricKey();

		// 화면이 꺼지지 않도록 Lock 획득
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The wake lock keeps the screen on while the user reads the code and waits for the
		// transfer. It is acquired here and released in onDestroy.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyActivity");
		wl.acquire();
		
		// 실행
		requestAuth();	// 001
	}

	public void KICA_KeyPad()
	{
		Intent intent = new Intent(getApplicationContext(), KICASecureKeyPad.class);
		intent.putExtra("SECURITY_MODE", 1);
		intent.putExtra("sub_title_text", "비밀번호를 입력하세요.");
		intent.putExtra("max_length", 20); //입력가능한 최대 비밀번호 길이
		intent.putExtra("symmetricKey", vkey_symmetric_key);
		// The request code routes the result to onActivityResult, which reads the PASSWORD_RESULT
		// extra and starts the download round.
		startActivityForResult(intent, LAUNCHED_KICAKEYBOARD_ENC);
		overridePendingTransition(0, 0);
	}

	/**
	 * The inflated layout is shown, but its fields are not read here. The OK button goes to
	 * certImport, which proceeds only if passwd was already set by the keypad.
	 */
	public void showPWDialog()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.cert_dialog, (ViewGroup)findViewById(R.id.layout_root));

		AlertDialog.Builder builder = new AlertDialog.Builder(CertImport.this.self, R.style.MyAlertDialogStyle);
		builder.setTitle("인증서 비밀번호 입력");
		builder.setView(layout);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				certImport();
			}
		});
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		builder.create().show();
	}

	/**
	 * limit time
	 */
	CountDownTimer mCountDown = null;
	/**
	 * Restarts the countdown. Any earlier timer is cancelled first so that two timers never write
	 * into tv_timer at once.
	 */
	private void startLimit()
	{
		if (mCountDown != null)
			mCountDown.cancel();

		mCountDown = new CountDownTimer(LIMITSEC, 1000)
		{
			public void onTick(long millisUntilFinished)
			{
				// The cast binds before the division, so the long is narrowed to int first. For
				// example, 299400 ms becomes 299400 and then 299 seconds.
				timer = (int) millisUntilFinished / 1000;
				tv_timer.setText(Util.toDisplayTime(String.valueOf(timer)));
			}
			public void onFinish()
			{
				// The last tick may stop before 0, for example at 1 second, so the remaining time
				// is set to 0 here before the timeout alert is shown.
				timer = 0;
				alertAndClose("시간을 초과하였습니다.\n 다시 시도해주세요.");

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 1000);

				// Shows 0 in the timer view behind the alert.
				tv_timer.setText(Util.toDisplayTime(String.valueOf(timer)));
			}
		}.start();
	}

	/** An alert whose only button closes the screen. */
	private void alertAndClose(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(CertImport.this, R.style.MyAlertDialogStyle);
		builder.setTitle("알림");
		builder.setMessage(message);
		// The dialog is not cancelable, so back or outside touches cannot dismiss it. The close
		// button is the only way out, and it finishes the activity.
		builder.setCancelable(false);
		builder.setPositiveButton("닫기", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		});
		builder.show();
	}

	Timer mTimer;
	TimerTask task;
	Handler thandler;

	String authcode = "";
	private String idn_number = "";
	byte[] pkcs12byte = null;

	/**
	 * Starts the auth-code round. It cancels any running countdown, collects device values with
	 * empty-string defaults, creates both handlers and shows PROGRESS_DIALOG, whose creation
	 * starts ProgressThread.
	 */
	public void requestAuth()
	{
		// showDialog reuses a managed dialog already built for the same id and then skips
		// onCreateDialog. Removing the dialog first forces a new one and a new worker thread.
		removeDialog(PROGRESS_DIALOG);
		removeDialog(CERT_PROGRESS_DIALOG);

		if (mCountDown != null)
			mCountDown.cancel();

		getIntent();

		// The relay address and port come from Constants, replacing the field initialisers.
		// parseInt throws if the port string is not a number.
		address = Constants.relayserverIP;
		port = Integer.parseInt(Constants.relayserverPort);


		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		macAddr = wifiManager.getConnectionInfo().getMacAddress();

		TelephonyManager tMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mPhoneNumber = tMgr.getLine1Number();

		operator = tMgr.getNetworkOperator();

		// The system calls above can return null, so each value is normalised to an empty string.
		if (macAddr == null)
			macAddr = "";
		if (mPhoneNumber == null)
			mPhoneNumber = "";
		if (operator == null)
			operator = "";

		// 프로그레스 시작 (handler 생성 후)
		handler = new AuthCodehandler();
		certhandler = new Certhandler();
		// Both handlers must exist before this call, because onCreateDialog passes them to the
		// thread constructors. Creating them here on the UI thread makes their handleMessage run
		// on that thread.
		showDialog(PROGRESS_DIALOG);

	}
	
	String authcode_1 = "";
	String authcode_2 = "";
	String authcode_3 = "";

	private String address = "203.0.113.10";
	private int port = 9013;

	// timer countdown
	private int timer = 30;

	private AuthCodehandler handler = null;
	private Certhandler certhandler = null;
	String authCode_result = "";

	String import_result = "";

	TextView tv_timer;
	TextView tv_auth1;
	TextView tv_auth2;
	TextView tv_auth3;

	

	/**
	 * The left title button goes back, and the right one opens the password keypad, which is how
	 * the download round starts. The base class onClick runs afterwards for every view.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.leftImageButton:
			onBackPressed();
			break;
		case R.id.rightImageButton:
			KICA_KeyPad();
			break;
        }
		super.onClick(v);
	}

	boolean isConnection = true;

	String subjectDN = "";

	String passwd = "";

	private String macAddr = null;
	private String mPhoneNumber = null;
	private String operator = null;

	/**
	 * Stays -1 until a validTime arrives. AuthCodehandler shows the value as is until the
	 * countdown's first tick replaces it.
	 */
	private int counttime = -1;

	/**
	 * Starts the download round only when a password is already set. An empty passwd only shows a
	 * prompt and changes nothing else.
	 */
	public void certImport()
	{
		if (passwd.equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
			builder.setTitle("알림");
			builder.setMessage("인증서 비밀번호를 입력하세요.");
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else
		{
			removeDialog(CERT_PROGRESS_DIALOG);
			showDialog(CERT_PROGRESS_DIALOG);
		}
	}

	/**
	 * 001
	 * 인증번호 요청
	 */
	private class ProgressThread extends Thread {
		// Class constants defining state of the thread
		final static int STATE_DONE = 0;
		final static int STATE_RUNNING = 1;
		/** Handler of the main (UI) thread */
		Handler mHandler;

		// State of the main thread
		int mState;

		/* Constructor. Save the handler to send messages */
		ProgressThread(Handler h) {
			mHandler = h;

		}

		/**
		 * Runs off the UI thread. It fetches the code, fills the shared authcode fields and the
		 * result text, posts the view update and then sends one message to AuthCodehandler.
		 */
		public void run() {
			try {
				sleep(10);

				String response = null;
				// 001
				String url = getString(R.string.authCodeURL);
				try {
					response = HTTPSRequest.getInstance().reqRelayAuthCode(url);
				} catch (ResponseException e) {
					// On this path response stays null, so isConnection is also cleared below.
					authCode_result = "인증번호 수신에 실패하였습니다.\n" +
									  "네트워크를 확인해 주세요." + e.getMessage();
				}
				// A null response only clears isConnection. The handler is still signalled, so the
				// dialog closes and the handler reports the missing code.
				if(response==null){
		    		isConnection=false;
				}else{
					// Reads each {key=value} pair in turn. For
					// {resultCode=2000}{authcode=123456789012}{validTime=300}, the loop sets
					// resultCode, authcode and counttime; unknown keys are ignored.
					Matcher m  = pattern.matcher(response);

			    	String resultCode = "";
			    	String message = "";
			    	while (m.find())
			    	{
			    		String key = m.group(1);
			    		String value = m.group(2);
		    			if (key.equals("resultCode")) {
		    				resultCode = value;
		    			} else if (key.equals("message")) {
		    				message = value;
		    			} else if (key.equals("authcode")) {
		    				authcode = value;
		    				// Expects at least 12 characters. For example, 123456789012 is split
		    				// into 1234, 5678 and 9012 for the three views.
		    				authcode_1 = authcode.substring(0,4);
		    				authcode_2 = authcode.substring(4,8);
		    				authcode_3 = authcode.substring(8,12);
		    			} else if(key.equals("validTime")){
		    				// validTime must be an integer string, or parseInt throws.
		    				counttime = Integer.parseInt(value);
		        		}
			    	}

			   		// Only 2000 counts as success and clears the error text. Any other code keeps
			   		// the server message as the error.
			   		if(resultCode != null && resultCode.equals("2000")){
			    		authCode_result = "";
					} else if(resultCode != null && !resultCode.equals("2000")) {
			    		authCode_result = message;
			    	}
				}

				// auth textview ui setting
				final Runnable rb_auth = new Runnable()
				{
					@Override
					public void run() {
						if(!authcode.equals( "")){
							try {
								tv_auth1.setText(authcode_1);
								tv_auth2.setText(authcode_2);
								tv_auth3.setText(authcode_3);
							}catch (Exception e){
								tv_auth1.setText("");
								tv_auth2.setText("");
								tv_auth3.setText("");

								if (mCountDown != null)
									mCountDown.cancel();
							}
						}

					}
				};
				
				// The same runnable is posted once per view, so it runs three times on the UI
				// thread with the same values.
				tv_auth1.post(rb_auth);
				tv_auth2.post(rb_auth);
				tv_auth3.post(rb_auth);
				
				// Send a signal to the UI
				mState = STATE_RUNNING;
				// The message carries no data; the handler reads the shared fields set above.
				Message msg = mHandler.obtainMessage();
				mHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				authCode_result = e.getMessage();
				// Just leave the thread
				mState = STATE_DONE;
				stop();
			}
		}

		/**
		 * Change state
		 *
		 * @param state: state to set
		 */
		public void setState(int state) {
			mState = state;
		}

		public void onStop() {
			mState = STATE_DONE;
		}
		
	}

	/*********************************************************************************
	 *
	 * handler 함수 정의
	 * 타이머 설정을 위해 handler 사용
	 *
	 *********************************************************************************/
	/**
	 * 002
	 * 인증번호 요청 후 handler 처리
	 */
	public class AuthCodehandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (progressDialog != null)
				progressDialog.setProgress(0);
			try
			{
				// dismiss is wrapped because progressDialog may be null or already removed by
				// onPause, and the exception is ignored.
				progressDialog.dismiss();
			} catch (Exception e) {}
			if (progressThread != null) {
				progressThread.setState(ProgressThread.STATE_DONE);
				progressThread.onStop();
			}

			// Any of three signs closes the screen: no response, a server error text, or no
			// authcode. The server message is shown when present, otherwise a generic failure
			// text.
			if (!isConnection || !authCode_result.equals("") || authcode.equals(""))
			{
				alertAndClose(authCode_result.equals("") ? "인증번호 수신에 실패하였습니다." : authCode_result);
				return;
			}

			try {
				// The raw validTime is shown only until startLimit's first tick. The countdown
				// length is always LIMITSEC, whatever validTime says.
				tv_timer.setText(""+counttime);
				startLimit();
			}catch (Exception e){
				tv_timer.setText("");

				if (mCountDown != null)
					mCountDown.cancel();
			}
		}
		/**
		 * Ignores delayMillis and only drops queued messages whose what is 0, which is the what
		 * given by obtainMessage().
		 */
		public void sleep(long delayMillis)
		{
			this.removeMessages(0);
		}
	}
	
	/*********************************************************************************
	 *
	 * 인증서 다운로드 handler 함수 정의
	 * 타이머 설정을 위해 handler 사용
	 *
	 *********************************************************************************/
	/**
	 * 001
	 * 공인인증서 다운로드
	 */
	private class ProgressCertRequestThread extends Thread
	{
		// Class constants defining state of the thread
		final static int STATE_DONE = 0;
		final static int STATE_RUNNING = 1;
		/** Handler of the main (UI) thread */
		Handler mHandler;

		// State of the main thread
		int mState;

		/* Constructor. Save the handler to send messages */
		ProgressCertRequestThread(Handler h) {
			mHandler = h;

		}

		/**
		 * Downloads and unpacks the certificate for the current authcode using passwd. Each later
		 * step runs only while import_result is empty, so the first failure's message is the one
		 * reported.
		 */
		public void run() {
			try {
				sleep(10);

				String response = null;
				// 001
				try {
					String url = getString(R.string.certDownURL);
					// The authcode from the first round identifies the transfer, so it must be
					// filled before this round starts.
					response = HTTPSRequest.getInstance().reqRelayCert(url, authcode);
					if (response == null) {
			    		isConnection = false;
			    		import_result = "인증서 가져오기에 실패하였습니다.";
			    	} else {
			    		Matcher m  = pattern.matcher(response);

				    	String resultCode = "";
				    	String message = "";
				    	while (m.find())
				    	{
				    		String key = m.group(1);
				    		String value = m.group(2);
			    			if (key.equals("resultCode")) {
			    				resultCode = value;
			    			} else if (key.equals("message")) {
			    				message = value;
			    			} else if (key.equals("pkcs12")) {
			    				// The value arrives Base64-encoded. The decoded bytes are kept in
			    				// a field because Certhandler hashes them after success.
			    				pkcs12byte = SGBase64.decode(value);
							}
				    	}
			    		if (resultCode != null && resultCode.equals("2000")) {
			    			import_result = "";
				    	} else if (resultCode != null && !resultCode.equals("2000")) {
				    		import_result = message;
				    	} else {
			    			import_result = "PC에서 인증서를 전송하지 않았거나 전송에 실패했습니다.";
			    		}
			    	}
				} catch (ResponseException e) {
					import_result = "인증서 가져오기에 실패하였습니다.";
				}

				SGPKCS12 pkcs12 = null;
				byte[] signPriKey = null;
				SGCertificate signCert = null;
				byte[] kmPriKey = null;
				SGCertificate kmCert = null;
				byte[] caPubs = null;

				try {
					pkcs12 = new SGPKCS12();
				}catch (SGCryptoException e){
					import_result = "인증서를 전송하는데 필요한 암호 알고리즘을 찾을 수 없습니다.";
				}

				if (import_result.equals("")) {
					try {
						// Loads the bundle with the keypad password. An IOException here is
						// reported as a wrong password or a failed transfer.
						pkcs12.load(pkcs12byte, passwd);
					}catch (IOException e){
						import_result = "인증서 암호가 일치하지 않거나 전송에 실패하였습니다.";
					}
				}

				if (import_result.equals("")) {
					try {
						// Index 0 is read as the signing pair and index 1 below as the
						// key-management pair, matching the signPri/signCert and kmPri/kmCert file
						// names.
						signPriKey = pkcs12.getPrivateKeyBytes(0, passwd);
					}catch (SGCryptoException e){
						import_result = "인증서 암호가 일치하지 않습니다.";
					}

			    }

				if (import_result.equals("")) {
			    	try {
						signCert = pkcs12.getCertificate(0);
					} catch (SGCertificateException e) {
						import_result = "인증서를 얻는데 실패하였습니다.";
					} catch (SGPKCS12Exception e) {
						import_result = "인증서를 얻는데 실패하였습니다.";
					}
			    }

				if (import_result.equals("")) {
			    	try {
						kmPriKey = pkcs12.getPrivateKeyBytes(1, passwd);
					}catch (SGCryptoException e){
						import_result = "인증서 암호가 일치하지 않습니다.";
					}

			    }

				if (import_result.equals("")) {
			    	try {
						kmCert = pkcs12.getCertificate(1);
					} catch (SGCertificateException e) {
						import_result = "인증서를 얻는데 실패하였습니다.";
					} catch (SGPKCS12Exception e) {
						import_result = "인증서를 얻는데 실패하였습니다.";
					}
			    	try {
			    		// CA certificates are optional. A failure leaves caPubs null, and that
			    		// file is simply not written.
			    		caPubs = pkcs12.getCaPubs();
			    	} catch (SGCertificateException e) {}
			    }

				System.out.println("222");


			    if (import_result.equals("")) {
			    	// The subject DN names the directory, and the org name derived from it picks
			    	// the parent, giving base/ca_name/USER/subject_dn/.
			    	String subject_dn = signCert.getSubjectDN();
			    	subjectDN = subject_dn;
			    	String ca_name = CommonUtil.getOrgName(subject_dn);
					String strCertPath = CertPath.certpath + ca_name + "/USER/" + subject_dn + "/";

					// 파일 경로 변경
					String certBase;
					// From API level 30 the base comes from CertPath.getCertpathInternal; older
					// versions use CertPath.certpath.
					if(android.os.Build.VERSION.SDK_INT >= 30){
						certBase = CertPath.getCertpathInternal(getBaseContext());
					}else{
						certBase = CertPath.certpath;
					}
					String userDir = certBase + ca_name + "/USER/";
					strCertPath = userDir + subject_dn + "/";
					Log.d("certImport.java-667", strCertPath);

					// The DN comes from the downloaded certificate. If it contains .. or
					// separators that lead outside userDir, nothing is written and the import
					// fails.
					if (!isInsideDir(certBase, userDir) || !isInsideDir(userDir, strCertPath)) {
						import_result = "인증서를 얻는데 실패하였습니다.";
					} else {
				    	File file = new File(strCertPath);
				    	// A failed mkdirs shows up as an IOException from the writes below.
				    	if (!file.exists())
				    		file.mkdirs();

				    	try {
				    		// Null parts are skipped, so a bundle without CA certificates still
				    		// succeeds.
				    		if(signPriKey != null) SGFile.writeBytes(signPriKey, strCertPath + "signPri.key");
				    		if(signCert != null) SGFile.writeBytes(signCert.getEncoded(), strCertPath + "signCert.der");
				    		if(kmPriKey != null) SGFile.writeBytes(kmPriKey, strCertPath + "kmPri.key");
				    		if(kmCert != null) SGFile.writeBytes(kmCert.getEncoded(), strCertPath + "kmCert.der");
				    		if(caPubs != null) SGFile.writeBytes(caPubs, strCertPath + "CaPubs");
							
						} catch (IOException e) {
							import_result = "전송요청이 실패하였습니다.";
						}
					}
			    }

				System.out.println("333");

				// Send a signal to the UI
				mState = STATE_RUNNING;
				
				// Sent after success and failure alike; Certhandler decides by import_result.
				Message msg = mHandler.obtainMessage();
				mHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				// Just leave the thread
				mState = STATE_DONE;
				stop();
			}
		}

		/**
		 * Change state
		 *
		 * @param state: state to set
		 */
		public void setState(int state) {
			mState = state;
		}

		public void onStop() {
			mState = STATE_DONE;
		}

	}

	/*********************************************************************************
	 *
	 * handler 함수 정의
	 * 타이머 설정을 위해 handler 사용
	 *
	 *********************************************************************************/
	/**
	 * 002
	 * 인증서 다운로드 후 handler 처리
	 */
	public class Certhandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (certprogressDialog != null)
				certprogressDialog.setProgress(0);
			try
			{
				// Wrapped like the auth-code dismiss, because onPause may already have removed the
				// dialog.
				certprogressDialog.dismiss();
			} catch (Exception e) {}
			if (certprogressThread != null) {
				certprogressThread.setState(ProgressCertRequestThread.STATE_DONE);
				certprogressThread.onStop();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(CertImport.this, R.style.MyAlertDialogStyle);
			builder.setTitle("알림");
	    	if (import_result.equals(""))
	    	{
				Util.ToastMessage(self, "인증서 복사가 성공했습니다.");
				if (mCountDown != null)
					mCountDown.cancel();

				// 다운로드 완료 확인을 위해 인증서 해시값 전송
				try {
					String digestAlgorithm = "SHA-256";
					// The SHA-256 of the downloaded PKCS#12 bytes is sent hex-encoded to the
					// confirm URL. Any exception is only printed, so the screen closes either way.
					MessageDigest md = MessageDigest.getInstance(digestAlgorithm);

					byte[] md_result = md.digest(pkcs12byte);
					if (md_result != null) {
						String url = getString(R.string.certDownConfirmURL);
						String digest = Hex.encode(md_result);
						HTTPSRequest.getInstance().sendRelayCertOk(url, digest);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Closes the screen through onBackPressed, which also finishes and cancels the
				// countdown.
				onBackPressed();
	    	}
	    	else
	    	{
				builder.setMessage(import_result);
				builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Clearing both lets the user retry. The next keypad result sets a new
						// passwd, while authcode and the running countdown stay as they are.
						import_result = "";
						passwd = "";

					}
				});
				builder.show();
			}
		}
		public void sleep(long delayMillis)
		{
			this.removeMessages(0);
		}
	}

	private ProgressDialog certprogressDialog;

    PowerManager pm;
    PowerManager.WakeLock wl;
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isHeld keeps release from being called on a lock that is not held, which would throw.
		if (wl != null && wl.isHeld())
			wl.release();
		removeDialog(PROGRESS_DIALOG);
		removeDialog(CERT_PROGRESS_DIALOG);
	}

	@Override 
	protected void onPause() {
		super.onPause();
		// Dismisses the managed progress dialogs when the screen leaves the foreground. A handler
		// that arrives later finds them gone, hence the try around each dismiss.
		removeDialog(PROGRESS_DIALOG);
		removeDialog(CERT_PROGRESS_DIALOG);
	}

	@Override
    public void onBackPressed()
    { 
        super.onBackPressed();

       finish();  

       // Stops the countdown so that onFinish cannot show the timeout alert for a closed screen.
       if (mCountDown != null)
			mCountDown.cancel();
    }



	/**
	 * showDialog calls this only when no managed dialog exists for the id. Building a dialog also
	 * starts its worker thread with the matching handler, so the thread starts before the dialog
	 * is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{

		Dialog dialog = null;
		switch (id)
		{
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
			progressDialog.setMessage("인증번호 요청 중입니다. 잠시만 기다려주세요.");

			progressThread = new ProgressThread(handler);
			progressThread.start();

			return progressDialog;

		case CERT_PROGRESS_DIALOG:
			certprogressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
			certprogressDialog.setMessage("공인인증서 전송을 요청 중입니다. 잠시만 기다려주세요.");

			certprogressThread = new ProgressCertRequestThread(certhandler);
			certprogressThread.start();

			return certprogressDialog;


		}
		return dialog;
	}
	
	/**
	 * Builds the same dialog and starts the same thread as onCreateDialog, but without the
	 * showDialog bookkeeping, so the caller must show the returned dialog. Unknown ids return null
	 * and start nothing.
	 */
	public Object go_thread(int id) {
		if (id == PROGRESS_DIALOG) {
			progressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
			progressDialog.setMessage("인증번호 요청 중입니다. 잠시만 기다려주세요.");

			progressThread = new ProgressThread(handler);
			progressThread.start();

			return progressDialog;
		} else if (id == CERT_PROGRESS_DIALOG) {
			certprogressDialog = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
			certprogressDialog.setMessage("공인인증서 전송을 요청 중입니다. 잠시만 기다려주세요.");

			certprogressThread = new ProgressCertRequestThread(certhandler);
			certprogressThread.start();

			return certprogressDialog;
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == LAUNCHED_KICAKEYBOARD_ENC)
		{
			// Only an OK keypad result starts the download. A cancel leaves the screen waiting
			// with its countdown running.
			if (resultCode == RESULT_OK)
			{
				byte byteString[] = getDecryptedResult(intent, LAUNCHED_KICAKEYBOARD_ENC);
				// new String decodes the decrypted bytes with the platform default charset.
				passwd = new String(byteString);
				removeDialog(CERT_PROGRESS_DIALOG);
				showDialog(CERT_PROGRESS_DIALOG);
			}
		} else if (requestCode == this.LAUNCHED_KICANUMPAD_ENC) {

		} else
			super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Request codes that tie keypad results to their branch in onActivityResult and
	 * getDecryptedResult.
	 */
	private int LAUNCHED_KICAKEYBOARD_ENC = 1;
	private int LAUNCHED_KICANUMPAD_ENC = 2;
	private int LAUNCHED_QRCODE = 1400;
	private int BIO_CERT_ENC = 1300;
	private int LAUNCHED_KICAKEYBOARD_ANSIM_ENC = 1500;

	private byte[] vkey_symmetric_key = null;
	/**
	 * Picks the extra by request type, PASSWORD_RESULT for the keyboard and NUM_RESULT otherwise,
	 * then decrypts it with the keypad package's KeyDataManager. A decryption error or a null
	 * result yields an empty array, so the caller gets an empty password rather than an exception.
	 */
	private byte[] getDecryptedResult(Intent intent, int request_type)
	{
		byte[] byteString;

		if (request_type == LAUNCHED_KICAKEYBOARD_ENC)
			byteString = intent.getExtras().getByteArray("PASSWORD_RESULT");
		else
			byteString = intent.getExtras().getByteArray("NUM_RESULT");

		byte[] decByteString;

		try
		{
			com.ellazo.smartweb.keypad_secure.main.KeyDataManager keyDataManager =
					com.ellazo.smartweb.keypad_secure.main.KeyDataManager.getInstance(this);
			decByteString = keyDataManager.getDecryptedData(byteString);
		} catch (KeyDataException e)
		{
			e.printStackTrace();
			decByteString = new byte[0];
		}

		if (decByteString == null) decByteString = new byte[0];

		return decByteString;
	}

	/**
	 * Matches {key=value} pairs, where the key is word characters and the value is anything up to
	 * the next closing brace, possibly empty. Text outside braces is skipped.
	 */
	private static final Pattern pattern = Pattern.compile("\\{(\\w+)=([^\\}]*)\\}");

	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and requires a separator
	 * after the base, so /a/USER does not match /a/USERX. For example, /a/USER/cn=x/ passes, while
	 * /a/USER/../x/ resolves to /a/x and fails. Any I/O error counts as outside.
	 */
	private static boolean isInsideDir(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
