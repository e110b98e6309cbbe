/*
 * Shows notice subjects in a short list whose row count depends on screen density: at most two
 * rows when density is 240 or less, otherwise at most four. Each row inflates notice_item and
 * fills only its subject text from the notice at that position.
 */
package kr.co.ellanix.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.ellanix.R;
import kr.co.ellanix.container.NoticeItem;

public class NoticeAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	Context context;
	ArrayList< NoticeItem > list;
    SQLiteDatabase db;
    DBmanager db_manager;
    int gubun = 0;
	boolean mode_down = false;
	int density;
    public NoticeAdapter( Context context, ArrayList< NoticeItem > list, int density )
    {
    	this.context = context;
    	this.list = list;
        this.density = density;
    }

    public void setList(ArrayList< NoticeItem > _list)
    {
    	list = _list;
    }

	@Override
	public int getCount() {
		// With density 320 and five notices, the else branch returns 4, so only the first four
		// notices are displayed.
		if( density <= 240 ) {
			if( list.size() > 2 )
				return 2;
			else
				return list.size();
		} else {
			if( list.size() > 4 )
				return 4;
			else
				return list.size();
		}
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
		// Positions stay below the capped count, so only the head of the list is ever read.
		final NoticeItem item = list.get( position );
		View view = null;
		if( convertView == null )
			view = (LinearLayout)LayoutInflater.from( context ).inflate( R.layout.notice_item, parent, false );
		else
			view = convertView;
		TextView tv_subject = (TextView)view.findViewById(R.id.tv_subject);
		tv_subject.setText(item.getBrdSubject());

		return view;
	}
}
