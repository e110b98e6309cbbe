/*
 * Hosts one tab's stack of screens. The tab extra of the launching intent picks the first child
 * activity. That child is started through the local activity manager and shown as the root view.
 * Every group sets all five static fields to itself on create, then sets the matching one again.
 */
package kr.co.ellanix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.UUID;

public class TabGroupActivity extends XActivityGroup {
    
    public static TabGroupActivity tab1;   public static TabGroupActivity tab2;
    public static TabGroupActivity tab3;   public static TabGroupActivity tab4;
    public static TabGroupActivity tab5;   

    
    /** Called when the activity is first created. */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until another group is created, all five statics point at this newest group.
        tab1 = this;
        tab2 = this;
        tab3 = this;
        tab4 = this;
        tab5 = this;        
        initialize();
        
       
    }
    
    
    private void initialize() {

    	Intent intent = getIntent();
    	// The tab extra is required here; values other than tab1 to tab5 leave the launching
    	// intent as the one to start.
    	String tab = intent.getExtras().getString("tab");

    	if (tab.equals("tab1")) {	
    		intent = new Intent(this, MyClassActivity.class);
    		tab1 = this;
    	} else if (tab.equals("tab2")) {	
        	intent = new Intent(this, AllCourseActivity.class);
        	tab2 = this;
    	} else if (tab.equals("tab3")) {	
        	intent = new Intent(this, GuideActivity.class);
        	tab3 = this;
    	} else if (tab.equals("tab4")) {	
        	intent = new Intent(this, SupportActivity.class);
        	tab4 = this;
    	} else if (tab.equals("tab5")) {	
        	intent = new Intent(this, EventActivity.class);
        	tab5 = this;
    	}
        
        goActivity(intent, false);
	} 
    
    public void goActivity(Intent intent, boolean clearTop) {
        // A fresh random id is passed each time, so the local activity manager records every start
        // under a new key.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        Window w = getLocalActivityManager().startActivity(UUID.randomUUID()+"", intent);
        View view = w.getDecorView();

        // false pushes the view onto history and shows it; true makes it the only entry through
        // clearTopView.
        if (!clearTop) {
            addView(view);
        } else {
            clearTopView(view);
        }
    }
}
