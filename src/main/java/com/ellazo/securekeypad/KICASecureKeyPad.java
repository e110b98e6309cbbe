/*
 * Shows a dimmed, full-window keypad activity whose keys take their labels and images from
 * resources looked up by name in the running app's package. Each press adds the key's text bytes
 * to a shared KeyDataManager, which holds the input, and the masked field and the "자" counter are
 * redrawn from that manager. On each layout pass one or two keys per row are turned into disabled
 * dummies at random positions. changeButtonText and toUpperLower_char skip the current dummy
 * buttons (the r_* fields) by identity, so labels must be reapplied after every putRandomButton.
 * Holding backspace starts a ButtonDownThread that sends messages to the handler, which deletes
 * one key per message on the handler's thread.
 */
package com.ellazo.securekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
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

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Acts as the single click listener for every keypad button, and onClick tells the buttons apart
 * by comparing view ids resolved from resource names.
 */
public class KICASecureKeyPad extends Activity implements View.OnClickListener , KICASecurePadConst
{
    /**
     * Intent extra key read by setSubTitle; callers pass the subtitle text under this name.
     */
    public static final String SUB_TITLE_TEXT ="sub_title_text";

    /**
     * Mode numbers are also spliced into resource names, so mode 3 with key index 4 in the first
     * letter row reads string secure_btn_char1_shift3_4 and the matching drawable.
     */
    private final int ENG_MODE=0;
    private final int ETC_MODE = 2;
    private final int ENG_MODE2 = 3;
    /**
     * Changed only by the upper key (0 and 3 swap) and by the shift key (0 or 3 goes to 2, and 2
     * goes back to 0).
     */
    private int key_mode = 0;
    /**
     * Filled by changeButtonText, in mode 0 only, with button view id mapped to key label, and
     * cleared when the shift key returns to mode 0 so it is rebuilt from scratch.
     */
    private HashMap keyMap = new HashMap(36);
    /**
     * Source of the dummy key positions chosen in putRandomButton.
     */
    private final SecureRandom random = new SecureRandom();
    
    /**
     * Display only; its text is always replaced from keyDataManager.getInputText() after each
     * change rather than being edited in place.
     */
    private EditText cert_passwd;
    private TextView txv_char_count;
    private boolean isViewChar = false;

    /**
     * Dummy buttons of the current layout, set by putRandomButton and nulled by delRandomButton;
     * the second letter row has two, held in r_char_btn2 and r_char_btn2_1.
     */
    private Button r_btn;
    private Button r_char_btn1;
    private Button r_char_btn2;
    private Button r_char_btn2_1;
    private Button r_char_btn3;

    private Button bskey=null;
    
    int cursor_position=0;
    /**
     * Upper bound on keyDataManager.getInputCount(); key and space presses at or past it are
     * ignored.
     */
    int max_char_length = 0;

    /**
     * Prefix for the "package:type/name" strings passed to getIdentifier, so every layout, id,
     * string and drawable resolves inside the host app's package.
     */
    private String packName =null;

    /**
     * Holds the typed key data; the OK, clear, space, key and delete paths all read it back rather
     * than reading the EditText.
     */
    KeyDataManager keyDataManager = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        packName = getPackageName();

        // Window features must be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A fresh LayoutParams carrying FLAG_DIM_BEHIND with dimAmount 0.45 is applied, so
        // whatever lies behind this window is darkened to 45 percent.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = (float) 0.45;

        getWindow().setAttributes(lpWindow);

        // The layout is resolved by name at run time, so a missing secure_keypad layout yields id
        // 0 and setContentView fails.
        setContentView(getResources().getIdentifier( packName + ":layout/secure_keypad", null,null));

        // These four read optional extras and change views, so they must run after setContentView
        // has built the view tree.
        setActivityBackground();
        setTopTitle();
        setSubTitle();
        setButtonFinish();

        //max input char length : default = 32
        max_char_length = getIntent().getIntExtra("max_length", 32);
        // A missing extra gives 32, and a zero or negative one is also forced to 32; for example
        // max_length 0 allows 32 keys.
        if(max_char_length<=0) max_char_length=32;
		    //view input char : defalt false
        isViewChar = getIntent().getBooleanExtra("view_char", false);
        
		    // Final so the anonymous click listener below can compare against it.
		    final int inputPasswdID = getResources().getIdentifier( packName + ":id/secure_inputPasswd", null,null);
		    cert_passwd = (EditText) findViewById(inputPasswdID);
		    // TYPE_NULL keeps the system soft keyboard from editing the field, so input only
		    // arrives through the keypad buttons.
		    cert_passwd.setInputType(InputType.TYPE_NULL);
		    
        // With view_char false each character shows as a mask dot; otherwise
        // HideReturnsTransformationMethod is used, which leaves the characters visible.
        if(isViewChar == false){
			      PasswordTransformationMethod passwordTransformationMethod = new PasswordTransformationMethod();
			      cert_passwd.setTransformationMethod(passwordTransformationMethod);
        }else{
			      HideReturnsTransformationMethod hiddenPasswordTransformationMethod = new HideReturnsTransformationMethod();
			      cert_passwd.setTransformationMethod(hiddenPasswordTransformationMethod);
        }
		
