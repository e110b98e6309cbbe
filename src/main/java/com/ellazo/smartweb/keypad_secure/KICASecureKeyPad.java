/*
 * Runs a password keypad Activity that takes characters only from its own on-screen buttons and
 * returns them to the caller as a byte array. Caller extras set the titles, images, length limit,
 * masking and a security mode. onCreate wires the buttons to onClick and to touch listeners, then
 * initializes the KeyDataManager singleton, which stores everything typed. Each key press appends
 * the button's text bytes to KeyDataManager, and the field is redrawn from it. putRandomButton
 * puts disabled dummy slots at random positions in every row, and changeButtonText and
 * toUpperLower_char place the labels around them. OK fetches the stored input as plain, encrypted
 * or end-to-end data and sets it as the result.
 */
package com.ellazo.smartweb.keypad_secure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellazo.securekeypad.KICASecurePadConst;
import com.ellazo.smartweb.keypad_secure.main.KeyDataException;
import com.ellazo.smartweb.keypad_secure.main.KeyDataManager;

import java.security.SecureRandom;
import java.util.HashMap;




public class KICASecureKeyPad extends Activity implements OnClickListener, KICASecurePadConst {
	/**
	 * Public key name for the subtitle extra; setSubTitle reads the same literal, so the two must
	 * stay equal.
	 */
	public static final String SUB_TITLE_TEXT		  = "sub_title_text";

    /**
     * Layout modes. Their values are joined into resource names such as
     * secure_btn_char1_shift<mode>_<i>, so changing a value changes which strings and drawables
     * are looked up. Mode 3 is reached only from mode 0, through the upper key.
     */
    private final int ENG_MODE = 0;
    private final int ETC_MODE = 2;
    private final int ENG_MODE2 = 3;
    
    /**
     * Current layout mode; initButtons first draws the ENG_MODE layout.
     */
    private int key_mode = ENG_MODE;
    /**
     * Maps a button resource id to its label. It is filled only while drawing in ENG_MODE and
     * emptied when shift leaves ETC_MODE.
     */
    private HashMap keyMap = new HashMap(36);
    /**
     * Picks the dummy slot positions in putRandomButton.
     */
    private final SecureRandom random = new SecureRandom();
    
    
	/**
	 * Display-only field. Its text is always replaced with keyDataManager.getInputText() and never
	 * edited directly.
	 */
	private EditText cert_passwd = null;
	
	/**
	 * Counter label: the input count followed by a fixed suffix.
	 */
	private TextView txv_char_count = null;
	/**
	 * Taken from the view_char extra; it chooses between masked and readable display.
	 */
	private boolean isViewChar = false;
    
    /**
     * The current dummy in each row. changeButtonText and toUpperLower_char compare against these
     * by reference to skip the slot; r_char_btn2 and r_char_btn2_1 are the two dummies of the
     * second letter row.
     */
    private Button r_btn = null;
    private Button bskey = null;
    
    private Button r_char_btn1 = null;
    private Button r_char_btn2 = null;
    private Button r_char_btn2_1 = null;
    private Button r_char_btn3 = null;
    
    /**
     * Selection end recorded when the field is tapped.
     */
    int cursor_position = 0;
    /**
     * Upper bound on getInputCount(), checked before each append; set from the max_length extra.
     */
    int max_char_length = 0;
    /**
     * Repeat-delete thread of the current backspace press, or null when no press is active.
     */
    private ButtonDownThread btnThread;

    private String packName = null;

	KeyDataManager keyDataManager = null;
	/**
	 * Read from the SECURITY_MODE extra and echoed back in the result. Any value other than 1 or 2
	 * takes the plain-text branch in onClick.
	 */
	private int securityMode = 0;
    
