/*
 * Lists the certificates stored on the device, takes the password for the chosen one from a secure
 * keypad activity, and then either deletes that certificate's folder or runs a signed login
 * against a server. Each onResume shows a progress dialog. Creating that dialog starts a
 * background thread that loads the list and builds the adapter, and a Handler message then closes
 * the dialog and attaches the adapter. onActivityResult decrypts the keypad result into passwd and
 * uses result_kind to choose login or delete. Login runs in an AsyncTask that signs a random
 * challenge, wraps a new session key with the server certificate and posts the fields. It copies
 * the returned cookies into CUser and, when the body contains "true", stores the user locally and
 * opens the main screen.
 */
package kr.co.ellanix.cert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ellazo.android.util.CertSet;
import com.ellazo.android.util.CertinfoList;
import com.ellazo.android.util.CommonUtil;
import com.ellazo.securekeypad.main.KeyDataManager;
import com.ellazo.smartweb.keypad_secure.KICASecureKeyPad;
import com.ellazo.smartweb.keypad_secure.main.KeyDataException;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGBlockCipher;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSecretKey;
import com.sg.welleza.api.crypto.SGSecretKeyFactory;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.common.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import kr.co.ellanix.LoginActivity;
import kr.co.ellanix.MainActivity;
import kr.co.ellanix.R;
import kr.co.ellanix.adapter.CertListAdapter;
import kr.co.ellanix.adapter.DBmanager;
import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Constants;
import kr.co.ellanix.common.IntentModelActivity;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.model.IconTextItem;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CertLoginASP extends IntentModelActivity implements View.OnClickListener {
	
	/**
	 * A new handler is built in each onResume before showDialog, so the list thread started in
	 * onCreateDialog always posts to the current handler.
	 */
	private CertListHandler certlisthandler = null;	
	Context mContext = null;
	/**
	 * Dialog id used with showDialog and removeDialog. onCreateDialog ties creating this dialog to
	 * starting the list-loading thread.
	 */
	static final int PROGRESS_CERT_list = 0;

	ListView certlistview = null;
	EditText uicertloginsample_passwd = null;
	EditText uicertloginsample_idn = null;
	Button uicertloginsample_loginbtn = null;
	
	private ProgressDialog 	progressCertListDialog;
	private ProgressCertListThread progresscertlistThread;
	
	CertListAdapter certlistadapter = null;

	/**
	 * The list thread assigns this, in the same order as the adapter rows when certificates exist.
	 * When none exist, the adapter shows one message row while this list is empty.
	 */
	ArrayList<CertSet> certlist = null;
	/**
	 * Null means nothing is selected. KICA_KeyPad, showPWDialog and loginCert check this before
	 * acting.
	 */
	CertSet selectedcertset = null;
	
	/**
	 * Index into certlist and the adapter. The value -1 means no selection.
	 */
	int selectedPosition = -1;
	
	String userid = "";
	/**
	 * Holds the decrypted keypad input. deleteCert and doProcess pass it to generatePrivate to
	 * open the private key.
	 */
	String passwd = "";
	String mem_ssn = "";
	private ProgressDialog mProgressDialog;
	/**
	 * Holds DELETE_CERT or LOGIN_CERT. It is set before the keypad is launched and read back in
	 * onActivityResult, because the action must survive the round trip through another activity.
	 */
	private int result_kind;
	

	/**
	 * Runs once when the class loads, before any signing or cipher call in this activity.
	 */
	static
	{
		SGAPI.init();
	}
	
	SQLiteDatabase db;
	DBmanager db_manager;
	
	/**
	 * Passed to the keypad as "symmetricKey". The keypad returns the password encrypted, and
	 * getDecryptedResult turns it back into plain bytes.
	 */
	private byte[] vkey_symmetric_key;

	
	/**
	 * Request code for the keypad. onActivityResult acts only on this code, and a result under
	 * LAUNCHED_KICANUMPAD_ENC is ignored.
	 */
	private int LAUNCHED_KICAKEYBOARD_ENC = 1;
	private int LAUNCHED_KICANUMPAD_ENC = 2;
	/**
	 * Action kinds for result_kind. Any value other than LOGIN_CERT is handled as a delete in
	 * showPWDialog and onActivityResult.
	 */
	static final int DELETE_CERT = 0;
	static final int LOGIN_CERT = 1;
	
	
	private int LAUNCHED_QRCODE = 1400;
	
	private int BIO_CERT_ENC = 1300;
	
	CookieManager cookieManager;

	/**
	 * Listeners use this reference as the dialog Context, because inside an anonymous class "this"
	 * is the listener itself.
	 */
	CertLoginASP self;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cert_login);
		// The application context goes to the list thread for loading and for building the
		// adapter.
		mContext = this.getApplicationContext();
		self = this;
		certlistview = (ListView) findViewById(R.id.list);
		
		Intent intent = getIntent();
		userid = intent.getStringExtra("userid");
		mem_ssn = intent.getStringExtra("mem_ssn");
		
		// This one dialog is built once and reused by every ProcessLogin run.
		mProgressDialog = new ProgressDialog(self, android.R.style.Theme_DeviceDefault_Light_Dialog);
		
		
		KeyDataManager kInstance = KeyDataManager.getInstance(this);
		// The keypad receives this key as an extra; see getDecryptedResult for the matching
		// decryption.
		vkey_symmetric_key = kInstance.getSymmetricKey();
		
		Util.setStrictMode();
		
		setTitle("인증서 관리");
		

		
		((ImageButton)findViewById(R.id.btn_certlogin)).setOnClickListener(self);
		// onClick treats the left title button as delete and the right one as close.
		setTitleButton((ImageButton)findViewById(R.id.leftImageButton), R.drawable.btn_certdel);
		setTitleButton((ImageButton)findViewById(R.id.rightImageButton), R.drawable.btn_close);
		((ImageButton)findViewById(R.id.btn_getcert)).setOnClickListener(self);
		
		
		
		
		
		certlistview.setSelected(true);
		certlistview.setDrawSelectorOnTop(false);
		certlistview.setItemsCanFocus(false);
		// Returning true consumes long presses, so they do nothing and do not act as a normal
		// click.
		certlistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				return true;
			}
		});
		
		certlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(
                    AdapterView<?> _oAdapterView,
                    View _oView,
                    int _nPosition,
                    long _nID)
            {
            	// The row id is used as the index into certlist. The guard below skips ids past
            	// its end, so when certlist is empty (only the message row shows) no CertSet is
            	// selected.
            	selectedPosition = (int)_nID;
            	// The row is highlighted even when the guard fails, but selectedcertset keeps its
            	// previous value.
            	certlistadapter.setSelectedPosition(selectedPosition);
            	if(selectedPosition < certlist.size()) {
	                selectedcertset = certlist.get(selectedPosition);
            	}
            }
        });
		
	}
	
	
	/**
	 * Shared entry for the delete and login buttons. Without a selection it only shows an alert.
	 * Otherwise it records the kind and opens the keypad, and the password comes back in
	 * onActivityResult under LAUNCHED_KICAKEYBOARD_ENC.
	 */
	public void KICA_KeyPad(int kind)
	{
		if(selectedcertset == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(self, R.style.MyAlertDialogStyle);
			
			builder.setTitle("알림");
			builder.setMessage("인증서를 선택해주세요.");	
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			set_kind(kind);
			Intent intent = new Intent(getApplicationContext(), KICASecureKeyPad.class);                                
			intent.putExtra("SECURITY_MODE", 1);                
			intent.putExtra("sub_title_text", "비밀번호를 입력하세요.");                
			// Limits the password entry to 20 characters.
			intent.putExtra("max_length", 20);		
			intent.putExtra("symmetricKey", vkey_symmetric_key );	

			startActivityForResult(intent, LAUNCHED_KICAKEYBOARD_ENC);                
			// Passing 0 for both animations opens the keypad without a transition.
			overridePendingTransition(0, 0);
		}
	}
	
	
	public void set_kind(int kind) {
		result_kind = kind;
	}
	
	public int get_kind() {
		return result_kind;
	}
	
	/**
	 * This dialog route takes the same selection check as KICA_KeyPad. Its OK button dispatches on
	 * kind the same way onActivityResult does: LOGIN_CERT logs in and anything else deletes.
	 */
	public void showPWDialog(final int kind) {
		

		if(selectedcertset == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(self, R.style.MyAlertDialogStyle);
			
			builder.setTitle("알림");
			builder.setMessage("인증서를 선택해주세요.");	
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
	
	
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.cert_dialog, (ViewGroup) findViewById(R.id.layout_root));
	
		AlertDialog.Builder builder = new AlertDialog.Builder(self, R.style.MyAlertDialogStyle);
		
		builder.setTitle("인증서 비밀번호 입력");
		builder.setView(layout);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(kind == LOGIN_CERT) loginCert();
				else deleteCert();
			}
		});
		
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	}
	
	
	/**
	 * Deletes in two stages. It first proves the password by opening the private key and
	 * certificate; any failure there shows the wrong-password alert and returns. It then asks for
	 * confirmation and, on yes, removes the whole certificate folder.
	 */
	public void deleteCert()
	{
		
  		// File names are appended straight to this path, so the path must end with a separator.
  		String subDir1=selectedcertset.getCertPath();

		SGPrivateKey signPriKeyObj=null;

		// 비밀번호 확인을 위해 개인키와 인증서를 읽어본다
		try
		{
			// Any exception here, including a missing file, is reported as a wrong password.
			signPriKeyObj = SGKeyFactory.getInstance().generatePrivate(0, SGFile.readBytes(subDir1+"signPri.key"), passwd);		
			SGCertificate sgCert = SGCertificateFactory.getInstance().generateCertificate(SGFile.readBytes(subDir1+"signCert.der"));			
		}
		catch (Exception e)
		{
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(self, R.style.MyAlertDialogStyle);
			
			builder.setTitle("알림");
			builder.setMessage("인증서 비밀번호가 틀립니다.");	
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.show();
			return;
		}
		
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(self, R.style.MyAlertDialogStyle);
		
		builder.setTitle("삭제 확인");
		builder.setMessage("선택한 인증서를 삭제하시겠습니까?\n(스마트폰에서 삭제되는 것이며, 다른 저장매체에 저장된 인증서는 사용가능 합니다.)");
		builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

		  		// The selection is read again when the user confirms, not when the dialog was
		  		// built.
		  		String subDir1=selectedcertset.getCertPath();

					if (CommonUtil.deleteFolder(new File(subDir1)))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(self, R.style.MyAlertDialogStyle);
						builder.setTitle("인증서 삭제 완료");
						builder.setMessage("선택한 인증서를 삭제하였습니다.");	
						builder.setPositiveButton("닫기", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes the row from the adapter and then from certlist at the
								// same index, so both lists stay aligned. Clearing the selection
								// afterwards makes the next action ask for a new choice.
								certlistadapter.removeItem(selectedPosition);
								certlistadapter.getCount();
								certlistadapter.notifyDataSetChanged();
								certlist.remove(selectedPosition);
								selectedcertset = null;
								selectedPosition = -1;
								certlistadapter.setSelectedPosition(selectedPosition);
							}
						});
						
						builder.show();
							
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(self, R.style.MyAlertDialogStyle);
						builder.setTitle("인증서 삭제 실패");
						builder.setMessage("선택한 인증서를 삭제하는데 오류가 발생하였습니다.");	
						builder.setPositiveButton("닫기", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
						
						builder.show();
							
					}
			}
		});
		
		builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		
		builder.show();
	}
	
	/**
	 * Reached both from onActivityResult and from showPWDialog, so the selection is checked again
	 * here. Each call starts a new ProcessLogin.
	 */
	public void loginCert()
	{
		if(selectedcertset == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(self, R.style.MyAlertDialogStyle);
			
			builder.setTitle("알림");
			builder.setMessage("인증서를 선택해주세요.");	
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			new ProcessLogin().execute();
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeDialog(PROGRESS_CERT_list);
		threadColse();
		finish();
		System.gc();
	}
	
	/**
	 * Reloads the list on every resume. This works because onPause calls removeDialog, which drops
	 * the cached dialog so the next showDialog calls onCreateDialog again. Returning from the
	 * import screen therefore refreshes the list.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		certlisthandler = new CertListHandler();
		showDialog(PROGRESS_CERT_list);
	
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the dialog here is what lets the next onResume rebuild it and start a new load.
		removeDialog(PROGRESS_CERT_list);
		threadColse();
	}

	
	/**
	 * Only an OK result from the keyboard request does anything. A cancelled keypad leaves passwd
	 * and the selection unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		byte[] enc_data = new byte[0];
		
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == LAUNCHED_KICAKEYBOARD_ENC) {	
			if (resultCode == Activity.RESULT_OK) 
			{
				// The decrypted bytes become a String in the platform default charset. If
				// decryption fails, the result is empty, passwd becomes "", key loading then fails
				// and the wrong-password message appears.
				enc_data = getDecryptedResult(intent, LAUNCHED_KICAKEYBOARD_ENC);
				passwd = new String(enc_data);
				
				if(get_kind() == LOGIN_CERT) loginCert();
				else deleteCert();
				
			} 
			
		} 
		else if(requestCode == LAUNCHED_KICANUMPAD_ENC)
		{	
			
		} else
		{
			 super.onActivityResult(requestCode, resultCode, intent);
		}		
	
	}
	
	/**
	 * Finishes this screen and opens LoginActivity. The right title button also comes here through
	 * onClick.
	 */
	@Override
	public void onBackPressed() {
		
		this.finish();
		Intent intent = new Intent(self, LoginActivity.class);
		startActivity(intent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{

			case R.id.btn_getcert:
			{
				// Opens the import screen. When it returns, onResume reloads the list.
				Intent certImportIntent = new Intent(self, CertImport.class);
				startActivity(certImportIntent);				
			}
			break;	
		
			case R.id.leftImageButton: {
				KICA_KeyPad(DELETE_CERT);
				break;
			}
			
			
			case R.id.rightImageButton: {
				onBackPressed();
				break;
			}
			
			case R.id.btn_certlogin:
				KICA_KeyPad(LOGIN_CERT);
		    	break;						
		
			default:
				break;
		}
	}

	/**
	 * Reads the stream line by line and adds "\n" after each line, so the text always ends with a
	 * newline; a one-line body "true" becomes "true\n". An empty encoding uses the platform
	 * default charset. Any read error returns null, which onPostExecute treats as a failure.
	 */
	private String getResponse(InputStream in, String encoding) throws IOException {

		BufferedReader reader = null;

		try {
			StringBuffer buf = new StringBuffer(4096);
			if (encoding.equals(""))
				reader = new BufferedReader(new InputStreamReader(in));
			else {
				reader = new BufferedReader(new InputStreamReader(in, encoding));
			}
			String line;

			while ((line = reader.readLine()) != null) {
				buf.append(line + "\n");
			}
			reader.close();
			return buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Building this dialog also starts the list thread, so certlisthandler must be set first;
	 * onResume does that just before showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch(id){		
		case PROGRESS_CERT_list:
			progressCertListDialog = new ProgressDialog(this,  android.R.style.Theme_DeviceDefault_Light_Dialog);
			progressCertListDialog.setCanceledOnTouchOutside(false);
			progressCertListDialog.setMessage("인증서 리스트를 갱신 중입니다.");
			progresscertlistThread = new ProgressCertListThread(certlisthandler);
			progresscertlistThread.start();			
			return progressCertListDialog;				
		default:
			break;
		}
		return null;
	}	
	
	
	/** 인증서 목록을 불러와 어댑터를 채우는 스레드 */
    private class ProgressCertListThread extends Thread {
        Handler mHandler;
       
        int mState;

       static final int STATE_DONE = 0;
       static final int STATE_RUNNING = 1;
        
        ProgressCertListThread(Handler h) {
            mHandler = h;
        }
        
        @Override
		public void run() {
            try {
				sleep(10);
				CertinfoList certinfolist = new CertinfoList();

	             // 목록에 표시할 인증서 정책 OID
	             String[] allow_oid = new String[12];
	             
	             allow_oid[0] = "1.2.410.200004.5.2.1.1";
	             allow_oid[1] = "1.2.410.200004.5.2.1.2";
	             allow_oid[2] = "1.2.410.200004.5.1.1.7";
	             allow_oid[3] = "1.2.410.200004.5.1.1.5";
	             allow_oid[4] = "1.2.410.200005.1.1.5";
	             allow_oid[5] = "1.2.410.200005.1.1.1";
	             allow_oid[6] = "1.2.410.200004.5.4.1.2";
	             allow_oid[7] = "1.2.410.200004.5.4.1.1";
	             allow_oid[8] = "1.2.410.200012.1.1.3";
	             allow_oid[9] = "1.2.410.200012.1.1.1";
	             allow_oid[10] = "1.2.410.200004.5.5.1.2";
	             allow_oid[11] = "1.2.410.200004.5.5.1.1";
	 			
	 			certinfolist.setAllowOid(allow_oid);
				
				// From API level 30 the list is loaded through loadInternal with the application
				// context; below that, through load().
				if (Build.VERSION.SDK_INT >= 30) {
					certinfolist.loadInternal(mContext);
				} else {
					certinfolist.load();
				}
				
				certlist = certinfolist.getCertSetList();
				certlistadapter = new CertListAdapter(mContext);
				
				// When no certificate is found, one message row is added and certlist stays empty,
				// so item clicks select nothing.
				if(certinfolist.getCertSetList().size()==0)
				{
					certlistadapter.addItem(new IconTextItem("공동인증서가 등록되어 있지 않습니다.공인인증서 관리에서 등록해 주세요."));
					
				}
				else
				{
					for (int i = 0; i < certinfolist.getCertSetList().size(); i++) {
	
						CertSet certSet = (CertSet) certinfolist.getCertSetList().get(i);
						String subjectDN = certSet.getSubjectDN();
						String notAfter = certSet.getNotAfter();
						

						// Each row shows a name and an issuer taken from the subject DN, plus a
						// date taken from notAfter.
						String username =  CommonUtil.getName(subjectDN);
						String certOrg =  CommonUtil.getCertOrg(subjectDN);
						String lastdate =  CommonUtil.getLastDate(notAfter);
						
						certlistadapter.addItem(new IconTextItem(username,certOrg,lastdate));
					}
				}
				
				
				mState = STATE_RUNNING;
                /* 핸들러에게 메세지 전달 */
                Message msg = mHandler.obtainMessage();
                // The message carries what 0 and no data. The handler only needs the signal,
                // because the results are already in the activity fields.
                mHandler.sendMessage(msg);

				
            	
            } catch (InterruptedException e) {
                /* 인터럽트 시 스레드 정지 */
                mState = STATE_DONE;
                this.stop();
            }
        }

        /** 현재 상태를 설정한다. */
        public void setState(int state) {
            mState = state;
        }
        
        public void onStop()
        {
        	mState = STATE_DONE;
        	
        }
     }

	
	
	  /** 인증서 목록 로딩 완료 후 진행창을 닫고 목록을 표시하는 Handler */
    public class CertListHandler extends Handler {

        @Override
		public void handleMessage(Message msg) {
        	
        	
        	if(progressCertListDialog != null)progressCertListDialog.setProgress(0);

        	try{progressCertListDialog.dismiss();}catch(Exception e){};
            
            if(progresscertlistThread != null)
            {
            	progresscertlistThread.setState(ProgressCertListThread.STATE_DONE);
            	progresscertlistThread.onStop();
            }
            
            if(certlistview != null)
            {
            	certlistview.setAdapter(certlistadapter);
            }
            
        }
        
        /** what이 0인 메시지를 큐에서 제거한다. */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
        }
    };

    
    
   
    
    // 전자서명 생성 + 로그인
	private class ProcessLogin extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage("처리 중 입니다.");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = doProcess();
			Log.d("TEST", "Content: " + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			mProgressDialog.dismiss();
			
			
			// Any result containing the substring "true" counts as success. Every other result,
			// including null and the error texts from doProcess, is shown as is.
			if(result != null && result.contains("true"))
			{
				addEvent();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(self, R.style.MyAlertDialogStyle);
				
				builder.setTitle("알림");
				builder.setMessage(result);	
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}

		/**
		 * Each step returns a message string as soon as it fails, so later steps can assume the
		 * earlier values are not null.
		 */
		public String doProcess() {

			// 1. random 생성
			byte[] randomBytes = new SGRandom().generate(16);
			// The challenge is 16 random bytes. The Base64 text of these bytes, not the raw bytes,
			// is what gets signed, and the bytes are also sent Base64-encoded as
			// challengebytehexsrc.
			if (randomBytes == null)
				return "난수 생성에 실패하였습니다.";

			// 2. 인증서, 개인키 가져오기
			String subDir1 = selectedcertset.getCertPath();
			System.out.println("certpath: " + subDir1);
			SGPrivateKey signPriKeyObj;
			SGCertificate signCertObj;
			try {
				signPriKeyObj = SGKeyFactory.getInstance().generatePrivate(0, SGFile.readBytes(subDir1 + "signPri.key"), passwd);
				signCertObj = SGCertificateFactory.getInstance().generateCertificate(SGFile.readBytes(subDir1 + "signCert.der"));
			} catch (Exception e) {
				e.printStackTrace();
				return "인증서 비밀번호가 틀립니다.";
			}

			// 3. 전자서명
			byte[] sig;
			try {
				// The signer uses the signature algorithm name taken from the user's own
				// certificate.
				SGSigner sg = new SGSigner(signCertObj.getSigAlgName());
				sg.init(signPriKeyObj, signCertObj);
				sg.update(SGBase64.encode(randomBytes).getBytes());
				sig = sg.sign();
				sg.doFinal();
			} catch (Exception e) {
				e.printStackTrace();
				return "전자서명 생성에 실패하였습니다.\n" + e.getMessage();
			}

			// 4. 서비스 서버로부터 서버 인증서 획득
			String serverCertHex;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String url = Constants.jspserver_cert_download_url;
				// A POST with no body. The response body is read as the Base64 text of the server
				// certificate, which is decoded further down. A missing entity or an empty body
				// ends the login with a failure message.
				HttpPost httpost = new HttpPost(url);
				HttpResponse responsePost = httpclient.execute(httpost);
				HttpEntity resEntity = responsePost.getEntity();

				if (resEntity != null)
					serverCertHex = new String(EntityUtils.toByteArray(resEntity));
				else
					serverCertHex = "";
				if (serverCertHex.equals(""))
					return "서버 인증서 얻기에 실패하였습니다.";
			} catch (Exception e) {
				e.printStackTrace();
				return "서버 인증서 얻기에 실패하였습니다.\n" + e.getMessage();
			}
			System.out.println("serverCerthexsrc: " + serverCertHex);

			// 5. 대칭키, IV 생성 후 서버 공개키로 암호화
			SGSecretKey key;
			byte[] encKey, encIv;
			try {
				// Creates a 16-byte session key. The key and the IV bytes are each RSA-encrypted
				// under the server certificate's public key, with a new cipher instance for each.
				key = SGSecretKeyFactory.getInstance().generate(16);
				byte[] keyBytes = key.getKey();
				byte[] ivBytes = "0123456789012345".getBytes();
				SGCertificate serverCert = SGCertificateFactory.getInstance().generateCertificate(SGBase64.decode(serverCertHex));
				SGRsaCipher cipher = new SGRsaCipher("RSA");
				cipher.init(serverCert);
				encKey = cipher.doFinal(keyBytes);

				cipher = new SGRsaCipher("RSA");
				cipher.init(serverCert);
				encIv = cipher.doFinal(ivBytes);
			} catch (Exception e) {
				e.printStackTrace();
				return "공개키 암호화에 실패하였습니다.\n" + e.getMessage();
			}

			// 6. 대칭키로 본인확인 정보 암호화
			byte[] encRandom, encPasswd;
			try {
				// SEED in CBC mode with PKCS5 padding under the session key. It encrypts the
				// Base64 text of the private key's random value.
				SGBlockCipher sgbc = new SGBlockCipher("SEED/CBC/PKCS5");
				sgbc.init(Cipher.ENCRYPT_MODE, key);
				encRandom = sgbc.doFinal(SGBase64.encode(signPriKeyObj.getRandom()).getBytes());

				sgbc = new SGBlockCipher("SEED/CBC/PKCS5");
				sgbc.init(Cipher.ENCRYPT_MODE, key);
				// With PKCS5 padding, an empty input still produces one full 16-byte block.
				encPasswd = sgbc.doFinal("".getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				return "본인확인 정보 암호화에 실패하였습니다.\n" + e.getMessage();
			}

			String challengebytehexsrc = Base64.encode(randomBytes);

			String str_derbytes = Base64.encode(signCertObj.getEncoded());
			// Wraps the DER certificate as PEM text: header line, Base64 body, footer line.
			String userSignCerthexsrc = "-----BEGIN CERTIFICATE-----\n" + str_derbytes + "\n-----END CERTIFICATE-----";
			String angleSignhexsrc = Base64.encode(sig);

			// A null ciphertext is sent as an empty string, so every form field is always present.
			String encrandomhexsrc = "";
			if (encRandom != null)
				encrandomhexsrc = SGBase64.encode(encRandom);
			String enckeyhexsrc = "";
			if (encKey != null)
				enckeyhexsrc = SGBase64.encode(encKey);
			String encivhexsrc = "";
			if (encIv != null)
				encivhexsrc = SGBase64.encode(encIv);
			String encpwdhexsrc = "";
			if (encPasswd != null)
				encpwdhexsrc = SGBase64.encode(encPasswd);
			
			
			
		
			

			try {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				String urlStr = Constants.jspserver_login_url;
				HttpPost httpost = new HttpPost(urlStr);

				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("challengebytehexsrc", challengebytehexsrc));
				nameValuePairs.add(new BasicNameValuePair("userSignCerthexsrc", userSignCerthexsrc));
				nameValuePairs.add(new BasicNameValuePair("signhexsrc", angleSignhexsrc));
				nameValuePairs.add(new BasicNameValuePair("encrandomhexsrc", encrandomhexsrc));
				nameValuePairs.add(new BasicNameValuePair("enckeyhexsrc", enckeyhexsrc));
				nameValuePairs.add(new BasicNameValuePair("encivhexsrc", encivhexsrc));
				// encUserID carries the userid received in the launching intent.
				nameValuePairs.add(new BasicNameValuePair("encUserID", userid));

				nameValuePairs.add(new BasicNameValuePair("devicemodel", Build.MODEL));
				nameValuePairs.add(new BasicNameValuePair("platform", "android"));
				nameValuePairs.add(new BasicNameValuePair("devicetoken", CUser.device_token));
				nameValuePairs.add(new BasicNameValuePair("udid", Util.getDeviceID(self)));
				
				Log.i("TEST","challengebytehexsrc"+challengebytehexsrc);						
				Log.i("TEST","userSignCerthexsrc\n"+userSignCerthexsrc);				
				Log.i("TEST","signhexsrc"+angleSignhexsrc);				
				Log.i("TEST","encrandomhexsrc"+encrandomhexsrc);				
				Log.i("TEST","enckeyhexsrc"+enckeyhexsrc);			
				Log.i("TEST","encivhexsrc"+encivhexsrc);								
				Log.i("TEST","encUserID"+userid);				
				
				httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));				
				HttpResponse responsePost = httpclient.execute(httpost);
				
				// Reads the cookies the client stored from this response. The known names are
				// copied into CUser below.
				List<Cookie> cookieList = httpclient.getCookieStore().getCookies();
		
		
				Log.d("TEST", "responsePost: " + responsePost);
				
			
			
				// The webview cookies are rewritten inside the loop, once per cookie, with the
				// current CUser values, so the final pass reflects every known cookie seen.
				// COOKIEUSERAUTH goes only to CUser and is not pushed to the webview.
				for (Cookie cookie : cookieList) {

					cookie.getName();
					cookie.getValue();
					cookie.getPath();
					cookie.getDomain();
					
					
					if (cookie.getName().equals("COOKIENAME"))
					{
						CUser.username = cookie.getValue();
					}

					if (cookie.getName().equals("COOKIEUID"))
					{
						CUser.userid = cookie.getValue();
					}

					if (cookie.getName().equals("COOKIEIDX"))
					{
						CUser.mno = cookie.getValue();
					}

					if (cookie.getName().equals("COOKIEUSERAUTH"))
					{
						CUser.userAuth = cookie.getValue();
					}

					HttpHelper httpHelper = new HttpHelper();
					// createInstance must run before CookieSyncManager.getInstance, which would
					// throw otherwise.
					CookieSyncManager.createInstance(mContext);
					cookieManager = CookieManager.getInstance();
					
					httpHelper.updateCookies("COOKIENAME", CUser.username);
					httpHelper.updateCookies("COOKIEUID", CUser.userid);
					httpHelper.updateCookies("COOKIEIDX", CUser.mno);	
					httpHelper.updateCookies("COOKIEUDID", Util.getDeviceID(self));		

					CookieSyncManager.getInstance().sync();
					

				}
				
				String resultValue = "";
				HttpEntity resEntity = responsePost.getEntity();

				if (resEntity != null) 
				{
					// The result may be null if reading fails; onPostExecute then shows the
					// failure alert.
					resultValue = getResponse(resEntity.getContent(), "UTF-8");
					
					Log.d("TEST", "resEntity: " + resultValue);
				}
				else 
				{
					resultValue = "";
				}
	
				
				
				return resultValue;
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("TEST", "HTTP Exception: " + e.toString());
				// Any network or parsing exception becomes a failure message that includes the
				// exception text.
				return "로그인 처리에 실패하였습니다.\n" + e.toString();
			}
		}
	}
    
	/**
	 * Called only after a successful login. Deleting all rows first keeps userinfo at one user,
	 * stored with an empty password and usermode 1. appinfo is not cleared, so each login adds
	 * another version row.
	 */
	private void addEvent()
	{
	
		
		db_manager = new DBmanager(self, "UserInfo.db");
		db = db_manager.getWritableDatabase();
		db.execSQL("delete from userinfo");
		
		
		CUser.usermode = 1;
		
		String query = "insert into userinfo ( userid, userpw,usermode,mno,username) values (?, '', ?, ?, ? )";
		// mno and username come from the login cookies and stay null if the server did not send
		// them.
		db.execSQL(query, new Object[] { userid, CUser.usermode, CUser.mno, CUser.username });
		
		ContentValues newVal = new ContentValues();
		newVal.put("version", Util.getVersion(self));
		
		String query2 = "insert into appinfo (version) values ('"+Util.getVersion(self)+"')";
		db.execSQL(query2);	

			
		db.close();
		
		// Runs after the cookie loop, so this replaces any COOKIEUID value with the userid from
		// the intent.
		CUser.userid = userid;

		Intent intent = new Intent(self, MainActivity.class);
		startActivity(intent);

		// Finishing here means Back from MainActivity does not return to this screen.
		finish();
		
	}
	
	/**
	 * Picks PASSWORD_RESULT for the keyboard request code and NUM_RESULT for any other code, then
	 * decrypts it with the keypad's KeyDataManager. This KeyDataManager comes from a different
	 * package than the one used in onCreate. A decryption error or a null result gives an empty
	 * array, so the caller never receives null.
	 */
	@SuppressWarnings("unused")
	private byte[] getDecryptedResult(Intent data, int requestCode) 
	{ 
		byte[] dec_data = new byte[0];
		byte[] enc_result = null;
		if (requestCode == LAUNCHED_KICAKEYBOARD_ENC) 
		{
			/*
			 * 개방한 모바일 키보드에서 리턴된 PASSWORD_RESULT 값을 획득한다.
			 * 이 값은 상용 모바일 키패드의 암호화 처리 방식에 따라 암호화되어 있으므로 복호화 처리해야 한다.
			 */
			enc_result = data.getExtras().getByteArray("PASSWORD_RESULT");				
		} 
		else 
		{
			/*
			 * 개방한 모바일 키패드에서 리턴된 NUM_RESULT 값을 획득한다.
			 * 이 값은 상용 모바일 키패드의 암호화 처리 방식에 따라 암호화되어 있으므로 복호화 처리해야 한다.
			 */
			enc_result = data.getExtras().getByteArray("NUM_RESULT");
		} 

		
		try {
			// 상용 모바일 키패드로부터 암호화된 데이터( 입력값과 symmetric key로 암호화된 값)를 전달 받은 경우
			// getDecryptedData 메소드를 호출하면 복호화된 데이터를 리턴한다.
			dec_data = com.ellazo.smartweb.keypad_secure.main.KeyDataManager.getInstance(self).getDecryptedData(enc_result);					
		} catch (KeyDataException e) {
			e.printStackTrace();
			dec_data = new byte[0];
		}
		
		if( dec_data == null ) dec_data = new byte[0];
		
		return dec_data;
	} 

	
	
	
	private void threadColse() {
	
	}
	
	
	
}
