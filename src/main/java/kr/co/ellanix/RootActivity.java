/*
 * Hosts the app's five tabs in a TabHost, each running TabGroupActivity with a "tab" extra naming
 * its tab. onCreate reads an optional "menu" index from the intent, publishes this instance and
 * its context through static fields, and then calls initialize. initialize builds the tabs and
 * selects the starting one. The screen stays on from initialize until onStop. Tab changes only
 * write a debug log; the touch and HTTP response callbacks do nothing.
 */
package kr.co.ellanix;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.OnResponseListener;
import kr.co.ellanix.common.Util;

public class RootActivity extends TabActivity implements TabHost.OnTabChangeListener, View.OnTouchListener, OnResponseListener  
{
	/**
	 * Static, so any class can reach the host through RootActivity.tabHost; it holds the most
	 * recently created instance's host.
	 */
	public static TabHost tabHost;
	public static RootActivity self;
	HttpHelper hh = new HttpHelper();
	/**
	 * Index of the tab selected at start; stays 0, the first tab, unless the intent supplies
	 * another.
	 */
	int menu = 0;
	public static Context context;
	CookieManager cookieManager;
	int progress_cnt = 0 ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.root);
		getIntent();
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			// getInt returns 0 for a missing key, and negative values are skipped, so menu keeps
			// 0; e.g. menu=3 opens tab4.
			if(extras.getInt("menu") >= 0){
				menu = extras.getInt("menu");	
			}
		}
		
		self = this;
		context = this;
		initialize();
	}

	@Override
	public void onTabChanged(String tabId) {

		if (tabId.equals("tab1")) {
			Util.debug("tab1");
		} else if (tabId.equals("tab2")) {
			Util.debug("tab2");
		} else if (tabId.equals("tab3")) {
			Util.debug("tab3");
		} else if (tabId.equals("tab4")) {
			Util.debug("tab4");
		} else if (tabId.equals("tab5")) {
			Util.debug("tab5");
		}
	}
	
	public void initialize() {
		// Cleared again in onStop, so the screen stays on only while this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ImageView tabicon01	 = new ImageView(this);
		tabicon01.setBackgroundResource(R.drawable.tab01);
		ImageView tabicon02	 = new ImageView(this);
		tabicon02.setBackgroundResource(R.drawable.tab02);
		ImageView tabicon03	 = new ImageView(this);
		tabicon03.setBackgroundResource(R.drawable.tab03);
		ImageView tabicon04	 = new ImageView(this);
		tabicon04.setBackgroundResource(R.drawable.tab04);
		ImageView tabicon05	 = new ImageView(this);
		tabicon05.setBackgroundResource(R.drawable.tab05);
		ImageView tabicon06	 = new ImageView(this);


		tabHost = getTabHost();

		// Each tab shows a TabView icon and runs TabGroupActivity; the "tab" extra tells it which
		// tab it serves, and CLEAR_TOP reuses an existing instance rather than stacking a new one.
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator(new TabView(this, R.drawable.tab01))
				.setContent(new Intent(this, TabGroupActivity.class).putExtra("tab", "tab1").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator(new TabView(this, R.drawable.tab02))
				.setContent(new Intent(this, TabGroupActivity.class).putExtra("tab", "tab2").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator(new TabView(this, R.drawable.tab03))
				.setContent(new Intent(this, TabGroupActivity.class).putExtra("tab", "tab3").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
		
		tabHost.addTab(tabHost.newTabSpec("tab4")
				.setIndicator(new TabView(this, R.drawable.tab04))
				.setContent(new Intent(this, TabGroupActivity.class).putExtra("tab", "tab4").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

		tabHost.addTab(tabHost.newTabSpec("tab5")
				.setIndicator(new TabView(this, R.drawable.tab05))
				.setContent(new Intent(this, TabGroupActivity.class).putExtra("tab", "tab5").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));

		
		// A no-op listener is in place while setCurrentTab runs, and this activity is registered
		// only afterwards, so the initial selection is not logged.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
           public void onTabChanged(String tabId) {
           }
		});
		tabHost.setCurrentTab(menu);
        tabHost.setOnTabChangedListener(this);
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	
	/** tab 모양 전용 view */
	private class TabView extends LinearLayout
	{
		public TabView(Context context, int res) 
		{
			super(context);
			ImageView iv = new ImageView(context);
			
			iv.setImageResource(res);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.FILL_PARENT,
											LinearLayout.LayoutParams.FILL_PARENT);
			
			lp.gravity = Gravity.CENTER;
			
			iv.setLayoutParams(lp);
			
			setOrientation(LinearLayout.VERTICAL);
			addView(iv);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStop()
	{
		// Undoes the keep-screen-on flag set in initialize.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onStop();
	}

	@Override
	public void onResponseReceived(int requestCode, Object result) {
		
	}
	
}
