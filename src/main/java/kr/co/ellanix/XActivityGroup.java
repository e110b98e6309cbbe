/*
 * Container activity that keeps a tab's screens as a stack of decor views in history and shows the
 * top one. Children call addView, changeView or clearTopView through the shared group reference.
 * back pops one view; with a single view left it starts MainActivity and finishes. Touching the
 * current tab indicator while deeper than the root returns to the first view. It also receives
 * picked images: it stores a resized bitmap in the static displayBitmap and resumes the top child.
 */
package kr.co.ellanix;

import android.app.ActivityGroup;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;

import java.util.ArrayList;

import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.common.Util;

public class XActivityGroup extends ActivityGroup implements View.OnTouchListener{
    
	public ArrayList<View> history;
    /**
     * Set to this in onCreate; children reach the group through this field.
     */
    public XActivityGroup group;
    CookieManager cookieManager;
    private Uri mImageCaptureUri;
    HttpHelper hh = new HttpHelper();
    @Override
    
    protected void onCreate(Bundle savedInstanceState) {
    	  
        super.onCreate(savedInstanceState);
        
        history = new ArrayList<View>();
        group = this;  
        // Requires RootActivity's tabHost to exist first; touches are watched on the tab view that
        // is current when this group is created.
        RootActivity.tabHost.getCurrentTabView().setOnTouchListener(this);
        
    }
    
    public void changeView(View v) 
	{
        // Replaces the top entry in place; history must not be empty, or removing index -1 throws.
        history.remove(history.size()-1);
        history.add(v);
        setContentView(v);
    }
    
    public void addView(View v) {
        // Pushes the view and shows it at once; the entries below stay for back.
        history.add(v);
        setContentView(v);
    }
    
    public void clearTopView(View v) {
        history.clear();
        // Unlike addView, this does not call setContentView: the view becomes the only entry but
        // appears only after reloadTopView or another setContentView.
        history.add(v);            
    }
    
    public void reloadTopView() {
        // An empty history leaves the current content as it is.
        if (history.size()>0)
        {
            setContentView(history.get(history.size()-1));
        } 
    }
    
    /**
     * Calls onCreate with a null bundle on the activity behind the top view, which must be an
     * XActivity.
     */
    public void createView()
    {
    	((XActivity)history.get(history.size()-1).getContext()).onCreate(null);            
    }
    
     
    public void back() {
    	Log.d("passone","size: "+history.size()+"333");
    	
        // One view left means the tab root is showing, so the main screen starts and the group
        // finishes.
        if(history.size() == 1) {
        	startActivity(new Intent(this, MainActivity.class));
        	finish();
        	
        } else if(history.size() > 1) {

            // Drops the top view and shows the one beneath; onResume is called directly because no
            // lifecycle change occurs.
            history.remove(history.size()-1);
            setContentView(history.get(history.size()-1));
            onResume();
            

        } else {
       	    // Reached only with an empty history: asks whether to exit, and on yes finishes and
       	    // then clears both the WebView cookies and the helper's cookies.
       	    Util.alertYesNo(getParent(), R.string.app_name, R.string.app_exit,            				
            		
            		new DialogInterface.OnClickListener() {			
            			@Override
            			public void onClick(DialogInterface dialog, int which){ 				
            				
            				
            				finish();
            				// The cookie removal is posted to the main thread's queue, so it runs
            				// after finish has been requested.
            				new Handler().post(new Runnable() {
        	                    @Override
        	                    public void run() {
        	                    	cookieManager = CookieManager.getInstance();
        	                		cookieManager.removeAllCookie();
        	                		hh.clearCookie();
        	                    }
            				});	            				
            		}}, null);

           
        }
    }
    
    public void clear() {
        history.clear();            
    }
    
    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	View view = history.get(history.size()-1);
    }
    
    @Override
	public boolean onTouch(View arg0, MotionEvent event) {
		// A touch-down with more than one view resets the stack to its root; returning false still
		// lets the tab host handle the touch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			if(history.size() > 1) {
				
				View top = history.get(0);
		
	            history.clear();
	            history.add(top);
	            setContentView(top);
	            
	            Log.d("passone","size: "+history.size());
	        } 
			
		} 
		return false;
	}
    
  	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
  		
  		// A cancelled or failed pick leaves displayBitmap unchanged.
  		if ( resultCode != RESULT_OK ) {                        
              return;        
        }        
  		
  		 BitmapFactory.Options options = new BitmapFactory.Options();
  		    // The first decode only fills options with the image bounds; the second decode uses
  		    // whatever Util.getBitmapSize builds from them.
  		    options.inJustDecodeBounds = true;
  		 
  		    Uri selectedImage = imageReturnedIntent.getData();
            
  		    // Resolves the content URI to a file path through the media DATA column; a null path
  		    // returns without touching displayBitmap.
  		    Cursor cursor = this.managedQuery(selectedImage, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
  		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
  		    cursor.moveToFirst();                                 
  		    String imagePath = cursor.getString(column_index);
  		    if (imagePath == null) {
  		        return;
  		    }
  		    String selectedImageUri = Uri.parse(imagePath).getEncodedPath();                               
  		     	  
  		   displayBitmap = BitmapFactory.decodeFile(selectedImageUri,options);  
  		   displayBitmap = BitmapFactory.decodeFile(selectedImageUri, Util.getBitmapSize(options) );
  		   // The resized bitmap stays in the static field, and the top child's onResume is called
  		   // directly so that screen runs its resume code with the new image in place.
  		   displayBitmap = Util.ResizeBitmap(displayBitmap);
 		    
  		  ((XActivity)history.get(history.size()-1).getContext()).onResume();   
  		  
  		
  		
	}
  	
  	/**
  	 * Shared by all groups; holds the last picked and resized image and is replaced on each
  	 * successful pick.
  	 */
  	public static Bitmap displayBitmap; 
}
