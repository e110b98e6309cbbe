/*
 * Binds a list of lecture items to list rows, one lec_chkitem row per item, showing subject, page
 * number, studied and total time and a progress percentage. A download mode set through setMode
 * shows a checkbox on rows that have a movie URL. Ticking it writes the selection back into the
 * item and, when the hosting context is exactly MyLectureActivity, reports the change through
 * countChk. setList only replaces the list reference and does not call notifyDataSetChanged.
 */
package kr.co.ellanix.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import kr.co.ellanix.MyLectureActivity;
import kr.co.ellanix.R;
import kr.co.ellanix.common.Util;
import kr.co.ellanix.container.LectureItem;

public class LectureListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	Context context;
	ArrayList< LectureItem > list;
    SQLiteDatabase db;
    DBmanager db_manager;
    String classidx;
    String gisuYear;
    String gisuNum;
    int gubun = 0;
	String classkey;
	String part;
	boolean mode_down = false;
	boolean isMp4;
    /**
     * Keeps the context, list and class identifiers; classidx later forms a movie file name, and
     * isMp4 decides whether the download icon shows on every row.
     */
    public LectureListAdapter( Context context, ArrayList< LectureItem > list, String classidx,String gisuYear, String gisuNum,String classkey,String part,boolean isMp4)
    {
    	this.context = context;
    	this.list = list;
        this.classidx = classidx;
        this.gisuYear = gisuYear;
        this.gisuNum = gisuNum;
        this.part = part;
        this.isMp4 = isMp4;
        this.classkey = classkey;
    }
    public void setList(ArrayList< LectureItem > _list)
    {
    	list = _list;
    }
	/**
	 * Rows pick up the new mode only when they are bound again.
	 */
	public void setMode(boolean ischeck)
	{
		mode_down = ischeck;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reads straight from the list; a position at or past its size throws
		// IndexOutOfBoundsException.
		final LectureItem item = list.get( position );
		View view = null;
		if( convertView == null )
		{
			view = (LinearLayout)LayoutInflater.from( context ).inflate( R.layout.lec_chkitem, parent, false );
		}
		else
			view = convertView;
		final CheckBox chk_item = (CheckBox)view.findViewById(R.id.chk_item);
		TextView tv_lec_current = (TextView)view.findViewById(R.id.tv_lec_current);
		TextView tv_lec_per = (TextView)view.findViewById(R.id.tv_lec_per);
		TextView tv_lec_total = (TextView)view.findViewById(R.id.tv_lec_total);
		TextView tv_subject = (TextView)view.findViewById(R.id.tv_subject);
		TextView tv_page = (TextView)view.findViewById(R.id.tv_page);
		ImageView iv_down = (ImageView)view.findViewById(R.id.iv_down);
		ImageView btn_play = (ImageView)view.findViewById(R.id.btn_play);
		view.setTag(R.id.chk_item, chk_item);
		// Recycled rows still carry the previous item's checkbox state, so it is reset from the
		// item on every bind.
		chk_item.setChecked(item.isSelected());
		chk_item.setFocusable(false);
		if(!isMp4){
			iv_down.setVisibility(View.INVISIBLE);
		}else{
			iv_down.setVisibility(View.VISIBLE);
		}
		// In download mode only items with a non-empty movie URL get a checkbox; outside download
		// mode the checkbox is always hidden.
		if(mode_down)
		{
			chk_item.setVisibility(View.VISIBLE);
			if ( item.getMovieurl().length() == 0 )
			{
				chk_item.setVisibility( View.GONE );
				btn_play.setVisibility(View.GONE);
			}
			else
			{
				chk_item.setVisibility(View.VISIBLE);
				btn_play.setVisibility(View.VISIBLE);
			}
		}
		else
			chk_item.setVisibility(View.GONE);
		// Runs after the download-mode block, so partOpenYN alone decides the final visibility of
		// the play button.
		if(item.getPartOpenYN().equals("Y"))
		{
			btn_play.setVisibility(View.VISIBLE);
		}
		else{
			btn_play.setVisibility(View.GONE);
		}
		tv_subject.setText(item.getSubject());
		// Shows the page number minus one, padded to two digits when the result is a single digit:
		// page "5" gives "04", page "12" gives "11". A non-numeric page throws
		// NumberFormatException.
		String page = String.valueOf(Integer.parseInt(item.getPage())-1);
		if(Integer.parseInt(page) / 10 == 0)
		{
			page = "0"+page;
		}
		else
			page = String.valueOf(page);
		tv_page.setText(page);
		tv_lec_current.setText(Util.toDisplayTime(item.getPageStudyTime()));
		tv_lec_total.setText("/"+Util.toDisplayTime(item.getPageTotalTime()));
		tv_lec_per.setText(item.getProgress()+"%");

		// Only an exact "100" switches the percentage to the completed background.
		if(item.getProgress().equals("100"))
		{
			tv_lec_per.setBackgroundResource(R.drawable.i_prt2);
		}
		else
			tv_lec_per.setBackgroundResource(R.drawable.i_prt);
		String movieName = classidx+"_"+item.getPart()+".mp4";
		File movie = new File(Util.getDownloadPath(movieName));
		String path = item.getFilename();
		// A new listener is attached on each bind, so it always updates the item currently shown
		// in this recycled row.
		chk_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				item.setSelected(chk_item.isChecked());

				// Compares the exact class, so a subclass of MyLectureActivity would not be
				// notified.
				if(context.getClass() == MyLectureActivity.class)
				{
					((MyLectureActivity)context).countChk(item.isSelected());
				}
			}
		});

		return view;
	}
}
