/*
 * Shows the curriculum list for one class term inside a parent activity group. onCreate reads the
 * class key, year, term number and title from the launching intent, and it wires child clicks to
 * open MyLectureActivity. Each onResume requests the curriculum through _api.curriculum. The reply
 * reaches onResponseReceived under API code 1, which rebuilds clist from the shared
 * StaticVars.curriItems, binds a fresh CurriListAdapter, and may open a plan page or force a
 * logout on duplicate login. Back navigation is handed to the parent XActivityGroup.
 */
package kr.co.ellanix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.ellanix.adapter.AdapterItemManager;
import kr.co.ellanix.adapter.CurriListAdapter;
import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.OnResponseListener;
import kr.co.ellanix.adapter.WaitDialog;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.Constants;
import kr.co.ellanix.common.StaticVars;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.container.CurriculumItem;
import kr.co.ellanix.container.WeekInfo;

public class MyCurriculumActivity extends XActivity implements OnResponseListener{
    public void initialize() {
    }
    
    Context context;
    OnResponseListener callback;
    ExpandableListView list;
    CurriListAdapter cadapter;
    AlertDialog alert;
    protected static WaitDialog dialog;
    String classkey ="";
    String gisuYear ="";
    String gisuNum ="";
    String title ="";
    CookieManager cookieManager;
    ArrayList<CurriculumItem> clist;
    Cursor cursor;
    MyCurriculumActivity self =null;
    HttpHelper hh =new HttpHelper();
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        self =this;
        // The parent activity, not this one, is kept as the context for the API call and the
        // duplicate-login dialog, so this screen must run embedded in a group where getParent() is
        // non-null.
        context = getParent();
        callback = this;        
        Intent intent =getIntent();
        this.gisuYear = intent.getStringExtra("gisuYear");
        this.classkey = intent.getStringExtra("classkey");
        this.gisuNum = intent.getStringExtra("gisuNum");
        this.title = intent.getStringExtra("title");
        
        //@ Setting layout, title
        setContentView(R.layout.curriculum);
        setTitle("학습목록");
        
        setTitleButton((ImageButton)findViewById(R.id.leftImageButton), R.drawable.btn_prev);
                
        list = (ExpandableListView)findViewById(R.id.list);
        clist = new ArrayList<CurriculumItem>();
        
        TextView tv_title =(TextView)findViewById(R.id.tv_title);
        tv_title.setText(this.title);

        //@ Setting Listener
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The group position indexes clist as last bound in onResponseReceived, and the
                // child position indexes that item's list of WeekInfo entries.
                WeekInfo info =clist.get(groupPosition).curriculum.get(childPosition);

                // Attendance code "4" ignores the click and "3" only shows a warning. Any other
                // code opens the lecture screen with this week's subject and part.
                if (!clist.get(groupPosition).getAttandance().equals("4")){
                    if (clist.get(groupPosition).getAttandance().equals("3")){
                        Util.alertYes(getParent(), R.string.attend_warn);
                    }else{
                        Util.debug(info.subject+"/"+info.part+"/"+info.progress);
                        Intent lectIntent =new Intent(self,MyLectureActivity.class);
                        lectIntent.putExtra("classkey", classkey)
                                  .putExtra("gisuNum", gisuNum)
                                  .putExtra("gisuYear", gisuYear)
                                  .putExtra("curri_title", info.subject)
                                  .putExtra("part",info.part);
                        goActivity(lectIntent, false);
                    }                        
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        
    }
    
    @Override
    public void onClick(View v) {
        int id =v.getId();
        switch (id) {
        case R.id.leftImageButton:
            // This button is the one given the btn_prev image in onCreate.
            onBackPressed();
            break;
        default:
            break;
        }
    }

    public void onStart() {
        super.onStart();    
        // An instance is created on every start so that CookieSyncManager.getInstance() in onPause
        // finds one; getInstance throws if createInstance was never called.
        CookieSyncManager.createInstance(this);
    }
       
