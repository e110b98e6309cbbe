/*
 * Shows one course's lecture list inside a parent activity group, plays lectures, and downloads
 * selected ones as MP4 files with a progress dialog. onResume requests the lecture info, and
 * onResponseReceived handles each reply by its code. Lecture info (2) fills the header and list,
 * marks items already in the local download table, sends the first saved play record (5) and then
 * requests common codes (13). Selecting items drives countChk, which enables the download and
 * delete buttons. makeChkList starts a chain in which downloadNext requests a URL (3), DownLoad
 * writes the file, and onDone records it and calls downloadNext again.
 */
package kr.co.ellanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.ellanix.adapter.AdapterItemManager;
import kr.co.ellanix.adapter.DBmanager;
import kr.co.ellanix.adapter.HttpHelper;
import kr.co.ellanix.adapter.LectureListAdapter;
import kr.co.ellanix.adapter.OnResponseListener;
import kr.co.ellanix.common.CUser;
import kr.co.ellanix.common.DownLoad;
import kr.co.ellanix.common.StaticVars;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.container.ApiResult;
import kr.co.ellanix.container.Download;
import kr.co.ellanix.container.Lecture;
import kr.co.ellanix.container.LectureItem;
import kr.co.ellanix.container.PublicCodeInfo;

/**
 * Acts as its own OnResponseListener, so every API call made here with callback reports back to
 * onResponseReceived with a result code.
 */
public class MyLectureActivity extends XActivity implements OnResponseListener
{
	/**
	 * Current download dialog. Null means none is shown or the user cancelled, and the download
	 * handlers check it to stop the chain.
	 */
	Dialog dialog;
	
	OnResponseListener callback;
	/**
	 * Set in onCreate to the parent activity, not this one; dialogs and API calls use it.
	 */
	Context context;
	/**
	 * The keys below come from the launching intent in onCreate. With the user id they form
	 * download file names: user u1, class K, year Y, number N and part 3 give u1/K_Y_N_3.mp4.
	 */
	String classkey = "";
	String curri_title = "";
	String part = "";
	String filename = "";
	String gisuNum = "";
	String gisuYear = "";
	/**
	 * Copied from the lecture info reply and passed on to Html5WebActivity.
	 */
	String loadyn = "";
	String filepath = "";
	/**
	 * Subject of the item being downloaded; onDone stores it in the download row.
	 */
	String lecname = "";
	String data_array = "";
	/**
	 * _id of the lecture_progress row last sent with play_status; case 5 deletes that row when the
	 * server accepts it.
	 */
	String progress_id = "";
	
	ImageView btn_play;
	RelativeLayout layout_down;
	ListView list;
	LectureListAdapter adapter;
	/**
	 * Items shown in the list. After a lecture reply this refers to StaticVars.lectureItems
	 * itself, not to a private copy.
	 */
	ArrayList<LectureItem> lec_list;
	/**
	 * Items picked for the current download run, indexed by down_cnt. They are the same objects as
	 * in lec_list, so a file name set on one shows in both.
	 */
	ArrayList<LectureItem> down_list;

	MyLectureActivity self = null;
	AlertDialog alert;
	DownLoad drmdownload;

	TextView tv_subject;
	TextView tv_progress;
	TextView tv_total;
	TextView tv_result;
	ProgressBar down_progress;
	ProgressBar total_progress;

	ImageButton btn_all, btn_lecdown, btn_del, btn_dcancel;
	

	CookieManager cookieManager;
	List<String> pathSegments;
	HttpHelper hh = new HttpHelper();

	/**
	 * mode_all mirrors whether every downloadable item is selected. mode_complete marks that the
	 * current dialog's run has finished or failed, so its cancel button no longer calls
	 * drm_download_cancel.
	 */
	boolean mode_down = false;
	boolean mode_all = false;
	boolean mode_complete = false;
	/**
	 * Set from kind codes: C sets isCDE from the lecture reply, M sets isMp4 and H sets isHtml
	 * from the tapped item.
	 */
	boolean isCDE = false;
	boolean isHtml = false;
	boolean isMp4 = false;
	/**
	 * Raised on an item tap so that the next lecture reply runs lecProgressCheck once.
	 */
	boolean isChkLecProgess = false;
	/**
	 * Set back to true on every resume; a long click on an MP4 item lowers it.
	 */
	boolean playchk = true;

