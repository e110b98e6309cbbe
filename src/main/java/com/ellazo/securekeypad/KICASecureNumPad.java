/*
 * A numeric keypad Activity that shows the ten digits on buttons in a shuffled order. Each digit
 * tap appends the digit to the shared KeyDataManager singleton, and the field and count are always
 * redrawn from that manager rather than edited directly. Intent extras set the length cap,
 * masking, styling, an optional symmetric key and the security mode. On OK the data is read from
 * the manager in that mode and returned as the activity result. A held backspace runs
 * ButtonDownThread, which posts to handler so that each repeated delete runs on the UI thread.
 */
package com.ellazo.securekeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellazo.securekeypad.main.KeyDataException;
import com.ellazo.securekeypad.main.KeyDataManager;
import com.ellazo.securekeypad.utils.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

public class KICASecureNumPad extends Activity implements View.OnClickListener, KICASecurePadConst {

	private int authCode_checkNum = 0;
	
	private EditText		edt_ssn = null;
	private TextView		txv_num_count = null;
	boolean					isViewChar = false;
	private Button			bskey = null;
	int						cursor_position = 0;
	/**
	 * Cap on stored digits. A digit tap is ignored once the manager's count reaches it.
	 */
	int						max_num_length = 0;
	public static final int	NUMPAD_TYPE_GENERAL = 0;
	public static final int	NUMPAD_TYPE_AUTHCODE = 1;
	public static final int	NUMPAD_TYPE_SSN = 2;
	public static final String NUMPAD_TYPE = "authCode_checkNum";
	
	private String			packName = null;
	private ButtonDownThread btnThread;
	KeyDataManager keyDataManager = null;
	
	/**
	 * Chooses which KeyDataManager getter the OK button uses, compared against the SECURITY_MODE_*
	 * constants. Any other value falls back to plain text.
	 */
	private int securityMode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		packName = this.getPackageName();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// A fresh LayoutParams replaces the window's attributes with default values plus the dim
		// flag, so whatever lies behind the pad is dimmed by 0.45.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.45f;
		getWindow().setAttributes(params);

		// The layout is resolved by name at runtime, so the host package must contain
		// secure_numpad. getIdentifier returns 0 when it is absent.
		String numpadLayout = getPackageName() + ":layout/secure_numpad";
		int resource_id = getResources().getIdentifier(numpadLayout, null, null);
		setContentView(resource_id);
		
		// These helpers look up views, so they must run after setContentView.
		setActivityBackground();
		
		this.setTopTitle();
		this.setSubTitle();
		this.setButtonFinish();

		// A missing, zero or negative max_length becomes 32. For example, with max_length 6, the
		// sixth digit is accepted (count 5 < 6) and the seventh is ignored (6 < 6 fails).
		this.max_num_length = this.getIntent().getIntExtra(MAX_LENGTH, 32);
		if (this.max_num_length <= 0) {
			this.max_num_length = 32;
		}
		
		authCode_checkNum = this.getIntent().getIntExtra(NUMPAD_TYPE, 0);
		isViewChar = this.getIntent().getBooleanExtra("view_char", false);
		
		int inputPasswdID = getResources().getIdentifier(packName + ":id/secure_inputPasswd", null, null);
		edt_ssn = (EditText)findViewById(inputPasswdID);
		// TYPE_NULL marks the field as not taking text from an input method, so digits arrive only
		// through the keypad buttons.
		edt_ssn.setInputType(InputType.TYPE_NULL);
		// Mask the input unless showing the characters was requested.
		if (!this.isViewChar) {
			PasswordTransformationMethod ptm = new PasswordTransformationMethod();
			edt_ssn.setTransformationMethod(ptm);
		} else {
			HideReturnsTransformationMethod ptm = new HideReturnsTransformationMethod();
			edt_ssn.setTransformationMethod(ptm);
		}
		