            cert_passwd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	            if(v.getId() == inputPasswdID)
	            cursor_position = cert_passwd.getSelectionEnd();
            	}
        	});

        getIntent().getBooleanExtra("key_hint",false);

        // The counter starts from whatever text the layout placed in the field, normally 0,
        // followed by the unit "자".
        txv_char_count = (TextView)findViewById(getResources().getIdentifier( packName + ":id/secure_txv_char_count", null,null));
        int ii = cert_passwd.getText().length();
        txv_char_count.setText(String.valueOf(ii)+"자");

        // Must come before the bskey lookup below, since it places the dummies and labels that the
        // relabel passes depend on.
        initButtons();

        bskey = (Button) findViewById( getResources().getIdentifier( packName + ":id/secure_btn_char3_bskey", null,null));
        bskey.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                // A new press first stops any thread still running from an earlier press, so at
                // most one repeat thread keeps deleting.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (btnThread != null)
                        btnThread.setState(btnThread.STATE_DONE);
                    btnThread = new ButtonDownThread(handler);
                    btnThread.setState(btnThread.STATE_RUNNING);
                    btnThread.start();
                }
                else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && btnThread != null)
                {
                    // ACTION_UP or ACTION_CANCEL clears the running flag so the thread's loop ends; the field is
                    // set to null so a new press creates a new thread.
                    btnThread.setState(btnThread.STATE_DONE);
                    btnThread = null;
                }

                // Returning false lets the click listener run too, so a short tap deletes one key
                // through onClick, and a hold adds repeated deletes from the thread.
                return false;
            }
        });

        // The manager is fetched with the application context and initialized before a
        // caller-supplied key is set; a KeyDataException here is only printed and the keypad stays
        // open.
        keyDataManager = KeyDataManager.getInstance( getApplicationContext() );
        try {
            keyDataManager.initialize();
	          byte[] symmetricKey = getIntent().getByteArrayExtra("symmetricKey");
	          if (symmetricKey != null)
	          {
	              keyDataManager.setSymmetricKey(symmetricKey);
		        }
		    } catch (KeyDataException e){
		        e.printStackTrace();
		    }

            // Chooses which form of the input the OK button returns; 0, 1 and 2 are handled, and
            // any other value falls back to plain text.
            securityMode = getIntent().getIntExtra("SECURITY_MODE", 0);
    }


    @Override
    public void onBackPressed(){
		    // The default handling already finishes the activity without setting a result, and the
		    // extra finish call follows it.
		    super.onBackPressed();	
		    finish();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        System.gc();
    }

    /**
     * Repeat thread for the currently held backspace, or null when none is held.
     */
    private ButtonDownThread btnThread;
    /**
     * Created during construction, so it is bound to the looper of the thread building the
     * activity and handleMessage runs there, which makes it safe to touch views in deleteChar.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
       {
            deleteChar(cert_passwd);
        }
    };

    /**
     * Set once from the SECURITY_MODE extra at the end of onCreate and echoed back in the result
     * intent.
     */
    private int securityMode = 0;

    @Override
    public void onClick(View v)
    {
        // Fallback toast text for an empty input, used when the empty_input_char string resource
        // cannot be read.
        String eString = "입력된 문자가 없습니다.";
        // All ids are resolved by name on every click; two OK buttons (top and bottom) share one
        // path.
        int OKButtonID = getResources().getIdentifier( packName + ":id/secure_btn_OK", null,null);
        int OKButtonID2 = getResources().getIdentifier( packName + ":id/secure_btn_OK2", null,null);
        int CancelButtonID = getResources().getIdentifier( packName + ":id/secure_btn_cancel", null,null);
        
        int UpkeyButtonID = getResources().getIdentifier( packName + ":id/secure_btn_char3_upperkey", null,null);
        int BskeyButtonID = getResources().getIdentifier( packName + ":id/secure_btn_char3_bskey", null,null);
        
        int clearButtonID = getResources().getIdentifier( packName + ":id/secure_btn_clear", null,null);
        int reArrangeButtonID = getResources().getIdentifier( packName + ":id/secure_btn_rearrange", null,null);
        int shiftButtonID = getResources().getIdentifier( packName + ":id/secure_btn_shift", null,null);
        int spaceButtonID = getResources().getIdentifier( packName + ":id/secure_btn_space", null,null);
        
        Button pressedButton = (Button)v;
        
        if(pressedButton.getId() == OKButtonID || pressedButton.getId() == OKButtonID2)
        {
            try {  
                byte[] resultData = null;
                // Any non-empty array from the selected getter is returned as is; only null or
                // zero length blocks the result.
                switch (securityMode)
                {
                    case 0:
                        resultData = keyDataManager.getPlainText();
                        break;
                    case 1:
                        resultData = keyDataManager.getEncryptedData();
                        break;
                    case 2:
                        resultData = keyDataManager.getEncryptedE2eData();
                        break;
                    default:
                        resultData = keyDataManager.getPlainText();
                        break;
                }
                
                if(resultData == null || resultData.length == 0){          
                    try {
						// A failure while reading the resource is swallowed, so the fallback text
						// is shown instead.
						String message = ConvertUtil.getStringResourceByName(getBaseContext(), "empty_input_char");
			            if(message != null)
			                eString = message;
					} catch (Exception e) {
					}                    
                    Toast.makeText(this, eString, Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent();
                    // The caller gets the bytes under PASSWORD_RESULT plus the mode used, so it
                    // can tell plain from encrypted output.
                    intent.putExtra("PASSWORD_RESULT",resultData);
                    intent.putExtra("SECURITY_MODE",securityMode);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch (KeyDataException e) {
                // If the manager throws, the activity leaves through default back handling, which
                // sets no result data.
                super.onBackPressed();
            }
        }
        else if(pressedButton.getId() == CancelButtonID)
        {
            super.onBackPressed();
            finish();
        }
        else if(pressedButton.getId() == UpkeyButtonID){
            if(key_mode == ENG_MODE){
                key_mode = ENG_MODE2;
                toUpperLower_char(ENG_MODE2);
                pressedButton.setBackgroundResource(getResources().getIdentifier(packName + ":drawable/secure_key_b_twin_on", "drawable",null));
            }else if(key_mode == ENG_MODE2){   
			       key_mode = ENG_MODE; 
			       toUpperLower_char(ENG_MODE);
             pressedButton.setBackgroundResource(getResources().getIdentifier(packName + ":drawable/secure_key_b_twin_off", "drawable",null));
			      }
        }  
        else if(pressedButton.getId() == BskeyButtonID){
            deleteChar(cert_passwd);
        }
        else if(pressedButton.getId() == clearButtonID){
            // Clears the manager first and then redraws from it, so the field shows whatever
            // getInputText returns for no keys.
            keyDataManager.removeAllKeyData();
            txv_char_count.setText("0자");
            cert_passwd.setText(keyDataManager.getInputText());
        }
        else if(pressedButton.getId() == reArrangeButtonID){
             // Order matters: old dummy references are dropped, new dummies are chosen and styled,
             // then changeButtonText relabels every key around them and re-enables the slots that
             // were dummies before.
             delRandomButton();
             putRandomButton();
             changeButtonText(key_mode);
        }
        else if(pressedButton.getId() == shiftButtonID){
            // Leaving mode 2 always lands in lowercase mode 0, even if mode 3 was active before,
            // which is why the upper key image is reset to off below.
            if((key_mode == ENG_MODE) || (key_mode == ENG_MODE2)){
                key_mode = ETC_MODE;
            }else if(key_mode == ETC_MODE){   	 
			          key_mode = ENG_MODE;  			
				        // Cleared so that changeButtonText in mode 0 rebuilds the map without
				        // entries from the earlier layout.
				        keyMap.clear();
			      }
            changeButtonText(key_mode);
            int drawableId = getResources().getIdentifier( packName + ":drawable/secure_key_b_twin_off", "drawable",null);
            Button char3_upperkey_btn =  (Button) findViewById(getResources().getIdentifier( packName + ":id/secure_btn_char3_upperkey", null,null));
            char3_upperkey_btn.setBackgroundResource(drawableId);
        }
       
        else if(pressedButton.getId() == spaceButtonID){
            // The count check comes before the append, so with max 32 and 32 keys held the space
            // is dropped silently.
            if(keyDataManager.getInputCount() < max_char_length){
                // getBytes uses the platform default charset, the same as for key labels below.
                byte[] spaceChar=" ".getBytes();
                try {
                    keyDataManager.appendKeyData(spaceChar);
                    txv_char_count.setText(keyDataManager.getInputCount()+"자");
                    cert_passwd.setText(keyDataManager.getInputText());
                } catch (KeyDataException e) {
                    // A manager failure closes the keypad and stops further UI updates for this
                    // click.
                    super.onBackPressed();
                    finish();
                    return;
                }
            }
        }
        
        else
        {
           // Every other clickable button is a character key, since dummy keys are disabled and
           // produce no clicks.
           if(keyDataManager.getInputCount() < max_char_length){
                // The label text is the key's value; labels are drawn with transparent text, so
                // the visible glyph comes from the background drawable.
                byte[] pressedKey = pressedButton.getText().toString().getBytes();
                try {
                    keyDataManager.appendKeyData(pressedKey);
                    txv_char_count.setText(keyDataManager.getInputCount() + "자");
                    cert_passwd.setText(keyDataManager.getInputText());
                } catch (KeyDataException e) {
                    super.onBackPressed();
                    finish();
                    return;
                }
            }
        }
    }

    /**
     * Wires the fixed control buttons to this activity; character keys get their listeners inside
     * changeButtonText.
     */
    private void initButtons(){
        // Dummies must be placed before the first labeling pass, because changeButtonText skips
        // the buttons held in the r_* fields.
        putRandomButton();
        changeButtonText(0);

        Button clearButton = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_clear", null,null));
        clearButton.setOnClickListener(this);

        Button OKButton = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_OK", null,null));
        OKButton.setOnClickListener(this);

        Button cancelButton = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_cancel", null,null));
        cancelButton.setOnClickListener(this);

        Button rearrangeButton = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_rearrange", null,null));
        rearrangeButton.setOnClickListener(this);

        Button shiftButton = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_shift", null,null));
        shiftButton.setOnClickListener(this);

        Button spaceButton = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_space", null,null));
        spaceButton.setOnClickListener(this);

            Button bottomOKButton = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_OK2", null,null));
            bottomOKButton.setOnClickListener(this);

        Button shiftKeyButton = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_char3_upperkey", null,null));
        shiftKeyButton.setOnClickListener(this);

        Button baseKeyButton = (Button)findViewById(getResources().getIdentifier( packName + ":id/secure_btn_char3_bskey", null,null));
        baseKeyButton.setOnClickListener(this);
       
    }

    /**
     * Relabels the number row and all three letter rows for kb_mode, hiding keys whose label is
     * empty and adding listeners, press effects and accessibility text. Each row keeps its own
     * slot counter, which advances past that row's dummy slot, while index counts the labels 0 to
     * 9.
     */
    private void changeButtonText(int kb_mode){
    	  int num_shift_text = 0;
    	  int num_shift_res = 0;
        int keyIndex = 0;
        int char1_index = 0;
        int char2_index = 0;
        int char3_index = 0;
        int shift = 0;
    	  // Label index runs 0 to 9, while slot ids run past it (number and first letter rows use
    	  // 0 to 10, the third letter row 0 to 7), so each row's slot counter can end up ahead of
    	  // index after skipping a dummy.
    	  for(int index =0; index< 10; index++){	
	           int keyId = getResources().getIdentifier( packName + ":id/secure_btn_key"+keyIndex, null,null);
	           int char1_key_id = getResources().getIdentifier( packName + ":id/secure_btn_char1_key"+char1_index, null,null);
	           int char2_key_id = getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2_index, null,null);
	           int char3_key_id = getResources().getIdentifier( packName + ":id/secure_btn_char3_key"+char3_index, null,null);
            if(kb_mode == ENG_MODE || kb_mode == ENG_MODE2)
            {
		            // Both letter modes use the same mode-0 number row resources, so case changes
		            // never alter the number row.
		            num_shift_text =  getResources().getIdentifier( packName + ":string/secure_btn_num_shift0_"+index, "string",null);
            	  num_shift_res =   getResources().getIdentifier( packName + ":drawable/secure_key_num_shift0_"+index, "drawable",null);
            	  shift = 0;
            }
    	      else if(kb_mode == ETC_MODE)
    	      {
    	      	  // In mode 2 the number row takes names such as secure_btn_num_shift2_5 and
    	      	  // drawable secure_key_numsp_shift2_5.
    	      	  num_shift_text =  getResources().getIdentifier( packName + ":string/secure_btn_num_shift"+kb_mode+"_"+index, "string",null);
    	      	  num_shift_res =   getResources().getIdentifier( packName + ":drawable/secure_key_numsp_shift"+kb_mode+"_"+index, "drawable",null);
    	      	  shift = 1;
    	      }
    	      else
    	      {
    	      	  shift = 0;
    	      }
    	 
            Button num_btn = (Button) findViewById(keyId);
            // If the dummy sits in slot 0, label 0 goes to slot 10 and labels 1 to 9 keep their
            // slots; if it sits in slot 3, labels 0 to 2 fill slots 0 to 2, label 3 goes to slot
            // 4, and label 9 ends in slot 10.
            if(num_btn == r_btn)
            {
        		    if(keyIndex ==0 ){
                   keyId =getResources().getIdentifier( packName + ":id/secure_btn_key10", null,null);
        	         num_btn = (Button) findViewById(keyId);	
        	      }else{
        	         keyIndex++;
        	         keyId =getResources().getIdentifier( packName + ":id/secure_btn_key"+keyIndex, null,null);
                   num_btn = (Button) findViewById(keyId);	
        	      }
            }
           
            // getIdentifier returns 0 for a missing resource, so that label index leaves the slot
            // as it is.
            if (num_shift_text >0)
            {            
                 num_btn.setText(num_shift_text);
                 if(shift == 0){
                      num_btn.setContentDescription(getString(num_shift_text));
                 }
                 else if(shift == 1){
                      // In mode 2 the spoken text comes from a second resource with "2" after the
                      // mode, such as secure_btn_num_shift22_4 for index 4.
                      num_btn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_num_shift"+kb_mode+"2_"+index, "string",null)));
                 }
                 // Transparent text keeps the label as the key's value while the image shows the
                 // glyph.
                 num_btn.setTextColor(Color.TRANSPARENT);
                 num_btn.setBackgroundResource(num_shift_res);
                               
                { 
                // An empty label string hides and disables its slot, and a non-empty one shows and
                // enables it, which also revives a slot that was a dummy in the last layout.
                if(num_btn.getText().equals(""))
                {
                    num_btn.setVisibility(View.INVISIBLE);
                    num_btn.setEnabled(false);
                }
                else
                {
                    num_btn.setVisibility(View.VISIBLE);
                    num_btn.setEnabled(true);
                }
                num_btn.setOnClickListener(this);
                final int b_btnRes = num_shift_res;
                 // While pressed, the key image is drawn at alpha 80 of 255, and on release the
                 // normal image resource is restored; returning false keeps the click handling.
                 num_btn.setOnTouchListener(new View.OnTouchListener(){                   
                    public boolean onTouch(View view, MotionEvent event) 
                    {   
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {   
                        	Drawable down_btnRes = getResources().getDrawable(b_btnRes);
                          	down_btnRes.setAlpha(80);
                          	((Button)view).setBackgroundDrawable(down_btnRes);
                        } 
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {  
                            ((Button)view).setBackgroundResource(b_btnRes);                   
                        }                        
                        return false;
                    }
                });
                 
                 // Only the lowercase layout is recorded, so keyMap holds the mode-0 labels by
                 // view id.
                 if(kb_mode == ENG_MODE)
                 {  	    
                    keyMap.put(keyId, num_btn.getText());
                 }
               }
           }
           // Advances past the slot just used; combined with the skip above, this is what shifts
           // later labels one slot right.
           keyIndex++;
           
           Button char1_key_btn = (Button) findViewById(char1_key_id);       
                 
           // The first letter row has one dummy, so one skip is enough; with no wrap, a dummy in
           // slot 0 moves labels 0 to 9 into slots 1 to 10.
           if(char1_key_btn == r_char_btn1)
           {
        		   char1_index++;
               char1_key_id =getResources().getIdentifier( packName + ":id/secure_btn_char1_key"+char1_index, null,null);
               char1_key_btn = (Button) findViewById(char1_key_id);
           }    
           char1_index++;
    	  
           Button char2_key_btn = (Button) findViewById(char2_key_id);
    	  
           // The second letter row has two dummies, and the nested check covers adjacent ones:
           // with dummies at slots 4 and 5, label 4 goes to slot 6.
           if(char2_key_btn == r_char_btn2 || char2_key_btn == r_char_btn2_1)
           {
        		   char2_index++;
               char2_key_id =getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2_index, null,null);
               char2_key_btn = (Button) findViewById(char2_key_id);
               
               if(char2_key_btn == r_char_btn2 || char2_key_btn == r_char_btn2_1)
               {
            		   char2_index++;
                   char2_key_id =getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2_index, null,null);
                   char2_key_btn = (Button) findViewById(char2_key_id);
               } 
               
           }
           char2_index++;

           Button char3_key_btn = (Button) findViewById(char3_key_id);
    	  
           // The third letter row has slots 0 to 7 and one dummy, so it takes up to seven labels;
           // indices with no string resource are skipped by the key1_text check.
           if(char3_key_btn == r_char_btn3)
           {
        		   char3_index++;
               char3_key_id =getResources().getIdentifier( packName + ":id/secure_btn_char3_key"+char3_index, null,null);
               char3_key_btn = (Button) findViewById(char3_key_id);
            }
            
           // Reused for each letter row; a value of 0 means that row has no label at this index.
           int key1_text =  getResources().getIdentifier( packName + ":string/secure_btn_char1_shift"+kb_mode+"_"+index, "string",null);
           if(key1_text>0)
           {
                char1_key_btn.setText(key1_text);				
				        // Mode 0 prefixes the Korean word for lowercase and mode 3 the word for
				        // uppercase to the spoken text, while mode 2 reads a separate "2"-suffixed
				        // resource.
				        if(kb_mode == 0)
				            char1_key_btn.setContentDescription("소문자"+getString(key1_text));
				        else if(kb_mode == 2)
				            char1_key_btn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char1_shift"+kb_mode+"2_"+index, "string",null)));
				        else if(kb_mode == 3)					  
				            char1_key_btn.setContentDescription("대문자"+getString(key1_text));

             
                char1_key_btn.setTextColor(Color.TRANSPARENT);
                int char1_btn = getResources().getIdentifier( packName + ":drawable/secure_key_char1_shift" + kb_mode + "_"+index, "drawable", null);
                char1_key_btn.setBackgroundResource(char1_btn);
   
                if(char1_key_btn.getText().equals(""))
                {
                    char1_key_btn.setVisibility(View.INVISIBLE);
                    char1_key_btn.setEnabled(false);
                }
                else
                {
                    char1_key_btn.setVisibility(View.VISIBLE);
                    char1_key_btn.setEnabled(true);
                }
                char1_key_btn.setOnClickListener(this);                
                final int b_btnRes = char1_btn;
                char1_key_btn.setOnTouchListener(new View.OnTouchListener(){         
                   public boolean onTouch(View view, MotionEvent event) 
                    {   
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {   
                        	Drawable down_btnRes = getResources().getDrawable(b_btnRes);
                          	down_btnRes.setAlpha(80);
                          	((Button)view).setBackgroundDrawable(down_btnRes);
                        } 
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {  
                            ((Button)view).setBackgroundResource(b_btnRes);                   
                        }                        
                        return false;
                    }
                });                         
                if(kb_mode == 0)
                {   
                  keyMap.put(char1_key_id, char1_key_btn.getText());
                }
            }
    	 
          key1_text =  getResources().getIdentifier( packName + ":string/secure_btn_char2_shift"+kb_mode+"_"+index, "string",null);
    	    if(key1_text>0){
                char2_key_btn.setText(key1_text);
				        if(kb_mode == 0)
				            char2_key_btn.setContentDescription("소문자"+getString(key1_text));
				        else if(kb_mode == 2)
					          char2_key_btn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char2_shift"+kb_mode+"2_"+index, "string",null)));
				        else if(kb_mode == 3)
					          char2_key_btn.setContentDescription("대문자"+getString(key1_text));
				
                char2_key_btn.setTextColor(Color.TRANSPARENT);
                int char2_btn = getResources().getIdentifier( packName + ":drawable/secure_key_char2_shift"+kb_mode+"_"+index, "drawable",null);
                char2_key_btn.setBackgroundResource(char2_btn);             
                if(char2_key_btn.getText().equals(""))
                {
                    char2_key_btn.setVisibility(View.INVISIBLE);
                    char2_key_btn.setEnabled(false);
                }
                else
                {
                    char2_key_btn.setVisibility(View.VISIBLE);
                    char2_key_btn.setEnabled(true);
                }
                char2_key_btn.setOnClickListener(this);
                
                final int b_btnRes = char2_btn;
                char2_key_btn.setOnTouchListener(new View.OnTouchListener(){   
                   public boolean onTouch(View view, MotionEvent event) 
                    {   
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {   
                        	Drawable down_btnRes = getResources().getDrawable(b_btnRes);
                          	down_btnRes.setAlpha(80);
                          	((Button)view).setBackgroundDrawable(down_btnRes);
                        } 
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {  
                            ((Button)view).setBackgroundResource(b_btnRes);                   
                        }                        
                        return false;
                    }
                });                         
                if(kb_mode == 0)
                {   
                  keyMap.put(char2_key_id, char2_key_btn.getText());
                }
            }
           
           key1_text =  getResources().getIdentifier( packName + ":string/secure_btn_char3_shift"+kb_mode+"_"+index, "string",null);
           if(key1_text>0)
           {   
                 char3_key_btn.setText(key1_text);
				         if(kb_mode == 0)
					            char3_key_btn.setContentDescription("소문자"+getString(key1_text));
				         else if(kb_mode == 2)
					            char3_key_btn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char3_shift"+kb_mode+"2_"+index, "string",null)));
				         else if(kb_mode == 3)
					            char3_key_btn.setContentDescription("대문자"+getString(key1_text));
				
                 char3_key_btn.setTextColor(Color.TRANSPARENT);
                 int char3_btn = getResources().getIdentifier( packName + ":drawable/secure_key_char3_shift"+kb_mode+"_"+index, "drawable",null);
                 char3_key_btn.setBackgroundResource(char3_btn);                
                 if(char3_key_btn.getText().equals(""))
                 {
                      char3_key_btn.setVisibility(View.INVISIBLE);
                      char3_key_btn.setEnabled(false);
                 }
                 else
                 {
                      char3_key_btn.setVisibility(View.VISIBLE);
                      char3_key_btn.setEnabled(true);
                 }
                 char3_key_btn.setOnClickListener(this);
                 final int b_btnRes = char3_btn;
                 char3_key_btn.setOnTouchListener(new View.OnTouchListener(){
                        public boolean onTouch(View view, MotionEvent event) 
                        {    
             	           if(event.getAction() == MotionEvent.ACTION_DOWN)
                            {   
                        	    Drawable down_btnRes = getResources().getDrawable(b_btnRes);
                          	    down_btnRes.setAlpha(80);
                          	    ((Button)view).setBackgroundDrawable(down_btnRes);
                        	   } 
                       	   if(event.getAction() == MotionEvent.ACTION_UP)
                        	   {  
                                ((Button)view).setBackgroundResource(b_btnRes);                   
                            }                        
                       return false;
                   }
                });        
                 if(kb_mode == 0)
                 { 
                   keyMap.put(char3_key_id, char3_key_btn.getText());
                 }
           }
    	      char3_index++;
    	  }
    }
    /**
     * Relabels only the three letter rows for a case change, skipping dummies the same way as
     * changeButtonText but leaving visibility, enabled state, text colour, keyMap and the number
     * row as they are.
     */
    private void toUpperLower_char(int kb_mode){   
    	  int char1_index  = 0;
        int char2_index  = 0;
        int char3_index  = 0;  
    	  for(int index =0; index< 10; index++){	
           int char1_key_id = getResources().getIdentifier( packName + ":id/secure_btn_char1_key"+char1_index, null,null);
            
           Button char1_key_btn = (Button) findViewById(char1_key_id);       
           if(char1_key_btn == r_char_btn1){
        		 char1_index++;
             char1_key_id =getResources().getIdentifier( packName + ":id/secure_btn_char1_key"+char1_index, null,null);
             char1_key_btn = (Button) findViewById(char1_key_id);
           }
                      
           // A missing resource leaves the slot's old label and image in place.
           int key1_text =  getResources().getIdentifier( packName + ":string/secure_btn_char1_shift"+kb_mode+"_"+index, "string",null);
           if(key1_text>0)
           {
               char1_key_btn.setText(key1_text);				
				       if(kb_mode == 0)
				           char1_key_btn.setContentDescription("소문자"+getString(key1_text));
				       else if(kb_mode == 2)
					         char1_key_btn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char1_shift"+kb_mode+"2_"+index, "string",null)));
				       else if(kb_mode == 3)
					         char1_key_btn.setContentDescription("대문자"+getString(key1_text));
							 
               { 	        

                 int char1_btn = getResources().getIdentifier( packName + ":drawable/secure_key_char1_shift" + kb_mode + "_"+index, "drawable", null);
                 char1_key_btn.setBackgroundResource(char1_btn);                
                 char1_key_btn.setOnClickListener(this);
                
                 final int b_btnRes = char1_btn;
                 char1_key_btn.setOnTouchListener(new View.OnTouchListener(){ 
                    public boolean onTouch(View view, MotionEvent event) 
                    {   
                         if(event.getAction() == MotionEvent.ACTION_DOWN)
                         {   
                        	 Drawable down_btnRes = getResources().getDrawable(b_btnRes);
                         	 down_btnRes.setAlpha(80);
                         	 ((Button)view).setBackgroundDrawable(down_btnRes);
                         } 
                         if(event.getAction() == MotionEvent.ACTION_UP)
                         {  
                            ((Button)view).setBackgroundResource(b_btnRes);                   
                         }                        
                         return false;
                     }
                   }); 
                 }
            }
            char1_index++;            
               
			      // This tests the field rather than the argument; the upper key sets key_mode
			      // before calling, so both rows are always relabeled on that path.
			      if(key_mode == ENG_MODE || key_mode == ENG_MODE2)
            {
			      
                int char2_key_id = getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2_index, null,null);
                int char3_key_id = getResources().getIdentifier( packName + ":id/secure_btn_char3_key"+char3_index, null,null);
                Button char2_key_btn = (Button) findViewById(char2_key_id);
                if(char2_key_btn == r_char_btn2 || char2_key_btn == r_char_btn2_1)
                {
          		      char2_index++;
                  char2_key_id =getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2_index, null,null);
                  char2_key_btn = (Button) findViewById(char2_key_id);

                  if(char2_key_btn == r_char_btn2 || char2_key_btn == r_char_btn2_1)
                  {
                      char2_index++;
                      char2_key_id =getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+char2_index, null,null);
                      char2_key_btn = (Button) findViewById(char2_key_id);
                  }
                    
                }
  	       
                // Same two-dummy skip as in changeButtonText, so both passes put each label into
                // the same slot.
                key1_text =  getResources().getIdentifier( packName + ":string/secure_btn_char2_shift"+kb_mode+"_"+index, "string",null);
                if(key1_text>0)
                {
                   char2_key_btn.setText(key1_text); 
                   char2_key_btn.setText(key1_text);				 
			    	       if(kb_mode == 0)
					              char2_key_btn.setContentDescription("소문자"+getString(key1_text));
			    	       else if(kb_mode == 2)
					              char2_key_btn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char2_shift"+kb_mode+"2_"+index, "string",null)));
			    	       else if(kb_mode == 3)
					              char2_key_btn.setContentDescription("대문자"+getString(key1_text));				 
				       
                {  
                  int char2_btn = getResources().getIdentifier( packName + ":drawable/secure_key_char2_shift" + kb_mode + "_"+index, "drawable", null);
                  char2_key_btn.setBackgroundResource(char2_btn);
                
                  char2_key_btn.setOnClickListener(this);                
                  final int b_btnRes = char2_btn;
                  char2_key_btn.setOnTouchListener(new View.OnTouchListener(){ 
                    public boolean onTouch(View view, MotionEvent event) 
                    {   
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {   
                        	 Drawable down_btnRes = getResources().getDrawable(b_btnRes);
                         	 down_btnRes.setAlpha(80);
                         	 ((Button)view).setBackgroundDrawable(down_btnRes);
                        } 
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {  
                            ((Button)view).setBackgroundResource(b_btnRes);                   
                        }                        
                        return false;
                    }
                  });
                  
                 }
                 
                }
                char2_index++;
                Button char3_key_btn = (Button) findViewById(char3_key_id);
                if(char3_key_btn == r_char_btn3)
                {
        		      char3_index++;
                  char3_key_id =getResources().getIdentifier( packName + ":id/secure_btn_char3_key"+char3_index, null,null);
                  char3_key_btn = (Button) findViewById(char3_key_id);
                }
    	      
                // Third-row slot skipping matches changeButtonText, so a label index lands on the
                // same button in both passes.
                key1_text =  getResources().getIdentifier( packName + ":string/secure_btn_char3_shift"+kb_mode+"_"+index, "string",null);
                if(key1_text>0)
                {   
                  char3_key_btn.setText(key1_text);
				    	    if(kb_mode == 0)
					              char3_key_btn.setContentDescription("소문자"+getString(key1_text));
				    	    else if(kb_mode == 2)
					              char3_key_btn.setContentDescription(getString(getResources().getIdentifier( packName + ":string/secure_btn_char3_shift"+kb_mode+"2_"+index, "string",null)));
				    	    else if(kb_mode == 3)
					              char3_key_btn.setContentDescription("대문자"+getString(key1_text));
				    
                

                { 		             
                  int char3_btn = getResources().getIdentifier( packName + ":drawable/secure_key_char3_shift"+kb_mode+"_"+index, "drawable",null);
                  char3_key_btn.setBackgroundResource(char3_btn); 
              
                  char3_key_btn.setOnClickListener(this);
                  final int b_btnRes = char3_btn;
                 char3_key_btn.setOnTouchListener(new View.OnTouchListener(){        
                    public boolean onTouch(View view, MotionEvent event) 
                    {   
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {   
                        	 Drawable down_btnRes = getResources().getDrawable(b_btnRes);
                         	 down_btnRes.setAlpha(80);
                         	 ((Button)view).setBackgroundDrawable(down_btnRes);
                        } 
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {  
                            ((Button)view).setBackgroundResource(b_btnRes);                   
                        }                        
                        return false;
                    }
                  });
                  }
                 }
                 char3_index++;
             }
        }
    }

    /**
     * Picks new dummy slots (one in the number row, one in the first letter row, two distinct ones
     * in the second letter row, one in the third) and styles each through insertDummyButton.
     */
    private void putRandomButton()
    {
        //key Pad rnd number button
        r_btn = null;
        r_char_btn1 = null;
        r_char_btn2 = null;
        r_char_btn2_1 = null;
        r_char_btn3 = null;

        // nextInt(11) yields 0 to 10, matching slot ids secure_btn_key0 to secure_btn_key10.
        int num = random.nextInt(11);
        int dummy = getResources().getIdentifier( packName + ":id/secure_btn_key"+num, null,null);
        r_btn = (Button) findViewById(dummy);
        insertDummyButton(r_btn);


        num = random.nextInt(11);
        dummy = getResources().getIdentifier( packName + ":id/secure_btn_char1_key"+num, null,null);
        r_char_btn1 = (Button)findViewById(dummy);

        insertDummyButton(r_char_btn1);

        num = random.nextInt(11);
        dummy = getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+num, null,null);
        r_char_btn2 = (Button)findViewById(dummy);              
        insertDummyButton(r_char_btn2);
        
        // The second dummy of that row is kept distinct from the first: for num 5 and num2 5 it
        // becomes 6, and for num 10 and num2 10 it becomes 11, which wraps to 1.
        int num2 = random.nextInt(11);
        if(num == num2)
        {
        	   num2++;
        }
             
        if(num2>10)
        num2 -= 10;
                
        dummy = getResources().getIdentifier( packName + ":id/secure_btn_char2_key"+num2, null,null);
        r_char_btn2_1 = (Button)findViewById(dummy);              
        insertDummyButton(r_char_btn2_1);

        // nextInt(8) gives 0 to 7, matching that row's eight slots.
        num = random.nextInt(8);
        dummy = getResources().getIdentifier( packName + ":id/secure_btn_char3_key"+num, null,null);
        r_char_btn3 = (Button)findViewById(dummy);


        insertDummyButton(r_char_btn3);
        
    }

    /**
     * Drops the dummy references so the next putRandomButton starts fresh; the old dummy buttons
     * keep their dummy look until changeButtonText relabels them.
     */
    private void delRandomButton()
    {
        if(r_btn != null)
        {
            r_btn.destroyDrawingCache();
            r_btn = null;
        }
        if(r_char_btn1 != null)
        {
            r_char_btn1.destroyDrawingCache();
            r_char_btn1 = null;
        }
        if(r_char_btn2 != null)
        {
            r_char_btn2.destroyDrawingCache();
            r_char_btn2 = null;
        }
       
        if(r_char_btn2_1 != null)
        {
            r_char_btn2_1.destroyDrawingCache();
            r_char_btn2_1 = null;
        }
        if(r_char_btn3 != null)
        {
            r_char_btn3.destroyDrawingCache();
            r_char_btn3 = null;
        }
    }



    /**
     * keyboard_bg is a drawable id from the caller; -1, the default when absent, leaves the
     * layout's own background.
     */
    private void setActivityBackground(){
        int activity_bg = getIntent().getIntExtra("keyboard_bg",-1);
        if(activity_bg != -1){
            LinearLayout keyboardLayout = (LinearLayout)findViewById(getResources().getIdentifier( packName + ":id/secure_layout_keyboard", null,null));
            keyboardLayout.setBackgroundResource(activity_bg);
        }
    }
    /**
     * Image and text are applied separately, so a caller may pass either or both of
     * top_title_image and top_title_text.
     */
    private void setTopTitle(){
        int actionbar_title_image = getIntent().getIntExtra("top_title_image",-1);
        if(actionbar_title_image != -1){
            LinearLayout toptitleLayout = (LinearLayout)findViewById(getResources().getIdentifier( packName + ":id/secure_layout_toptitle", null,null));
            toptitleLayout.setBackgroundResource(actionbar_title_image);
        }
        String actionbar_title_text = getIntent().getStringExtra("top_title_text");
        if(actionbar_title_text != null){
            TextView toptitleTextView = (TextView)findViewById(getResources().getIdentifier( packName + ":id/secure_txv_toptitle", null,null));
            toptitleTextView.setText(actionbar_title_text);
        }
    }

    private void setSubTitle(){
        String subtitleText = getIntent().getStringExtra(SUB_TITLE_TEXT);
        if(subtitleText != null){
            TextView subtitleTextView = (TextView)findViewById(getResources().getIdentifier( packName + ":id/secure_txv_subtitle", null,null));
            subtitleTextView.setText(subtitleText);
        }
    }

    /**
     * Changes only the top OK button; the bottom OK button keeps its layout look.
     */
    private void setButtonFinish(){
        int OK_btn_back = getIntent().getIntExtra("btn_OK_image",-1);
        int okButtonID = getResources().getIdentifier( packName + ":id/secure_btn_OK", null,null);
        if(OK_btn_back != -1){
            Button tempButton = (Button)findViewById(okButtonID);
            tempButton.setBackgroundResource(OK_btn_back);
        }
        String OK_btn_string = getIntent().getStringExtra("btn_OK_text");
        if(OK_btn_string != null){
            Button tempButton = (Button)findViewById(okButtonID);
            tempButton.setText(OK_btn_string);
        }
    }

    /**
     * Disabling the button means onClick never receives it, and the transparent "dummy" text keeps
     * the label unseen behind the secure_dumy image.
     */
    private void insertDummyButton(Button button){
        button.setEnabled(false);
        int drawable = getResources().getIdentifier( packName + ":drawable/secure_dumy", "drawable",null);
        button.setBackgroundResource(drawable);
        button.setText("dummy");
        button.setTextColor(Color.TRANSPARENT);
    }
    
    /**
     * Removes the last key from KeyDataManager and refreshes the text box and counter from it, for
     * a backspace press and each repeat of a held one.
     */
    private void deleteChar(EditText editBox)
    {
        keyDataManager.removeKeyData();
        txv_char_count.setText(keyDataManager.getInputCount()+"자");
        editBox.setText(keyDataManager.getInputText());
    }
    
    /**
     * Repeats backspace while a key is held, reporting each step to the handler. The creator sets
     * the state to running before start, and setState(STATE_DONE) from the touch listener ends the
     * loop.
     */
    public class ButtonDownThread extends Thread
    {
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
        int mState;
        Handler handler;

        ButtonDownThread(Handler h)
        {
            handler = h;
        }

        /**
         * Waits 300 ms before the first repeat, then sends one message every 50 ms, so holding for
         * 500 ms sends about four deletes beyond the one from the click.
         */
        public void run()
        {
            // 작동시킬 알고리즘이 있는 부분
            try 
            {
                sleep(300);
            } 
            catch (InterruptedException e) 
            {
                stop();
            }
            
            // The state is checked once per 50 ms step, so a release is noticed within one step.
            while (mState == STATE_RUNNING)
            {
                // 반복문을 돌리면서 상태가 계속 유지하는지 확인
                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);
                
                try
                {
                    sleep(50);
                } 
                catch (InterruptedException e)
                {
                    stop();
                }
            }
        }
        
        /**
         * Called from the touch listener on the UI thread to start or end the loop in run.
         */
        public void setState(int s)
        {
            mState = s;
        }
    }
    
    /**
     * Returns true when the screenLayout value of the given context's configuration has the bit of
     * value 4 set.
     */
    public boolean isTablet(Context context) 
    {
        return (context.getResources().getConfiguration().screenLayout & 4) == 4;
    }

    private boolean checkChar(String temp)
    {
        Log.d("KICA", "=== temp1");
        
        if(temp.length() < 10)
        {
            return false;
        }

        String temp2 = temp.replaceAll("[^-?0-9+]", "$");
        Log.d("KICA", "=== temp2");
        if(temp2.length() == 0)
            return false;

        String temp3 = temp.replaceAll("[^-?a-z+]", "$");
        Log.d("KICA", "=== temp3");
        if(temp3.length() == 0)
        {           
            String temp4 = temp.replaceAll("[^-?A-Z+]", "$");
            Log.d("KICA", "=== temp4");
            if(temp4.length() == 0)
                return false;   
        }
        temp = temp.replaceAll("[^-?0-9+]", "$");
        temp = temp.replaceAll("[^-?a-z+]", "$");
        temp = temp.replaceAll("[^-?A-Z+]", "$");   
        Log.d("KICA", "=== temp5");
        
        if(temp.length() > 0)
            return false;

        return true;
    }    
}