	/**
	 * chk_cnt counts selected items, down_cnt is the index into down_list being downloaded, and
	 * chk_total counts items with a movie URL. countChk compares chk_cnt with chk_total to switch
	 * the select-all icon.
	 */
	int chk_cnt = 0;
	int down_cnt = 0;
	int chk_total = 0;
	
	/**
	 * Held from onResume until onPause.
	 */
	private PowerManager.WakeLock wakelock = null;
	LectureItem selectitem;
	BroadcastReceiver playDataReceiver;
	String lec_lecname = "";

	// 다운로드 완료 시 받은 PDF 파일을 연다
	private BroadcastReceiver completeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Toast.makeText(context, "다운로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();
			// Nothing is opened unless pathSegments was set. The last segment names a file in the
			// shared Downloads folder, which opens as a PDF with NO_HISTORY so the viewer leaves
			// no back-stack entry.
			if(pathSegments != null)
			{
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
						pathSegments.get(pathSegments.size() - 1));
				if(file.exists())
				{
					Util.debug(file.getAbsolutePath());
					Intent view_intent = new Intent(Intent.ACTION_VIEW);
					view_intent.setDataAndType(Uri.fromFile(file), "application/pdf");
					view_intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(view_intent);
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps the display on while this window is visible, alongside the wake lock taken in
		// onResume.
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		self = this;
		// The hosting group, which onBackPressed also relies on; dialogs built later use it as
		// their context.
		context = this.getParent();
		callback = this;

		Intent intent = getIntent();
		classkey = intent.getStringExtra("classkey");
		curri_title = intent.getStringExtra("curri_title");
		part = intent.getStringExtra("part");
		gisuNum = intent.getStringExtra("gisuNum");
		gisuYear = intent.getStringExtra("gisuYear");
		
		setContentView(R.layout.lecture);
		setTitle("내강의실");
		setTitleButton((ImageButton) findViewById(R.id.leftImageButton),
				R.drawable.btn_clist);
		layout_down = (RelativeLayout) findViewById(R.id.layout_down);

		list = (ListView) findViewById(R.id.list);

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
											int position, long id)
			{
				isChkLecProgess = true;
				// Only the escapes for ?, & and = are turned back into characters; any other
				// percent escape stays encoded. Example: a%3Fb%3D1%26c%3D2 becomes a?b=1&c=2.
				final String movieUrl = lec_list.get(position).getMovieurl().replaceAll("%3F", "?").replaceAll("%26", "&").replaceAll("%3D", "=");// url
				
				// isHtml and isMp4 are set only by the click handler, so here they reflect the
				// most recently tapped item.
				if(isHtml)
				{
					// On Wi-Fi the URL opens at once in whatever app handles ACTION_VIEW.
					// Otherwise the user must first confirm mobile data use, and the second button
					// does nothing.
					if(Util.isWifiConnected(getParent()))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(movieUrl));
						startActivity(intent);
					}
					else
					{
						Util.alert(getParent(), getResources().getString(
								R.string.app_name),
								"3G/LTE로 접속할 경우 추가요금이 발생할 수 있습니다. 계속 진행하시겠습니까?", "예", "아니오",
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(
											DialogInterface dialog,
											int which)
									{
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri
												.parse(movieUrl));
										startActivity(intent);
									}
								}, new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(
											DialogInterface dia,
											int which)
									{

									}
								});
					}
				}
				if(isMp4&&playchk)
				{
					playchk=false;
				}
				return true;
			}
		});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									final int position, long id)
			{
				// Taps are ignored while mode_down is set.
				if (!mode_down)
				{
					isChkLecProgess = true;
					// URL, open flag and kind are read before lec_list is swapped for
					// StaticVars.lectureItems, so they come from the list the tap was made on.
					final String re_movieUrl = lec_list.get(position).getMovieurl().replaceAll("%3F", "?").replaceAll("%26", "&").replaceAll("%3D", "=");// url
					final String partOpenYN = lec_list.get(position).getPartOpenYN();
					final String get_kind = lec_list.get(position).getKind();
					lec_list = StaticVars.lectureItems;
					isMp4=false;
					isHtml=false;
					
					// Kind M marks an MP4 lecture and H an HTML5 one; any other kind clears both
					// flags.
					if(get_kind.equals("M"))
					{
						isMp4 = true;
					}
					else
					{
						isMp4 = false;
						if(get_kind.equals("H"))
						{
							isHtml=true;
						}
						else
						{
							isHtml=false;
						}
					}
					
					// Only an opened part of kind H starts Html5WebActivity. An opened part of
					// another kind does nothing on a short tap, and an unopened part shows a
					// message.
					if(partOpenYN.equals("Y"))//강의 오픈 여부
					{
						if(isHtml)//플레이어 타입 html5
						{
							if(Util.isWifiConnected(getParent()))
							{
								startActivity(new Intent(self,Html5WebActivity.class).putExtra("url", re_movieUrl).putExtra("loadyn", loadyn).putExtra("kind", get_kind).putExtra("subject", lec_list.get(position).getSubject()).putExtra("lec_lecname", lec_lecname));
							}
							else
							{
								Util.alert(getParent(), getResources().getString(
										R.string.app_name),
										"3G/LTE로 접속할 경우 추가요금이 발생할 수 있습니다. 계속 진행하시겠습니까?", "예", "아니오",
										new DialogInterface.OnClickListener()
										{

											@Override
											public void onClick(
													DialogInterface dialog,
													int which)
											{
												startActivity(new Intent(self,Html5WebActivity.class).putExtra("url", re_movieUrl).putExtra("loadyn", loadyn).putExtra("kind", get_kind).putExtra("subject", lec_list.get(position).getSubject()));
											}
										}, new DialogInterface.OnClickListener()
										{

											@Override
											public void onClick(
													DialogInterface dia,
													int which)
											{

											}
										});
							}
						}
					}
					else
					{
						Util.alertYes(getParent(), R.string.play_open_n_message);
					}
				}
			}
		});
		// Empty until the first lecture reply fills them.
		lec_list = new ArrayList<LectureItem>();
		down_list = new ArrayList<LectureItem>();
		
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(curri_title);
		
		btn_all = (ImageButton) findViewById(R.id.btn_all);
		btn_all.setOnClickListener(self);

		btn_lecdown = (ImageButton) findViewById(R.id.btn_lecdown);
		btn_lecdown.setOnClickListener(self);

		btn_del = (ImageButton) findViewById(R.id.btn_del);
		// Delete stays disabled until countChk sees at least one selected item.
		btn_del.setClickable(false);
		btn_del.setEnabled(false);
		btn_del.setOnClickListener(self);
		
		firebase_crashlytics();
		
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	// 강의 진도율 체크
	private void lecProgressCheck(String progress)
	{
		// Example: "87.5" shows the notice, while "100" or "100.0" shows nothing. A non-numeric
		// value throws NumberFormatException out of this method.
		float pr = Float.parseFloat(progress);
		if(pr < 100.0)
		{
			Util.alertYes(getParent(), R.string.lec_progress_check_msg);
			isChkLecProgess = false;
		}
		
	}
	
	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
			case R.id.leftImageButton:
				onBackPressed();
				break;

			case R.id.btn_all:
				// Does nothing before the first lecture reply has built the adapter.
				if (adapter == null)
				{
					break;
				}
				mode_all = !mode_all;
				// The count is rebuilt from zero by the countChk calls below, so earlier
				// selections are not counted twice.
				chk_cnt = 0;
				if (mode_all)
				{
					// Only items that have a URL are selected, matching how chk_total is counted,
					// so chk_cnt reaches chk_total and the icon switches to "deselect".
					for (LectureItem item : lec_list)
					{
						if (item.getMovieurl().length() > 0)
						{
							item.setSelected(true);
							countChk(true);
						}
					}
					adapter.notifyDataSetChanged();
					btn_all.setImageResource(R.drawable.btn_desel);
				}
				else
				{
					// Deselecting goes through clearDown, which unselects every item and disables
					// the download and delete buttons.
					clearDown();
					btn_all.setImageResource(R.drawable.btn_all);
				}
				break;

			case R.id.btn_lecdown:
				// The download starts at once on Wi-Fi or when CUser.pushchk is 1. Otherwise the
				// user must first confirm mobile data use.
				if(Util.isWifiConnected(getParent()))
				{
					makeChkList(true);
				}
				else if(CUser.pushchk==1)
				{
					makeChkList(true);
				}
				else
				{
					Util.alert(getParent(), "다운로드", "3G/LTE 네트워크를 사용할 경우 데이터 요금이 부과 될 수 있습니다.", "확인", "취소", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							makeChkList(true);
						}
					}, null);
				}
				break;

			case R.id.btn_del:
				// On confirm, makeChkList(false) only clears the selection through clearDown; this
				// path removes no files or download rows.
				Util.alert(getParent(), "다운로드 삭제", "삭제하시겠습니까?", "확인", "취소",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0,int arg1)
							{
								makeChkList(false);
							}
						}, null);
		
				break;
		}
	}

	/**
	 * Keeps chk_cnt and the buttons in step with the selection, and the count never drops below
	 * zero. Example with chk_total 3: selecting three items takes chk_cnt to 1, 2 and 3, and at 3
	 * mode_all turns true and the icon switches to deselect. Unselecting one takes it to 2 and
	 * restores the select-all icon. At zero, download and delete are both disabled.
	 */
	public void countChk(boolean isChk)
	{
		if (isChk)
		{
			++chk_cnt;
		}
		else if (chk_cnt > 0)
		{
			--chk_cnt;
		}
		if (chk_cnt == 0)
		{
			btn_del.setImageResource(R.drawable.btn_del_unable);
			btn_del.setEnabled(false);
			btn_del.setClickable(false);

			btn_lecdown.setImageResource(R.drawable.btn_lecdown_unable);
			btn_lecdown.setEnabled(false);
			btn_lecdown.setClickable(false);
		}
		else
		{
			btn_del.setImageResource(R.drawable.btn_del);
			btn_del.setEnabled(true);
			btn_del.setClickable(true);

			btn_lecdown.setImageResource(R.drawable.btn_lecdown);
			btn_lecdown.setEnabled(true);
			btn_lecdown.setClickable(true);

			if (chk_total == chk_cnt)
			{
				mode_all = true;
				btn_all.setImageResource(R.drawable.btn_desel);
			}
			else
			{
				mode_all = false;
				btn_all.setImageResource(R.drawable.btn_all);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Creates the cookie sync manager that onPause stops.
		CookieSyncManager.createInstance(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// The release pairs with the acquire in onResume, and nulling the field lets the next
		// resume take a fresh lock.
		if(wakelock!=null)
		{
			wakelock.release();
			wakelock = null;
		}
		Util.debug("pause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Unregisters only when a receiver was set, so destroying without one does nothing.
		if(playDataReceiver!=null)
		{
			unregisterReceiver(playDataReceiver);
			playDataReceiver=null;
		}
	}

	@Override
	protected void onResume()
	{
		// Re-arms playchk each time the activity returns to the front.
		playchk=true;
		if(alert!=null)
		{
			alert.dismiss();
		}
		super.onResume();
		// When CUser.dupe is set, the flag is cleared, this activity finishes and the parent opens
		// LoginActivity. The lecture request below still runs.
		if(CUser.dupe)
		{
			CUser.dupe=false;
			finish();
			getParent().startActivity(new Intent(self, LoginActivity.class));
		}
		
		
		// With an empty user id the lecture request waits 2000 ms, otherwise it goes out at once.
		// Either way the reply arrives in onResponseReceived with code 2.
		if(CUser.userid.length()==0)
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					_api.lecture(classkey, gisuYear, gisuNum,part, context, callback);					
				}
			}, 2000);
		}
		else
		{
			_api.lecture(classkey, gisuYear, gisuNum,part, context, callback);
		}
		
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness until onPause releases
		// it.
		if(wakelock==null)
		{
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"wakelock");
			wakelock.acquire();
		}
		
	}

	/**
	 * Back goes to the hosting group's own back stack instead of finishing this activity.
	 */
	@Override
	public void onBackPressed()
	{
		((XActivityGroup)getParent()).group.back();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public void initialize()
	{

	}

	@Override
	public void onResponseReceived(int rscode, Object e)
	{
		// Only NullPointerException is caught and logged; any other exception thrown while
		// handling a reply leaves this method.
		try
		{
			switch (rscode)
			{
				case 13: // 공통 코드
					if(e != null)
					{
						PublicCodeInfo publiccodeinfo = (PublicCodeInfo)e;
						
						// Stores the common code values in static fields shared across the app.
						StaticVars.cdeIp = publiccodeinfo.cde_ip;
						StaticVars.smPort = publiccodeinfo.smPort;
						StaticVars.rdpPort = publiccodeinfo.rdpPort;
						StaticVars.userID = publiccodeinfo.userID;
						StaticVars.userPW = publiccodeinfo.userPW;
						
					}
					else
					{
						Util.PopupMessage(getParent(), getResources().getString(R.string.api_http_alert));
					}
					break;
					
				case 2: // 강의 정보
					if(e != null)
					{
						Lecture watching_info = (Lecture)e;
						
						TextView tv_title = (TextView) findViewById(R.id.tv_title);
						tv_title.setText(watching_info.subject);
						TextView tv_total = (TextView) findViewById(R.id.tv_study_total);
						tv_total.setText("/"+Util.toDisplayTime(watching_info.totaltime));
					
						TextView tv_current = (TextView) findViewById(R.id.tv_study_current);
						tv_current.setText(Util.toDisplayTime(watching_info.studytime));
	
						TextView tv_per = (TextView) findViewById(R.id.tv_progress_per);
						tv_per.setText(watching_info.progress+"%");
						
						final ProgressBar progress = (ProgressBar)findViewById(R.id.progress_lecture);
						// The progress string is parsed as a double and truncated, so "87.9" fills
						// the bar to 87.
						progress.setProgress((int)Double.parseDouble(watching_info.progress));
	
						btn_play = (ImageView) findViewById(R.id.btn_play);
						lec_lecname = watching_info.lec_lecname;
						loadyn = watching_info.loadyn;
						
						//중복 로그인 체크
						if(watching_info.bIs_login_dup.equals("1"))
						{
							// A value of "1" opens a dialog that only OK closes. OK clears
							// CUser.mno, the WebView cookies and the helper's cookies, then calls
							// logout().
							AlertDialog.Builder dialog = new AlertDialog.Builder(context,R.style.MyAlertDialogStyle);
							dialog.setMessage("중복 로그인되었습니다.");
							dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									CUser.mno="";
									cookieManager = CookieManager.getInstance();
									cookieManager.removeAllCookie();
									hh.clearCookie();
									logout();
								}
							});
							dialog.setCancelable(false);
							dialog.create().show();
						}
						//중복 로그인 체크 end
						
						if(isChkLecProgess)
						{
							// Runs the progress check only after an item tap, then lowers the
							// flag.
							lecProgressCheck(watching_info.progress);
							
							isChkLecProgess = false;
						}
						
						if(watching_info.kind.equals("C"))
						{
							isCDE=true;
						}
						else
						{
							isCDE=false;
						}
						
						if(watching_info.lecture.size()>0)
						{
						// The list is rebuilt only when the reply has lectures; an empty reply
						// keeps the previous list and adapter.
						AdapterItemManager.AddLecture(watching_info.lecture);
						lec_list = StaticVars.lectureItems;
						chk_total = 0;
						db_manager = new DBmanager(self, "UserInfo.db");
						db=db_manager.getReadableDatabase();
						
						for (LectureItem item : lec_list)
						{
							Log.d("passone","page:"+item.getPage()+"/ lec_part:"+item.getPart()+"/ kind:"+item.getKind()+"/ part_open_yn:"+item.getPartOpenYN());
							if (item.getMovieurl().length() > 0)
							{
									// An item counts as downloaded when the download table has a
									// row with its computed file name. That name is then set on
									// the item, so makeChkList skips it.
									String filename = CUser.userid+"/"+classkey+"_"+ gisuYear+"_"+gisuNum+"_"+ item.getPart()+".mp4";
									Cursor c = db.query("download", new String[]{"filename"}, "filename=?", new String[]{filename}, null, null, null);
									try
									{
										if(c.getCount() > 0)
										{
											Log.d("passone","exist file");
											item.setFilename(filename);
										}
									}
									catch (Exception ex)
									{
		
									}
	
								c.close();
								// chk_total counts every item with a movie URL, downloaded or not,
								// matching what select-all selects.
								chk_total++;
	
							}
						}
	
						if(db != null){
		        			db.close();
		        		}
						
						// With no downloadable items, select-all is made unclickable.
						if(chk_total == 0)
						{
							btn_all.setClickable(false);
							
						}
	
						// The adapter receives the same user/class_year_number prefix used for the
						// file names above.
						adapter = new LectureListAdapter(self, lec_list, CUser.userid + "/" + classkey + "_" + gisuYear + "_" + gisuNum,gisuYear,gisuNum,classkey,part,isMp4);
						list.setItemsCanFocus(false);
						list.setAdapter(adapter);
						}
						
						//play_status update
						db_manager = new DBmanager(self, "UserInfo.db");
		        		db=db_manager.getReadableDatabase();
						
						// Saved play records are read in rowid order and only the first is sent;
						// its _id is kept in progress_id for case 5.
						Cursor cursor = db.rawQuery("SELECT * FROM lecture_progress ORDER BY rowid",null);
		            	Util.debug("count"+cursor.getCount());
		            	
		            	// These locals hide the fields of the same names inside this case, so the
		            	// fields classkey and part keep their values.
		            	String classkey ="";
		            	String part ="";
		            	String gyear ="";
		            	String gnum ="";
		            	String userid ="";
		            	String playtime ="";
		            	String status ="";
		            	String position ="";
		            	String page ="";
		            	try{
		            	if(cursor.getCount()!=0 && cursor.moveToFirst())
		            	{
		             		classkey = cursor.getString(cursor.getColumnIndex("classkey")) ;
		             		part = cursor.getString(cursor.getColumnIndex("part")) ;
		             		gyear = cursor.getString(cursor.getColumnIndex("gyear")) ;
		             		gnum = cursor.getString(cursor.getColumnIndex("gnum")) ;
		             		userid = cursor.getString(cursor.getColumnIndex("userid")) ;
		             		playtime = cursor.getString(cursor.getColumnIndex("playtime")) ;
		             		status = cursor.getString(cursor.getColumnIndex("status")) ;
		             		position = cursor.getString(cursor.getColumnIndex("position")) ;
		             		page = cursor.getString(cursor.getColumnIndex("page")) ;
		             		progress_id = cursor.getString(cursor.getColumnIndex("_id")) ;
		             		
		             		_api.play_status(userid, status, classkey, part, playtime, position, page, gyear, gnum, context, callback);
		        		}
		            	}
		            	catch(Exception ex){
		            		
		            	}
		            	cursor.close();
		            	if(db != null){
		            		db.close();
		            	}
					}
					else
					{
						Util.PopupMessage(getParent(), getResources().getString(R.string.api_http_alert));
					}
					// Common codes are requested after every lecture reply, even a failed one, and
					// come back as code 13.
					_api.PublicCode(context, callback);
					break;
					
				case 3: // 다운로드 URL: the file goes to the download path, its row to the download table
					// A reply is used only while the download dialog is still open. After a cancel
					// the dialog is null, and the chain stops here.
					if(e != null && dialog != null && ((Download)e).url != null)
					{
						// down_cnt still points at the item this URL was requested for, because it
						// only advances in onDone.
						final String part = down_list.get(down_cnt).getPart();
						final String name = CUser.userid+"/"+classkey+"_"+ gisuYear+"_"+gisuNum+"_"+ part+".mp4";
						drmdownload = new DownLoad(((Download)e).url, new File(Util.getDownloadPath(name)), new Handler(), new DownLoad.Listener()
						{
							public void onProgress(long done, long total)
							{
								// Example: done 512 of total 2048 gives 25 percent, and a zero
								// total shows 0. The product is computed in long, so large sizes
								// do not overflow before the division.
								int per = total > 0 ? (int)(done * 100 / total) : 0;
								down_progress.setProgress(per);
								tv_progress.setText(per + "%");
							}

							public void onDone(boolean ok)
							{
								// If the user cancelled, nothing is recorded and no further item
								// is requested.
								if(dialog == null)
									return;
								// A failed file ends the run with a message, and later items are
								// not tried.
								if(!ok)
								{
									mode_complete = true;
									tv_result.setText("다운로드에 실패했습니다.");
									return;
								}
								db = new DBmanager(self, "UserInfo.db").getWritableDatabase();
								db.execSQL("insert into download (classkey, gyear, gnum, part, subject, filename, curri_title) values (?,?,?,?,?,?,?)",
										new Object[] { classkey, gisuYear, gisuNum, part, lecname, name, curri_title });
								db.close();
								// Every list item with the same part gets the new file name, so it
								// now counts as downloaded.
								for (LectureItem item : lec_list)
								{
									if (item.getPart().equals(part))
										item.setFilename(name);
								}
								down_cnt++;
								downloadNext();
							}
						});
					}
					else if(dialog != null)
					{
						// With no URL, the server's message is shown, or the generic HTTP alert
						// when the reply is null; the run ends.
						mode_complete = true;
						tv_result.setText(e == null ? getResources().getString(R.string.api_http_alert) : ((Download)e).message);
					}
					break;

				case 5: // 재생 상태 전송
					if(e != null)
					{
						ApiResult response = (ApiResult)e;
	
						// The sent record is removed only when the server answers
						// exactly "OK" after trimming. On any other answer it stays and is sent
						// again on the next lecture response; other rows follow on later responses.
						if(response.result.trim().equals("OK"))
						{
							db_manager = new DBmanager(this,"UserInfo.db");
			        		db=db_manager.getWritableDatabase();
							db.execSQL("delete from lecture_progress where _id = ?", new Object[] { progress_id });
			        		db.close();
						}
					}
					else
					{
						Util.PopupMessage(getParent(), getResources().getString(R.string.api_http_alert));
					}
					break;
	
				}

		}catch (NullPointerException ex) {
			Log.d("passone",ex.toString());
		}
	}

	/**
	 * Collects selected items that have no stored file name yet, and resets the counters and downloads
	 * them when there is anything to fetch. A false argument just clears all selections.
	 */
	public void makeChkList(boolean is_down)
	{
		// down_list is cleared on both paths, so a delete request also drops any pending download
		// list.
		down_list.clear();
		if (is_down)
		{
			for (LectureItem item : lec_list)
			{
				if (item.isSelected())
				{
					// Items that already have a stored file name are skipped, so parts already
					// downloaded are not fetched again.
					if (item.getFilename().length() == 0)
					{
						down_list.add(item);
					}
				}
			}
			// When no selected item needs downloading, nothing happens and the selection stays.
			if (down_list.size() > 0)
			{
				down_cnt = 0;
				data_array="";
				downloadNext();
			}
		}
		else
		{
			clearDown();
		}
	}
	/** Downloads the next item of down_list that has no file yet, in the progress dialog; at the end the list is cleared. */
	private void downloadNext()
	{
		// Example: with three items where the second already has a file, after the first finishes
		// down_cnt moves from 1 to 2 and the third is requested next.
		while (down_cnt < down_list.size() && down_list.get(down_cnt).getFilename().length() > 0)
			down_cnt++;
		// Reaching the end marks the run complete, fills the total bar and clears the selection.
		// The dialog stays open for the user to close.
		if (down_cnt == down_list.size())
		{
			mode_complete = true;
			total_progress.setProgress(down_cnt);
			tv_result.setText("다운로드가 완료되었습니다.");
			clearDown();
			return;
		}
		lecname = down_list.get(down_cnt).getSubject();
		// Each item gets a fresh dialog, and the old one is dismissed first so only one is on
		// screen.
		if (dialog != null)
			dialog.dismiss();
		showDownload();
		// The reply comes back as code 3 in onResponseReceived.
		_api.download(classkey, gisuYear, gisuNum, down_list.get(down_cnt).getPart(), CUser.userid, context, callback);
	}

	private void showDownload()
	{
		// Built on the parent context and not cancelable, so only its cancel button closes it.
		dialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.down_dialog);
		dialog.setCancelable(false);

		tv_total = (TextView) dialog.findViewById(R.id.tv_total);
		tv_subject = (TextView) dialog.findViewById(R.id.tv_subject);
		tv_progress = (TextView) dialog.findViewById(R.id.tv_progress);
		tv_result = (TextView) dialog.findViewById(R.id.tv_result);
		tv_result.setText("");

		down_progress = (ProgressBar) dialog.findViewById(R.id.down_progress);

		total_progress = (ProgressBar) dialog.findViewById(R.id.total_progress);
		total_progress.setMax(down_list.size());
		total_progress.setProgress(down_cnt);
		// Example: the second of four items shows ( 2/4 ) and sets the total bar to 1.
		tv_total.setText("전체 ( " + (down_cnt + 1) + "/" + down_list.size() + " )");
		tv_subject.setText(lecname);

		btn_dcancel = (ImageButton) dialog.findViewById(R.id.btn_dcancel);
		btn_dcancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel stops a running transfer only while the run has neither completed nor
				// failed. Nulling dialog then makes any late reply or onDone ignore the run.
				dialog.dismiss();
				if(drmdownload != null)
				{
					if(mode_complete==false)//진행중 다운로드 취소 
					{
						drmdownload.drm_download_cancel();
					}
				}
				mode_complete = false;
				dialog = null;
			}
		});
		dialog.show();
	}
	
	/**
	 * Unselects every item; each countChk(false) call steps the count down, and at zero the
	 * buttons are disabled. It then empties down_list and resets both counters. It calls
	 * adapter.notifyDataSetChanged, so it needs the adapter built by a lecture reply.
	 */
	public void clearDown()
	{
		for (LectureItem item : lec_list)
		{
			item.setSelected(false);
			countChk(false);
		}
		down_list.clear();
		
		Log.d("passone","downlist clear");

		adapter.notifyDataSetChanged();
		down_cnt = 0;
		chk_cnt = 0;
		
	}
	
	//FireBase check 
		public void firebase_crashlytics()
		{
			// Tags crash reports with the user id, Wi-Fi state, CUser.mno, device brand and model,
			// and this class's name; onCreate runs it once.
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setUserId(CUser.userid);
			crashlytics.setCustomKey("userid", CUser.userid);
			crashlytics.setCustomKey("WIFI_check", Util.isWifiConnected(context));
			crashlytics.setCustomKey("MNO", CUser.mno);
			crashlytics.setCustomKey("Version", -1);
			crashlytics.setCustomKey("Mode", "release");
			crashlytics.setCustomKey("Build", Build.BRAND);
			crashlytics.setCustomKey("Model", Build.MODEL);
			crashlytics.setCustomKey("now_class", this.getClass().getSimpleName().trim());
		}
}