		edt_ssn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Keeps cursor_position in step with a tap in the field.
				if(v.getId() == inputPasswdID) {
					cursor_position = edt_ssn.getSelectionEnd();
				}
			}
		});
		
		int resID = getResources().getIdentifier(packName+":id/secure_txv_num_count", null, null);
		txv_num_count = (TextView)findViewById(resID);
		
		int input_size = edt_ssn.getText().length();
		edt_ssn.getText().toString();
		txv_num_count.setText(String.valueOf(input_size) + "자");
		
		// Shuffles and wires the digit keys and registers this activity as click listener for the
		// OK, cancel, clear, rearrange and backspace buttons.
		initButtons();
		int btn_bs_resID = getResources().getIdentifier(packName+":id/secure_btn_bskey", null, null);
		bskey = (Button)findViewById(btn_bs_resID);
		// Holding backspace starts a thread that keeps deleting until ACTION_UP or ACTION_CANCEL; returning false
		// lets the click listener fire too, so one tap removes from KeyDataManager as well.
		bskey.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A previous repeat thread is told to stop first, so only one delete loop runs
					// at a time.
					if (btnThread != null)
						btnThread.setState(ButtonDownThread.STATE_DONE);
					btnThread = new ButtonDownThread(handler);
					btnThread.setState(ButtonDownThread.STATE_RUNNING);
					btnThread.start();
				} else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && btnThread != null) {
					// ACTION_UP or ACTION_CANCEL ends the repeat started by ACTION_DOWN.
					btnThread.setState(ButtonDownThread.STATE_DONE);
					btnThread = null;
				}			
				return false;
			}
		});
		
		keyDataManager = KeyDataManager.getInstance(getApplicationContext());
		
		// initialize runs before the key is set. A KeyDataException is only printed, and the pad
		// stays open.
		try {
			keyDataManager.initialize();
			
			// The key is applied only when the caller supplied one.
			byte[] symmetricKey = this.getIntent().getByteArrayExtra(SYMMETRIC_KEY);
			if(symmetricKey != null) {
				keyDataManager.setSymmetricKey(symmetricKey);
			}
		} catch (KeyDataException e1) {
			e1.printStackTrace();
		}
		
		securityMode = this.getIntent().getIntExtra(SECURITY_MODE, 0);
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		System.gc();
	}
	
	@Override
	public void onClick(View v) {
		// Every view that registers this listener is a Button, so the cast holds.
		Button buttonPressed = (Button) v;

			String packageName = getPackageName();
			String toastMsg = "입력된 숫자가 없습니다.";
			// The IDs are resolved by name on each click. The checks run in the order OK, cancel,
			// clear, rearrange, backspace, and any other button is treated as a digit key.
			int btn_ok_resID = getResources().getIdentifier(packageName+":id/secure_btn_OK", null, null);
			int btn_cancel_resID = getResources().getIdentifier(packageName+":id/secure_btn_cancel", null, null);
			int btn_rearrange_resID = getResources().getIdentifier(packageName+":id/secure_btn_rearrange", null, null);
			int btn_bskey_resID = getResources().getIdentifier(packageName+":id/secure_btn_bskey", null, null);
			int btn_clear_resID = getResources().getIdentifier(packageName+":id/secure_btn_clear", null, null);

			if(buttonPressed.getId() == btn_ok_resID) {
				
				try {
					byte[] data;
					switch (securityMode) {
					case SECURITY_MODE_PLAIN:
						data = keyDataManager.getPlainText();
						break;
					case SECURITY_MODE_ENCRYPT:
						data = keyDataManager.getEncryptedData();
						break;
					case SECURITY_MODE_E2E:
						data = keyDataManager.getEncryptedE2eData();
						break;
					default:
						data = keyDataManager.getPlainText();
						break;
					}
					
					// An empty or null result shows a toast and keeps the pad open. The message
					// comes from the string resource empty_input_num, or the literal when that
					// lookup yields null or throws.
					if (data == null || data.length == 0) {
						try {
							toastMsg = ConvertUtil.getStringResourceByName(getBaseContext(), "empty_input_num");
							if (toastMsg == null) {
								toastMsg = "입력된 숫자가 없습니다.";
							}
						} catch (Exception e) {
						}
						Toast.makeText(KICASecureNumPad.this, toastMsg, Toast.LENGTH_SHORT).show();
						
						return;
					}
					
					// The mode is returned with the bytes so the caller can tell how to read
					// NUM_RESULT.
					Intent intent = new Intent();
					intent.putExtra(NUM_RESULT, data);
					intent.putExtra(SECURITY_MODE, securityMode);
					this.setResult(Activity.RESULT_OK, intent);
					this.finish();
				} catch (KeyDataException ke) {
					// The activity closes through back handling without setting a result, so the
					// caller receives RESULT_CANCELED.
					super.onBackPressed();
				}
			} else if (buttonPressed.getId() == btn_cancel_resID) {
				super.onBackPressed();
				this.finish();
				return;
			} else if (buttonPressed.getId() == btn_clear_resID) {
				keyDataManager.removeAllKeyData();
				
				txv_num_count.setText(keyDataManager.getInputCount() + "자");
				edt_ssn.setText(keyDataManager.getInputText());
				
			} else if (buttonPressed.getId() == btn_rearrange_resID) {
				initButtons();
			} else if (buttonPressed.getId() == btn_bskey_resID) {
				deleteChar(edt_ssn);
			} else {
				// The button text is the digit placed there by initButtons. Its bytes are appended
				// in the platform default charset. For example, with a cap of 4 and 4 digits
				// already stored, the tap does nothing.
				if(keyDataManager.getInputCount() < max_num_length) {
					try {
						keyDataManager.appendKeyData(buttonPressed.getText().toString().getBytes());
					} catch (KeyDataException e) {
						e.printStackTrace();
					}
					// The field shows the manager's text, masked unless view_char was set.
					makeNumber(keyDataManager.getInputText());
					txv_num_count.setText(keyDataManager.getInputCount() + "자");
				}
			}
	}
	
	/**
	 * Waits 300 ms, then sends an empty message every 50 ms while mState stays STATE_RUNNING. For
	 * example, a one-second hold yields about (1000-300)/50 = 14 deletes.
	 */
	public class ButtonDownThread extends Thread {
		Handler handler;
		/**
		 * Written by the UI thread and read by the loop on each pass. STATE_DONE ends the loop
		 * after its current sleep.
		 */
		int mState;
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;

		ButtonDownThread(Handler h) {
			handler = h;
		}

		public void run() {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				this.stop();
			}

			while (mState == STATE_RUNNING) {
				// Handler 객체로 message를 보낸다.
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					this.stop();
				}
			}
		}

		public void setState(int state) {
			mState = state;
		}
	}
	
	/**
	 * Built during activity construction on the main thread, so its messages run there and may
	 * touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// DeleteChar 함수를 호출한다.
			deleteChar(edt_ssn);
		}
	};

	private void setMainText(String text) {
		TextView sub_title_text = (TextView) findViewById(getResources().getIdentifier(packName+":id/secure_txv_subtitle", null, null));
		sub_title_text.setText(" " + text);
	}

	private void makeNumber(String numStr) {				
		edt_ssn.setText(numStr);
	}

	/**
	 * Can be called again by rearrange. The stored input lives in KeyDataManager, so reshuffling
	 * does not change it.
	 */
	private void initButtons() {
		int[] rand = getRandom();
		int num = 0;
		for (int i = 0; i < 10; i++) {
			num = i;
			// Buttons whose ID is not found (id 0) are skipped.
			int id = getResources().getIdentifier(packName+":id/secure_btn_key" + ((Integer) i).toString(), null, null);
			if (id > 0) {
				Button button = (Button) findViewById(id);
				// Colour 0 is fully transparent, so the digit is seen only through its drawable.
				// For example, rand[3]=7 gives key3 the text "7" and the drawable
				// secure_num_button_07.
				button.setTextColor(0);

				String rand_num_str = Integer.toString(rand[num]);
				int resID = getResources().getIdentifier(packName+":drawable/secure_num_button_0" + rand_num_str, "drawable", null);
				button.setBackgroundResource(resID);
				button.setText(rand_num_str);
				button.setOnClickListener(this);
			}
		}

		String temp = "R.id.btn_OK";
		String capsLet = "layout-port";
		int btn_ok_resID = getResources().getIdentifier(temp, capsLet, packName);
		Button button_ok = (Button) findViewById(getResources().getIdentifier(packName+":id/secure_btn_OK", null, null));
		button_ok.setOnClickListener(this);

		Button button_cancel = (Button) findViewById(getResources().getIdentifier(packName+":id/secure_btn_cancel", null, null));
		button_cancel.setOnClickListener(this);

		/* 전체지우기 버튼*/
		Button button_clear = (Button) findViewById(getResources().getIdentifier(packName+":id/secure_btn_clear", null, null));
		button_clear.setOnClickListener(this);

		/* 재배열  버튼*/
		Button button_rearrange = (Button) findViewById(getResources().getIdentifier(packName+":id/secure_btn_rearrange", null, null));
		button_rearrange.setOnClickListener(this);

		/* 지우기  버튼*/
		Button button_bskey = (Button) findViewById(getResources().getIdentifier(packName+":id/secure_btn_bskey", null, null));
		button_bskey.setOnClickListener(this);
	}

	/**
	 * Draws without replacement from the list 0..9, removing each pick, so the result is a
	 * permutation in which every digit appears once. Math.random()*size lies in [0,size), so the
	 * cast always gives a valid index.
	 */
	private int[] getRandom() {
		List<Integer> numbers = new ArrayList<Integer>();
		int[] randomNumbers = new int[10];
		for (int i = 0; i < 10; i++)
			numbers.add(new Integer(i));

		for (int i = 0; i < 10; i++) {
			double poll = Math.random() * numbers.size();
			int idx = (int) poll;
			Integer i2 = numbers.get(idx);
			numbers.remove(idx);
			randomNumbers[i] = i2;
		}
		return randomNumbers;
	}
	
	private void setActivityBackground() {
		// -1 means the extra is absent, and the layout's own background is kept. Any other value
		// is used as a resource ID.
		int background = this.getIntent().getIntExtra("keyboard_bg", -1);
		if(background != -1) {
			LinearLayout backGroundLayout = (LinearLayout) findViewById(getResources().getIdentifier(packName+":id/secure_layout_numpad", null, null));
			backGroundLayout.setBackgroundResource(background);
		}
	}

	/**
	 * The image and the text are each optional and applied independently.
	 */
	private void setTopTitle() {
		int image = this.getIntent().getIntExtra("top_title_image", -1);
		if (image != -1) {
			LinearLayout top_title_layout = (LinearLayout) findViewById(getResources().getIdentifier(packName+":id/secure_layout_toptitle", null, null));
			top_title_layout.setBackgroundResource(image);
		}

		String title = this.getIntent().getStringExtra("top_title_text");
		if (title != null)
		{
			TextView top_title_text = (TextView) findViewById(getResources().getIdentifier(packName+":id/secure_txv_toptitle", null, null));
			top_title_text.setText(title);
		}
	}

	private void setSubTitle() {	
		String title = this.getIntent().getStringExtra("sub_title_text");
		if (title != null)
		{
			TextView sub_title_text = (TextView) findViewById(getResources().getIdentifier(packName+":id/secure_txv_subtitle", null, null));
			// Prefixed with a space, as in setMainText.
			sub_title_text.setText(" " + title);
		}
	}

	private void setButtonFinish() {
		// Like setTopTitle, each extra changes the OK button only when present.
		int image = this.getIntent().getIntExtra("btn_OK_image", -1);
		if (image != -1)
		{
			Button btn_ok = (Button) findViewById(getResources().getIdentifier(packName+":id/secure_btn_OK", null, null));
			btn_ok.setBackgroundResource(image);
		}

		String text = this.getIntent().getStringExtra("btn_OK_text");
		if (text != null)
		{
			Button btn_ok = (Button) findViewById(getResources().getIdentifier(packName+":id/secure_btn_OK", null, null));
			btn_ok.setText(text);
		}
	}
	
	/**
	 * Removes the last digit from KeyDataManager and refreshes the field and count from it, for a
	 * backspace press and each repeat of a held one.
	 */
	private void deleteChar(EditText et_IDnum) {
		keyDataManager.removeKeyData();
		txv_num_count.setText(keyDataManager.getInputCount() + "자");
		et_IDnum.setText(keyDataManager.getInputText());
	}
}