    @Override
	public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );

        packName = getPackageName();

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // A fresh LayoutParams carrying only the dim flag, so the window behind this one is
        // darkened with a dim amount of 0.45 on the 0 to 1 scale.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    	layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    	layoutParams.dimAmount = 0.45f;
    	getWindow().setAttributes(layoutParams);

        // Resources are resolved by fully qualified name in the running package, so this layout
        // and every id used below must exist there. getIdentifier returns 0 for a missing name.
        setContentView(getResources().getIdentifier( packName + ":layout/secure_keypad", null, null));
        
    	// These helpers look up views, so they must follow setContentView.
    	setActivityBackground();

    	setTopTitle();        
        
    	setSubTitle();
        
    	setButtonFinish();

        // Non-positive limits fall back to the default: max_length 0 or -5 both yield 32.
        max_char_length = getIntent().getIntExtra("max_length", 32);
        if (max_char_length <= 0) {
        	max_char_length = 32;
        }
    	
        // Masking is the default; view_char true shows the characters as typed.
        isViewChar = getIntent().getBooleanExtra("view_char", false);

		  int inputPasswdID = getResources().getIdentifier( packName + ":id/secure_inputPasswd", null, null);
		
		cert_passwd = (EditText)findViewById(getResources().getIdentifier( packName + ":id/secure_inputPasswd", null, null));
		
        // TYPE_NULL keeps the system soft keyboard from editing the field, so text arrives only
        // through the keypad buttons.
        cert_passwd.setInputType(InputType.TYPE_NULL);
		
		if(!isViewChar) {
            final PasswordTransformationMethod method = new PasswordTransformationMethod();
        	cert_passwd.setTransformationMethod(method);
		}
        else {
        	final HideReturnsTransformationMethod method = new HideReturnsTransformationMethod();
        	cert_passwd.setTransformationMethod(method);
        }
		
		// Tapping the field records where the selection ends; the id check compares against the id
		// resolved just above.
		cert_passwd.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(v.getId() == inputPasswdID){
					cursor_position = cert_passwd.getSelectionEnd();
				}
			}
		});
		
		getIntent().getBooleanExtra("key_hint", false);
		
		txv_char_count = (TextView)findViewById(getResources().getIdentifier(packName + ":id/secure_txv_char_count", null, null));
		// The field is still empty here, so the counter starts at 0.
		int strLen = cert_passwd.getText().length();
		txv_char_count.setText(String.valueOf(strLen) + "자");

    	// Must run before the backspace lookup below, because initButtons places the dummies and
    	// registers the click listeners that the touch listener works alongside.
    	initButtons();
    	
    	// Backspace gets a touch listener in addition to its click listener from initButtons. A
    	// press starts a repeat thread, and release or cancel stops it.
    	bskey = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_char3_bskey", null, null));
        bskey.setOnTouchListener ( new OnTouchListener(){
	       	public boolean onTouch(View v, MotionEvent event) 
	       	{
	       		if (event.getAction() == MotionEvent.ACTION_DOWN) 
	            { 
	       			// A thread left over from an earlier press is told to stop before the new one
	       			// is created.
	       			if (btnThread != null)
	       				btnThread.setState(ButtonDownThread.STATE_DONE);
	       			btnThread = new ButtonDownThread(handler);
	       			btnThread.setState(ButtonDownThread.STATE_RUNNING);
	       			btnThread.start();	       			
	            }
	            else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && btnThread != null) 
	            { 
	            	// Dropping the reference also keeps a later UP or CANCEL from acting on a
	            	// finished thread.
	            	btnThread.setState(ButtonDownThread.STATE_DONE);
	       			btnThread = null;
	            }
	
	       		// Returning false lets the button still handle the click, so a short tap deletes
	       		// one character through onClick before the thread's delay runs out.
	       		return false;
	       	}
       	});

        // The manager is obtained for the application context and holds the typed data that every
        // handler below reads and changes.
        keyDataManager = KeyDataManager.getInstance(getApplicationContext());
        try {
			// initialize runs before the optional key is installed. A KeyDataException is only
			// printed, and onCreate carries on.
			keyDataManager.initialize();

			// The symmetricKey extra is optional; without it no key is passed to the manager.
			byte[] symmetricKey = getIntent().getByteArrayExtra("symmetricKey");
			if(symmetricKey != null) {
				keyDataManager.setSymmetricKey(symmetricKey);
			}
        } catch(KeyDataException e) {
        	e.printStackTrace();
        }

        securityMode = getIntent().getIntExtra("SECURITY_MODE", 0);
	}
    
    @Override
    public void onBackPressed() {
    	// No result is set here, so the caller does not receive RESULT_OK.
    	super.onBackPressed();
    	finish();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// System.gc only requests a collection; the VM may ignore it.
    	System.gc();
    }
	 
    @Override
	public void onClick ( View v )
	{
		// Ids are resolved by name on every click and compared with the clicked view's id. Any
		// button that matches none of them is treated as a character key.
		int btn_ok_id = getResources().getIdentifier( packName + ":id/secure_btn_OK", null, null);
		int btn_ok_id2 = getResources().getIdentifier( packName + ":id/secure_btn_OK2", null, null);		
		int btn_cancel_id = getResources().getIdentifier( packName + ":id/secure_btn_cancel", null, null);
		int btn_ukey_id = getResources().getIdentifier( packName + ":id/secure_btn_char3_upperkey", null, null);
		int btn_bs_id = getResources().getIdentifier( packName + ":id/secure_btn_char3_bskey", null, null);
		int btn_clear_id = getResources().getIdentifier( packName + ":id/secure_btn_clear", null, null);
		int btn_rearrange_id = getResources().getIdentifier( packName + ":id/secure_btn_rearrange", null, null);
		int btn_shift_id = getResources().getIdentifier( packName + ":id/secure_btn_shift", null, null);
		int btn_space_id = getResources().getIdentifier( packName + ":id/secure_btn_space", null, null);

		// Every view registered with this listener is a Button, so the cast holds.
		Button every_btn = (Button) v;
		
		
		// Both OK buttons fetch the stored input in the format chosen by securityMode and return
		// it under PASSWORD_RESULT together with the mode.
		if( every_btn.getId() == btn_ok_id || every_btn.getId() == btn_ok_id2 )
		{  
			try{
				byte[] encryptedData = null;

				// 0: plain text, 1: encrypted, 2: end-to-end encrypted
				switch(securityMode) {
				default:
				case 0:
					encryptedData = keyDataManager.getPlainText();
					break;
				case 1:
					encryptedData = keyDataManager.getEncryptedData();
					break;
				case 2:
					encryptedData = keyDataManager.getEncryptedE2eData();
					break;
				}
				
				Intent intent = new Intent();
				intent.putExtra("PASSWORD_RESULT", encryptedData);
				intent.putExtra("SECURITY_MODE", securityMode);
				setResult(Activity.RESULT_OK, intent);
			}
			catch(KeyDataException e){
				// If the manager cannot produce the data, setResult is never reached, so the
				// activity closes without RESULT_OK.
				super.onBackPressed();
			}
    		// Reached on success and on failure alike.
    		finish();
		}
		else if ( every_btn.getId() == btn_cancel_id )
		{
    		// Cancel closes without setting a result.
    		super.onBackPressed();
    		finish();
		}
      
		else if( every_btn.getId() == btn_ukey_id)
		{
			// The upper key toggles only between the two letter modes. In ETC_MODE neither branch
			// runs and the press does nothing.
			if(ENG_MODE == key_mode )
			{
				// key_mode is updated first because toUpperLower_char reads it to decide whether
				// rows two and three are redrawn.
				key_mode = ENG_MODE2;
				toUpperLower_char(ENG_MODE2);
				every_btn.setBackgroundResource(getResources().getIdentifier( packName + ":drawable/secure_key_b_twin_on", "drawable", null));
			}
			else if(ENG_MODE2 == key_mode)
			{				
				key_mode = ENG_MODE;
				toUpperLower_char(ENG_MODE);
				every_btn.setBackgroundResource(getResources().getIdentifier( packName + ":drawable/secure_key_b_twin_off", "drawable", null));
			}
		}
		else if( every_btn.getId() == btn_bs_id)
		{
			deleteChar(cert_passwd);
		}
		else if( every_btn.getId() == btn_clear_id)
		{
			// Empties the manager, then redraws the field from its now empty text.
			keyDataManager.removeAllKeyData();
			txv_char_count.setText("0자");
        	cert_passwd.setText(keyDataManager.getInputText());
		}
		else if( every_btn.getId() == btn_rearrange_id)
		{
			// New dummy positions are drawn, then every row is relabelled around them in the
			// current mode. A former dummy slot becomes enabled again once changeButtonText writes
			// a label into it.
			delRandomButton();
			putRandomButton();
			changeButtonText(key_mode);
		}
		else if( every_btn.getId() == btn_shift_id)
		{
			// Shift goes from either letter mode to symbols, and from symbols back to the ENG_MODE
			// layout, so ENG_MODE2 is not restored after a round trip. The upper key image is
			// reset to off to match.
			if(ENG_MODE == key_mode || ENG_MODE2 == key_mode)
			{
				key_mode = ETC_MODE;
			}
			else if(ETC_MODE == key_mode)
			{
				key_mode = ENG_MODE;
				// keyMap is emptied so that changeButtonText(ENG_MODE) refills it from scratch.
				keyMap.clear();
			}
			
			changeButtonText(key_mode);
			
			int chk_id = getResources().getIdentifier( packName + ":drawable/secure_key_b_twin_off", "drawable", null);
			Button upper_key = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_char3_upperkey", null, null));
			upper_key.setBackgroundResource(chk_id);
		}
		else if( every_btn.getId() == btn_space_id)
		{
			// The limit is checked before appending. With max_length 4, a press is ignored once
			// the count reaches 4.
			if(keyDataManager.getInputCount() < max_char_length)
			{
				try {
					// A space is stored as the bytes of a single space character.
					keyDataManager.appendKeyData(" ".getBytes());
					txv_char_count.setText(keyDataManager.getInputCount() + "자");
					cert_passwd.setText(keyDataManager.getInputText());
				} catch(KeyDataException e) {
					// An append failure closes the keypad without a result.
					super.onBackPressed();
					finish();
				}
			}
		}
		else
		{
			// Any other button is a character key. Its text, which is invisible because its color
			// is transparent, is the value stored, encoded with the platform default charset.
			if(keyDataManager.getInputCount() < max_char_length)
			{
				try {
					keyDataManager.appendKeyData(every_btn.getText().toString().getBytes());
					txv_char_count.setText(keyDataManager.getInputCount() + "자");
					cert_passwd.setText(keyDataManager.getInputText());
				} catch(KeyDataException e) {
					super.onBackPressed();
					finish();
				}
			}
		}
	}
    
    /**
     * Places the dummies first so changeButtonText can lay the labels around them, then registers
     * the fixed function keys. Backspace's repeat listener is added later in onCreate.
     */
    private void initButtons()
    {
    	putRandomButton();
    	changeButtonText(ENG_MODE);    
    	
    	Button btn_clear = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_clear", null, null));
    	btn_clear.setOnClickListener(this);

    	Button btn_ok = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_OK", null, null));
    	btn_ok.setOnClickListener(this);
    	
    	Button btn_cancel = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_cancel", null, null));
    	btn_cancel.setOnClickListener(this);
    	
    	Button btn_upperkey = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_char3_upperkey", null, null));
    	btn_upperkey.setOnClickListener(this);
    	
    	Button btn_bskey = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_char3_bskey", null, null));
    	btn_bskey.setOnClickListener(this);
    	
    	Button btn_rearrange = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_rearrange", null, null));
    	btn_rearrange.setOnClickListener(this);
    	
    	Button btn_shift = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_shift", null, null));
    	btn_shift.setOnClickListener(this);
    	
    	Button btn_space = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_space", null, null));
    	btn_space.setOnClickListener(this);

    	Button btn_ok2 = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_OK2", null, null));
    	btn_ok2.setOnClickListener(this);
    }
      
    /**
     * Fills four rows in step. For each i from 0 to 9 it writes the i-th label of the number row
     * and of the three letter rows, and each row keeps its own slot index that moves past that
     * row's dummy. Labels come from string resources named by row, mode and i, with drawables
     * named the same way. A missing string leaves the slot untouched, and an empty one hides and
     * disables it.
     */
    private void changeButtonText(int mode)
    {
    	int keyindex = 0;
    	int char1index = 0;
    	int char2index = 0;
    	int char3index = 0;
    	
    	int textId = 0;
    	int btnResID = 0;
    	
    	for(int i=0; i<10; i++)
    	{
    		int target_btn = getResources().getIdentifier( packName + ":id/secure_btn_key"+keyindex, null, null);
    		int target_char1_btn = getResources().getIdentifier( packName + ":id/secure_btn_char1_key"+char1index, null, null);
    		int target_char2_btn = getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2index, null, null);
    		int target_char3_btn = getResources().getIdentifier( packName + ":id/secure_btn_char3_key"+char3index, null, null);
    		
    		boolean isSymbol = false;
    		
    		// Both letter modes use the shift0 number row, so the digits do not change with case.
    		if(mode == ENG_MODE || mode == ENG_MODE2)
    		{
    			int shift_id = 0;
    			shift_id = getResources().getIdentifier( packName + ":string/secure_btn_num_shift0_"+i , "string", null);
    			btnResID = getResources().getIdentifier( packName + ":drawable/secure_key_num_shift0_"+i, "drawable", null);
	    		
    			textId = shift_id;
    		}
    		else if(mode == ETC_MODE)
    		{
    			int shift_id = 0;
    			shift_id = getResources().getIdentifier( packName + ":string/secure_btn_num_shift"+mode+"_"+i , "string", null);
    			btnResID = getResources().getIdentifier( packName + ":drawable/secure_key_numsp_shift"+mode+"_"+i, "drawable", null);
    			isSymbol = true;
    			
    			textId = shift_id;
    		}
    		
			Button tempBtn = (Button)findViewById(target_btn);
			
			// skip over the randomly placed dummy key
			if( tempBtn == r_btn)
			{
    			// Example: a dummy at slot 0 sends i=0 to key10 and i=1..9 to key1..key9. A dummy
    			// at slot 4 sends i=0..3 to key0..key3 and i=4..9 to key5..key10.
    			if(keyindex == 0)
    				target_btn = getResources().getIdentifier( packName + ":id/secure_btn_key"+10, null, null);
    			else
    			{
    				keyindex++;
    				target_btn = getResources().getIdentifier( packName + ":id/secure_btn_key"+keyindex, null, null);
    			}
    			tempBtn = (Button)findViewById(target_btn);
			}
			
	    	// getIdentifier yields 0 for a missing string, and then nothing is written to the
	    	// slot.
	    	if(textId > 0)
	    	{
				tempBtn.setText((int)textId);
				// In ETC_MODE the accessibility text comes from a companion string with 2 added
				// before the underscore, e.g. secure_btn_num_shift22_3 for mode 2 and i=3.
				if(!isSymbol)
					tempBtn.setContentDescription(getString(textId));
				else
					tempBtn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_num_shift"+mode+"2_"+i , "string", null)));
				// The text is transparent: the background drawable shows the key, while the text
				// stays the value appended in onClick.
				tempBtn.setTextColor(Color.TRANSPARENT);
				tempBtn.setBackgroundResource(btnResID);

				// An empty label marks a position this layout does not use, so the slot is hidden
				// and disabled.
				if(tempBtn.getText().equals(""))
				{
					tempBtn.setVisibility(View.INVISIBLE);
					tempBtn.setEnabled(false);
				}
				else
				{
					tempBtn.setVisibility(View.VISIBLE);
					tempBtn.setEnabled(true);
				}
				
				tempBtn.setOnClickListener(this);
				
				// Copied to a final local so the listener below restores exactly this drawable.
				final int b_btnRes = btnResID;
				
                // Press feedback. On down, the background becomes a fresh copy of the key drawable
                // at alpha 80 of 255; on up, the resource is restored. Returning false lets
                // onClick still fire.
                tempBtn.setOnTouchListener( new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        	Drawable mbtn = getResources().getDrawable(b_btnRes);
                        	mbtn.setAlpha(80);
                        	((Button)v).setBackgroundDrawable(mbtn);
                        }
                        
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                        	((Button)v).setBackgroundResource(b_btnRes);
                        }
                        return false;
                    }
                });
                
                // Only ENG_MODE labels are recorded, keyed by the slot id actually used.
                if(mode == ENG_MODE)
                	keyMap.put(target_btn, tempBtn.getText());
	    	}

    		// Advances after any skip, so the following keys sit one slot to the right of the
    		// dummy.
    		keyindex++;
    		tempBtn = (Button)findViewById(target_char1_btn);
			// The letter rows skip their dummy by moving to the next slot. Unlike the number row,
			// none of them wraps to another slot.
			if( tempBtn == r_char_btn1)
			{
				char1index++;
    			target_char1_btn = getResources().getIdentifier( packName + ":id/secure_btn_char1_key"+char1index, null, null);
    			tempBtn = (Button)findViewById(target_char1_btn);
			}

			int shift_id = 0;
			
			shift_id = getResources().getIdentifier( packName + ":string/secure_btn_char1_shift"+mode+"_" + i, "string", null);
					
	    	if(shift_id > 0)
	    	{
				tempBtn.setText((int)shift_id);
				// In the letter modes the description puts a fixed word, different for each mode,
				// before the label. ETC_MODE reads a companion string instead.
				if(mode == ENG_MODE) {
					tempBtn.setContentDescription("소문자"+ getString(shift_id));
				}
				else if(mode == ETC_MODE) {
					tempBtn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char1_shift"+mode+"2_"+i , "string", null)));
				}
				else if(mode == ENG_MODE2) {
					tempBtn.setContentDescription("대문자"+ getString(shift_id));
				}
				tempBtn.setTextColor(Color.TRANSPARENT);
					
				// shift_id is reused for the drawable of the same row, mode and i.
				shift_id = getResources().getIdentifier( packName + ":drawable/secure_key_char1_shift"+mode+"_"+i, "drawable", null);
				final int b_btnRes = shift_id;
				tempBtn.setBackgroundResource(shift_id);
				
				if(tempBtn.getText().equals(""))
				{
					tempBtn.setVisibility(View.INVISIBLE);
					tempBtn.setEnabled(false);
				}
				else
				{
					tempBtn.setVisibility(View.VISIBLE);
					tempBtn.setEnabled(true);
				}
				
				tempBtn.setOnClickListener(this);

                tempBtn.setOnTouchListener( new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        	Drawable mbtn = getResources().getDrawable(b_btnRes);
                        	mbtn.setAlpha(80);
                        	((Button)v).setBackgroundDrawable(mbtn);
                        }
                        
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                        	((Button)v).setBackgroundResource(b_btnRes);
                        }
                        return false;
                    }
                });
                
                if(mode == ENG_MODE)
                	keyMap.put(target_char1_btn, tempBtn.getText());
	    	}
    		char1index++;
    		
			tempBtn = (Button)findViewById(target_char2_btn);
			// This row has two dummies, which may be next to each other, so the skip is applied up
			// to twice. For example, dummies at 3 and 4 make i=3 land on slot 5.
			if( tempBtn == r_char_btn2 || tempBtn == r_char_btn2_1)
			{
				char2index++;
    			target_char2_btn = getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2index, null, null);
    			tempBtn = (Button)findViewById(target_char2_btn);
    			if( tempBtn == r_char_btn2 || tempBtn == r_char_btn2_1)
    			{
    				char2index++;
        			target_char2_btn = getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2index, null, null);
        			tempBtn = (Button)findViewById(target_char2_btn); 
    			}
			}

			shift_id = 0;
			
			shift_id = getResources().getIdentifier( packName + ":string/secure_btn_char2_shift"+mode + "_" + i, "string", null);
					
	    	if(shift_id > 0)
	    	{
				tempBtn.setText((int)shift_id);
				
				if(mode == ENG_MODE) {
					tempBtn.setContentDescription("소문자"+ getString(shift_id));
				}
				else if(mode == ETC_MODE) {
					tempBtn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char2_shift"+mode+"2_"+i , "string", null)));
				}
				else if(mode == ENG_MODE2) {
					tempBtn.setContentDescription("대문자"+ getString(shift_id));
				}
				tempBtn.setTextColor(Color.TRANSPARENT);
					
				shift_id = getResources().getIdentifier( packName + ":drawable/secure_key_char2_shift"+mode+"_"+i, "drawable", null);
				final int b_btnRes = shift_id;
				tempBtn.setBackgroundResource(shift_id);
				
				if(tempBtn.getText().equals(""))
				{
					tempBtn.setVisibility(View.INVISIBLE);
					tempBtn.setEnabled(false);
				}
				else
				{
					tempBtn.setVisibility(View.VISIBLE);
					tempBtn.setEnabled(true);
				}
				
				tempBtn.setOnClickListener(this);

                tempBtn.setOnTouchListener( new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        	Drawable mbtn = getResources().getDrawable(b_btnRes);
                        	mbtn.setAlpha(80);
                        	((Button)v).setBackgroundDrawable(mbtn);
                        }
                        
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                        	((Button)v).setBackgroundResource(b_btnRes);
                        }
                        return false;
                    }
                });
                
                if(mode == ENG_MODE)
                	keyMap.put(target_char2_btn, tempBtn.getText());
	    	}
    		char2index++;
    		
    		tempBtn = (Button)findViewById(target_char3_btn);
			// The third letter row has one dummy, drawn from slots 0 to 7.
			if( tempBtn == r_char_btn3)
			{
				char3index++;
    			target_char3_btn = getResources().getIdentifier( packName + ":id/secure_btn_char3_key"+char3index, null, null);
    			tempBtn = (Button)findViewById(target_char3_btn);
			}

			shift_id = 0;

			shift_id = getResources().getIdentifier( packName + ":string/secure_btn_char3_shift"+mode + "_" + i, "string", null);
					
	    	if(shift_id > 0)
	    	{
				tempBtn.setText((int)shift_id);
				if(mode == ENG_MODE) {
					tempBtn.setContentDescription("소문자"+ getString(shift_id));
				}
				else if(mode == ETC_MODE) {
					tempBtn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char3_shift"+mode+"2_"+i , "string", null)));
				}
				else if(mode == ENG_MODE2) {
					tempBtn.setContentDescription("대문자"+ getString(shift_id));
				}
				tempBtn.setTextColor(Color.TRANSPARENT);
					
				shift_id = getResources().getIdentifier( packName + ":drawable/secure_key_char3_shift"+mode+"_"+i, "drawable", null);
				final int b_btnRes = shift_id; 
				tempBtn.setBackgroundResource(shift_id);
				
				if(tempBtn.getText().equals(""))
				{
					tempBtn.setVisibility(View.INVISIBLE);
					tempBtn.setEnabled(false);
				}
				else
				{
					tempBtn.setVisibility(View.VISIBLE);
					tempBtn.setEnabled(true);
				}
				
				tempBtn.setOnClickListener(this);

                tempBtn.setOnTouchListener( new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        	Drawable mbtn = getResources().getDrawable(b_btnRes);
                        	mbtn.setAlpha(80);
                        	((Button)v).setBackgroundDrawable(mbtn);
                        }
                        
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                        	((Button)v).setBackgroundResource(b_btnRes);
                        }
                        return false;
                    }
                });
                
                if(mode == ENG_MODE)
                	keyMap.put(target_char3_btn, tempBtn.getText());
                
    		}
    		char3index++;
    	}
    }
    
    /**
     * Relabels only the letter rows for a case change, using the same slot-skipping walk as
     * changeButtonText; the number row is left as it is. It sets text, description, background and
     * listeners but not visibility, enabled state or text color, so it relies on changeButtonText
     * having already set those.
     */
    private void toUpperLower_char(int mode)
    {
    	int char1index = 0;
    	int char2index = 0;
    	int char3index = 0;
    	
    	for(int i=0; i<10; i++)
    	{
    		int target_char1_btn = getResources().getIdentifier( packName + ":id/secure_btn_char1_key" + char1index, null, null);
    		int target_char2_btn = 0;
    		int target_char3_btn = 0;
    		
    		Button tempBtn_1 = (Button)findViewById(target_char1_btn);
    		
			if( tempBtn_1 == r_char_btn1)
			{
				char1index++;
    			target_char1_btn = getResources().getIdentifier( packName + ":id/secure_btn_char1_key"+char1index, null, null);
    			tempBtn_1 = (Button)findViewById(target_char1_btn);
			}
    		
			int shift_id = 0;
			
			shift_id = getResources().getIdentifier( packName + ":string/secure_btn_char1_shift"+mode +"_"+ i, "string", null);
					
	    	if(shift_id > 0)
	    	{
	    		tempBtn_1.setText((int)shift_id);

				if(mode == ENG_MODE2)
				{
					tempBtn_1.setContentDescription("대문자"+ getString(shift_id));
				}
				else if(mode == ENG_MODE)
				{
					tempBtn_1.setContentDescription("소문자"+ getString(shift_id));
				}
				else if(mode == ETC_MODE) {
					tempBtn_1.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char1_shift"+mode+"2_"+i , "string", null)));
				}
				

				shift_id = getResources().getIdentifier( packName + ":drawable/secure_key_char1_shift"+mode+"_"+i, "drawable", null);
				final int b_btnRes = shift_id;
				tempBtn_1.setBackgroundResource(shift_id);
				
				tempBtn_1.setOnClickListener(this);

                tempBtn_1.setOnTouchListener( new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        	Drawable mbtn = getResources().getDrawable(b_btnRes);
                        	mbtn.setAlpha(80);
                        	((Button)v).setBackgroundDrawable(mbtn);
                        }
                        
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                        	((Button)v).setBackgroundResource(b_btnRes);
                        }
                        return false;
                    }
                });
	    	}
    		char1index++;

    		// Rows two and three are redrawn only in the letter modes; the caller sets key_mode
    		// before this runs.
    		if( key_mode == ENG_MODE || key_mode == ENG_MODE2)
    		{
	    		target_char2_btn = getResources().getIdentifier( packName + ":id/secure_btn_char2_key" + char2index, null, null);
	    		target_char3_btn = getResources().getIdentifier( packName + ":id/secure_btn_char3_key" + char3index, null, null);
	
	    		Button tempBtn_2 = (Button)findViewById(target_char2_btn);
	    		
				// As in changeButtonText, the two dummies of this row may sit next to each other.
				if( tempBtn_2 == r_char_btn2 || tempBtn_2 == r_char_btn2_1)
				{
					char2index++;
	    			target_char2_btn = getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2index, null, null);
	    			tempBtn_2 = (Button)findViewById(target_char2_btn);
	    			if( tempBtn_2 == r_char_btn2 || tempBtn_2 == r_char_btn2_1)
	    			{
	    				char2index++;
	        			target_char2_btn = getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2index, null, null);
	        			tempBtn_2 = (Button)findViewById(target_char2_btn);
	    			}
				}

				shift_id = 0;
				
				shift_id = getResources().getIdentifier( packName + ":string/secure_btn_char2_shift"+mode +"_"+ i, "string", null);
						
				if(shift_id > 0)
				{
					tempBtn_2.setText((int)shift_id);
					tempBtn_2.setText((int)shift_id);
					if(mode == ENG_MODE2)
					{
						tempBtn_2.setContentDescription("대문자"+ getString(shift_id));
					}
					else if(mode == ENG_MODE)
					{
						tempBtn_2.setContentDescription("소문자"+ getString(shift_id));
					}
					else if(mode == ETC_MODE) {
						tempBtn_2.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char2_shift"+mode+"2_"+i , "string", null)));
					}

					shift_id = getResources().getIdentifier( packName + ":drawable/secure_key_char2_shift"+mode+"_"+i, "drawable", null);
					final int b_btnRes = shift_id;
					tempBtn_2.setBackgroundResource(shift_id);
					
					tempBtn_2.setOnClickListener(this);
	
	                tempBtn_2.setOnTouchListener( new View.OnTouchListener() {
	                    public boolean onTouch(View v, MotionEvent event) {
	                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                        	Drawable mbtn = getResources().getDrawable(b_btnRes);
	                        	mbtn.setAlpha(80);
	                        	((Button)v).setBackgroundDrawable(mbtn);
	                        }
	                        
	                        if (event.getAction() == MotionEvent.ACTION_UP) {
	                        	((Button)v).setBackgroundResource(b_btnRes);
	                        }
	                        return false;
	                    }
	                });
				}
				
				char2index++;
				
	    		Button tempBtn_3 = (Button)findViewById(target_char3_btn);
				if( tempBtn_3 == r_char_btn3)
				{
					char3index++;
	    			target_char3_btn = getResources().getIdentifier( packName + ":id/secure_btn_char3_key"+char3index, null, null);
	    			tempBtn_3 = (Button)findViewById(target_char3_btn);
				}
				
				shift_id = 0;

				shift_id = getResources().getIdentifier( packName + ":string/secure_btn_char3_shift"+mode +"_"+ i, "string", null);
						
				if(shift_id > 0)
				{
					tempBtn_3.setText((int)shift_id);
					if(mode == ENG_MODE2)
					{
						tempBtn_3.setContentDescription("대문자"+ getString(shift_id));
					}
					else if(mode == ENG_MODE)
					{
						tempBtn_3.setContentDescription("소문자"+ getString(shift_id));
					}
					else if(mode == ETC_MODE) {
						tempBtn_3.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char3_shift"+mode+"2_"+i , "string", null)));
					}
						
					shift_id = getResources().getIdentifier( packName + ":drawable/secure_key_char3_shift"+mode+"_"+i, "drawable", null);
					final int b_btnRes = shift_id;
					tempBtn_3.setBackgroundResource(shift_id);
					
					tempBtn_3.setOnClickListener(this);

	                tempBtn_3.setOnTouchListener( new View.OnTouchListener() {
	                    public boolean onTouch(View v, MotionEvent event) {
	                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                        	Drawable mbtn = getResources().getDrawable(b_btnRes);
	                        	mbtn.setAlpha(80);
	                        	((Button)v).setBackgroundDrawable(mbtn);
	                        }
	                        
	                        if (event.getAction() == MotionEvent.ACTION_UP) {
	                        	((Button)v).setBackgroundResource(b_btnRes);
	                        }
	                        return false;
	                    }
	                });
	    		}
	    		
	    		// Advances inside the letter-mode branch, in step with char2index.
	    		char3index++;
    		}
    	}
    }
    
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. ButtonDownThread only posts empty messages, and each one deletes a character here,
     * where touching views is allowed.
     */
    Handler handler = new Handler()
    {
		public void handleMessage(Message msg) 
		{
			deleteChar(cert_passwd);
		}
	};
	
    /**
     * Repeat driver for a held backspace. After a 300 ms delay it posts a message every 50 ms
     * while mState stays STATE_RUNNING. Holding for one second therefore gives about (1000 - 300)
     * / 50 = 14 deletions, on top of any click the release produces.
     */
    public class ButtonDownThread extends Thread 
    {
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;

        /**
         * Written by the UI thread through setState and read by the loop in run.
         */
        int mState;
        Handler handler;

        ButtonDownThread(Handler handler) 
        {
            this.handler = handler;
        }

        public void run() 
        {
            try {
				// The initial delay lets a short tap delete only through onClick.
				Thread.sleep(300);  
			} catch (InterruptedException e) {
				stop();
			}
			

            // The state is checked before each send, so a stop takes effect within one 50 ms
            // sleep.
            while (mState == STATE_RUNNING) 
            { 
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
                try {
    				Thread.sleep(50);  
    			} catch (InterruptedException e) {
    				stop();
    			}
            }
        }

        public void setState(int state) 
        {
            mState = state;
        }
    }
    
    /**
     * Picks this round's dummy slot in each row with SecureRandom and turns those buttons into
     * dummies. Slots come from 0 to 10 for the first three rows and 0 to 7 for the fourth; the
     * second letter row gets two dummies.
     */
    private void putRandomButton()
    {
    	r_btn = null;
    	r_char_btn1 = null;
    	r_char_btn2 = null;
    	r_char_btn2_1 = null;
    	r_char_btn3 = null;
    	
    	int number = random.nextInt(11);
    	int b_resid = getResources().getIdentifier( packName + ":id/secure_btn_key" + number, null, null);
    	r_btn =  (Button)findViewById(b_resid);
    	insertDummyButton(r_btn);
    	
    	number = random.nextInt(11);
    	b_resid = getResources().getIdentifier( packName + ":id/secure_btn_char1_key" + number, null, null);
    	r_char_btn1 =  (Button)findViewById(b_resid);
    	insertDummyButton(r_char_btn1);
    	
    	number = random.nextInt(11);
    	b_resid = getResources().getIdentifier( packName + ":id/secure_btn_char2_key" + (number), null, null);
    	r_char_btn2 =  (Button)findViewById(b_resid);
    	insertDummyButton(r_char_btn2);
  
    	// second dummy key in the same row must not land on the first one
    	int number2 = random.nextInt(11);
    	// On a collision the second index moves one slot up and wraps past 10: 4 and 4 give 5,
    	// while 10 and 10 give 11 and then 1.
    	if (number==number2)
    	{
    		number2++;
    		if(number2 > 10){
    			number2 = number2 - 10;
    		}
    	}
    	
    	b_resid = getResources().getIdentifier( packName + ":id/secure_btn_char2_key" + (number2), null, null);
    	r_char_btn2_1 =  (Button)findViewById(b_resid);
    	insertDummyButton(r_char_btn2_1);
    	
		// The fourth row draws only from 0 to 7.
		number = random.nextInt(8);
		b_resid = getResources().getIdentifier( packName + ":id/secure_btn_char3_key" + (number), null, null);
		r_char_btn3 =  (Button)findViewById(b_resid);
		insertDummyButton(r_char_btn3);
   	
    }
    
    /**
     * Drops the references to the current dummies so putRandomButton can pick new ones. The
     * buttons keep their dummy look until changeButtonText writes a label into them.
     */
    private void delRandomButton()
    {
    	if(r_btn != null) {
    		r_btn.destroyDrawingCache();
    		r_btn = null;
    	}
    	
    	if(r_char_btn1 != null) {
        	r_char_btn1.destroyDrawingCache();
        	r_char_btn1 = null;
    	}
    	
    	if(r_char_btn2 != null) {
        	r_char_btn2.destroyDrawingCache();
        	r_char_btn2 = null;
    	}
    	
    	if(r_char_btn2_1 != null) {
        	r_char_btn2_1.destroyDrawingCache();
        	r_char_btn2_1 = null;
    	}
    	
    	if(r_char_btn3 != null) {
        	r_char_btn3.destroyDrawingCache();
        	r_char_btn3 = null;
    	}
    }
    
    /**
     * Extras carry resource ids; -1, the default, keeps the layout's own background.
     */
    private void setActivityBackground(){
        int keyboard_bg = getIntent().getIntExtra("keyboard_bg", -1);
    	
    	if (keyboard_bg != -1) {
        	LinearLayout linearLayout_keyboard = (LinearLayout)findViewById(getResources().getIdentifier( packName + ":id/secure_layout_keyboard", null, null));
        	linearLayout_keyboard.setBackgroundResource(keyboard_bg);
        }
    }
    
    /**
     * Image and text are independent, so either may be given without the other.
     */
    private void setTopTitle(){
        int top_title_image = getIntent().getIntExtra("top_title_image", -1);
        if (top_title_image != -1) {
        	LinearLayout linearLayout_toptitle = (LinearLayout)findViewById(getResources().getIdentifier( packName + ":id/secure_layout_toptitle", null, null));
        	linearLayout_toptitle.setBackgroundResource(top_title_image);
        }
        String top_title_text = getIntent().getStringExtra("top_title_text");
        if (top_title_text != null) {
        	TextView txv_toptitle = (TextView)findViewById(getResources().getIdentifier( packName + ":id/secure_txv_toptitle", null, null));
        	txv_toptitle.setText(top_title_text);
        }
    }
 
    /**
     * Only a non-null sub_title_text replaces the layout's subtitle.
     */
    private void setSubTitle(){
        String sub_title_text = getIntent().getStringExtra("sub_title_text");
        if (sub_title_text != null) {
        	TextView txv_subtitle = (TextView)findViewById(getResources().getIdentifier( packName + ":id/secure_txv_subtitle", null, null));
        	txv_subtitle.setText(sub_title_text);
        }
    }
 
    /**
     * Customizes only secure_btn_OK; secure_btn_OK2 keeps its layout appearance.
     */
    private void setButtonFinish(){
        int btn_ok_image = getIntent().getIntExtra("btn_OK_image", -1);
        int btn_ok_id = getResources().getIdentifier( packName + ":id/secure_btn_OK", null, null);
        if (btn_ok_image != -1) {
        	Button btn_OK = (Button)findViewById(btn_ok_id);
        	btn_OK.setBackgroundResource(btn_ok_image);
        }
        
        String btn_ok_text = getIntent().getStringExtra("btn_OK_text");
        if (btn_ok_text != null) {
        	Button btn_OK = (Button)findViewById(btn_ok_id);
        	btn_OK.setText(btn_ok_text);
        }
    }
    
    /**
     * Disables the button so it never reaches onClick, gives it the dummy drawable and makes its
     * placeholder text invisible.
     */
    private void insertDummyButton(Button btn)
    {
    	btn.setEnabled(false);
    	int resid = getResources().getIdentifier( packName + ":drawable/secure_dumy", "drawable", null);
    	btn.setBackgroundResource(resid);
    	btn.setText("dummy");
    	btn.setTextColor(Color.TRANSPARENT);
    }
    
    /**
     * Removes the last entry from KeyDataManager and refreshes the field and count from it, as the
     * backspace click does.
     */
    private void deleteChar(EditText et) 
    {
		// Also runs for every handler message, so a held backspace repeats this step.
		keyDataManager.removeKeyData();
		et.setText(keyDataManager.getInputText());
		txv_char_count.setText(keyDataManager.getInputCount() + "자");
    }
    
    /**
     * Masks screenLayout with the XLARGE size value and reports true only when all of that value's
     * bits are set.
     */
    public boolean isTablet(Context context) 
    {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_XLARGE)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    
    private boolean checkChar(String buffer)
	{
		String temp1 = buffer;

		// Any buffer shorter than 10 characters returns false before any pattern is applied.
		if(temp1.length() < 10)
			return false;

		String temp2 = temp1.replaceAll("[^-?0-9+]","$");

		if(temp2.length() == 0)
			return false;


		String temp3 = temp1.replaceAll("[^-?a-z+]","$");
		if(temp3.length() == 0)
		{
			String temp4 = temp1.replaceAll("[^-?A-Z+]","$");

			if(temp4.length() == 0)
				return false;
		}

		String temp5 = temp1.replaceAll("[^-?0-9+]","$").replaceAll("[^-?a-z+]","$").replaceAll("[^-?A-Z+]","$");

		if(temp5.length() > 0)
			return false;
		else
			return true;
	}
}