    @Override
    public void onPause() { 
         super.onPause();
         CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
    protected void onResume(){
        if(alert!=null) 
            alert.dismiss();
        // The curriculum is fetched on every resume, so returning from a lecture refreshes the
        // list. With no user id yet, the request is delayed by 2000 ms; otherwise it is sent at
        // once.
        if(CUser.userid.length()==0){
            Handler mHandler =new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The Handler was created on the main thread, so this runs there and reads
                    // classkey, gisuYear and gisuNum as they are when it fires.
                    _api.curriculum(classkey,gisuYear,gisuNum, context, callback);
                    Util.debug("userid empty:"+CUser.userid);
                }
            }, 2000);            
        }else{
            _api.curriculum(classkey,gisuYear,gisuNum, context, callback);
        }
        super.onResume();
    }
   
    @Override
    public void onBackPressed() {
            ((XActivityGroup)getParent()).group.back();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResponseReceived(int reivcevedApi, Object object) {
        switch(reivcevedApi){
        // Only API code 1 is handled. A null reply shows the HTTP error popup, and an empty list
        // leaves the current list as it is.
        case 1:
            if(object!=null){
                List list =(List)object;
              if (list.size()>0){
                // clist is cleared first so that repeated resumes don't duplicate entries. The
                // items are then copied from the shared StaticVars.curriItems after AddCurriculum
                // is given the reply.
                clist.clear();
                AdapterItemManager.AddCurriculum(list);
                
                for (CurriculumItem citem :StaticVars.curriItems){
                    clist.add(citem);
                    Util.debug("addtandance:"+citem.getAttandance());
                    
                    // Any item with attendance "4" hides layout_txt. Nothing in this method shows
                    // it again, so it stays hidden for later replies too.
                    if (citem.getAttandance().equals("4")){
                        Util.debug("addtandance:4");
                        LinearLayout layout_txt =(LinearLayout)findViewById(R.id.layout_txt);
                        layout_txt.setVisibility(View.GONE);
                    }
                    
                    // The null check comes before equals; lecture codes "10" and "20" hide both
                    // layout001 and layout002.
                    if (citem.getLectCode()!=null){
                        if (citem.getLectCode().equals("10")||citem.getLectCode().equals("20")){ //오프라인과정 출석히스토리 안나오도록 처리
                            LinearLayout layout = (LinearLayout)findViewById(R.id.layout002);
                            layout.setVisibility(View.GONE);
                            layout = (LinearLayout)findViewById(R.id.layout001);
                            layout.setVisibility(View.GONE);
                        }
                    }
                }
                
                this.list = (ExpandableListView)findViewById(R.id.list);
                // A new adapter is built on each reply over the same clist instance.
                cadapter =new CurriListAdapter(this, this.list, clist);
                this.list.setAdapter(cadapter);
                
                
                // clist.get(0) assumes at least one item was copied. Only the first item's plan
                // check and plan URL are used: the plan page opens when the check contains "N" and
                // the user id doesn't contain "mobile_test".
                if (clist.get(0).getPlanChk().contains("N")&&CUser.userid.indexOf("mobile_test")<0){
                    Intent in =new Intent(self,PopWebViewActivity.class).putExtra("url", Constants.baseUrl+clist.get(0).getPlanUrl());
                    startActivity(in);
                }
                
                
                // Dupe "1" shows a dialog that can't be cancelled. Its OK button clears mno, the
                // WebView cookies and the HttpHelper cookies, then calls logout().
                if (clist.get(0).getDupe().equals("1")){
                    new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                    .setMessage("중복 로그인되었습니다.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CUser.mno ="";
                            cookieManager =CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            hh.clearCookie();
                            logout();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
                }
              }
            }else{
                Util.PopupMessage(getParent(),getResources().getString(R.string.api_http_alert));   
            }
            break;
        }
    }
}
