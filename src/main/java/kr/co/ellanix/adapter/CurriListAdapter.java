/*
 * Shows a curriculum as an expandable list. Each CurriculumItem is a group (a week), and its
 * curriculum list supplies the child rows (subjects). The adapter records which groups are open in
 * groupStatus. Expand and collapse listeners, installed on the list by the constructor, fill that
 * record, and getGroupView reads it to choose the plus or minus icon. Both row builders inflate a
 * layout once and cache its views in a holder stored as the view tag. They then set text,
 * background and visibility from the item's attendance fields.
 */
package kr.co.ellanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import kr.co.ellanix.R;
import kr.co.ellanix.container.CurriculumItem;

public class CurriListAdapter extends BaseExpandableListAdapter {

  private List<CurriculumItem> citem;
  private ExpandableListView list;
  private Context mContext;

  /**
   * Holds one slot per group: 1 when expanded, 0 when collapsed. It is sized once in the
   * constructor, so the number of groups must not change afterwards.
   */
  private int[] groupStatus;

  public CurriListAdapter(  Context context, ExpandableListView list, List<CurriculumItem> info ) {
    super();

    mContext = context;
    citem = info;
    this.list = list;

    groupStatus = new int[citem.size()];
    // Must run after groupStatus is allocated, because the listeners write into it.
    setListEvent();

  }

  private void setListEvent() {

    list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

	    @Override
	    public void onGroupExpand(int groupPosition) {

	      groupStatus[groupPosition] = 1;

	    }
	  });

    list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

	    @Override
	    public void onGroupCollapse(int groupPosition) {

	      groupStatus[groupPosition] = 0;

	    }
	  });
  } // setListEvent()

  @Override
  public String getChild( int groupPosition, int childPosition ) {
    // Returns the subject string rather than the child object.
    return citem.get(groupPosition).curriculum.get(childPosition).subject;
  }

  @Override
  public long getChildId( int groupPosition, int childPosition ) {
    return 0;
  }

  @Override
  public View getChildView( int groupPosition, final int childPosition,
			    boolean isLastChild, View convertView, ViewGroup parent ) {

    // 어댑터는 보여줄 컨텐츠에 따라서 매른 종류로 구분된다.
    // 컨텐츠에 따른 cell의 종류가 여러개 일경우에는 getviewtype 을 재정의 해주어야 하는데 현재는 해당사항 없음
    // convertView가 없는 경우 아래 블록이 호출 된다.

    ChildHolder holder;

    if ( convertView == null ) {
      //쟈바 코드로 custom xml 생성해서 넣는 코드
      LayoutInflater inflater = LayoutInflater.from(mContext);
      convertView = inflater.inflate( R.layout.curri_item, null );
      //cellview 홀더 생성
      holder = new ChildHolder();
      //custom view의 소스를 직접참조
      holder.tv_subject = (TextView) convertView.findViewById( R.id.tv_subject );
      holder.tV_progress = (TextView) convertView.findViewById( R.id.tv_progress );
      // Storing the holder as the tag lets a recycled view skip the findViewById lookups.
      convertView.setTag(holder);

    } else {
      holder = (ChildHolder)convertView.getTag();
    }

    String attend = citem.get(groupPosition).curriculum.get(childPosition).attendok;
    String attonline = citem.get(groupPosition).curriculum.get(childPosition).attonline;

    // When both flags are known and attonline is "0", attend is shown as an absence badge ("0",
    // red) or a presence badge ("1", green), and the badge is hidden for other values. Any other
    // attonline shows the progress as a percentage, e.g. progress 75 gives "75%".
    if (attend != null && attonline != null) {
	    if (attonline.equals("0")) {
	      if (attend.equals("0")) {
		holder.tV_progress.setText("결석");
		holder.tV_progress.setBackgroundResource(R.drawable.i_prt_red);
		holder.tV_progress.setVisibility(View.VISIBLE);
	      } else if (attend.equals("1")) {
		holder.tV_progress.setText("출석");
		holder.tV_progress.setBackgroundResource(R.drawable.i_prt_green);
		holder.tV_progress.setVisibility(View.VISIBLE);
	      } else {
		// Each branch sets visibility explicitly because a recycled row may still show the badge
		// of an earlier child.
		holder.tV_progress.setVisibility(View.GONE);
	      }
	    } else {
	      holder.tV_progress.setVisibility(View.VISIBLE);
	      holder.tV_progress.setText(citem.get(groupPosition).curriculum.get(childPosition).progress+"%");
	      holder.tV_progress.setBackgroundResource(R.drawable.i_prt);
	    }
    } else {
	    //판별 불가.
	    if ("1".equals(attonline)) {
	      // With attend or attonline missing, only attonline "1" still shows the progress
	      // percentage; every other case hides the badge.
	      holder.tV_progress.setVisibility(View.VISIBLE);
	      holder.tV_progress.setText(citem.get(groupPosition).curriculum.get(childPosition).progress+"%");
	      holder.tV_progress.setBackgroundResource(R.drawable.i_prt);
	    } else {
	      holder.tV_progress.setVisibility(View.GONE);
	    }
    }

    holder.tv_subject.setText(citem.get(groupPosition).curriculum.get(childPosition).subject);

    return convertView;
  }

  class ChildHolder {
    TextView tv_subject;
    TextView tV_progress;
  }

  @Override
  public int getChildrenCount( int groupPosition ) {

    // A group with a null curriculum list counts as having no children.
    if (citem.get(groupPosition).curriculum != null)
      return citem.get(groupPosition).curriculum.size();
    else return 0;

  }

  @Override
  public Object getGroup( int groupPosition ) {

    return citem.get(groupPosition);
  }

  @Override
  public int getGroupCount() {

    return citem.size();
  }

  @Override
  public long getGroupId( int groupPosition ) {

    return groupPosition;
  }

  @Override
  public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent ) {

    GroupHolder holder;


    if ( convertView == null ) {
	    // 태그가 등록된 cell view 가 없기 때문에 커스텀 레이아웃을 만들고 태그에 대한 처리를 한다.
	    //쟈바 코드로 custom xml 생성해서 넣는 코드
	    LayoutInflater inflater = LayoutInflater.from(mContext);
	    convertView = inflater.inflate(R.layout.curri_group_item, null);
	    //cellview 홀더 생성

	    holder = new GroupHolder();
	    //custom view의 소스를 직접참조
	    holder.iv_attend = (ImageView) convertView.findViewById( R.id.iv_attend );
	    holder.tv_subject = (TextView) convertView.findViewById( R.id.tv_subject );
      holder.tv_attonline = (TextView) convertView.findViewById( R.id.tv_attonline );
	    holder.iv_folder = (ImageView) convertView.findViewById( R.id.iv_folder );

	    //홀더를 태그로 지정하는 부분
	    convertView.setTag( holder );
    } else {
	    //재사용되는 뷰의 태그에서 홀더를 가져온다.
	    holder = (GroupHolder) convertView.getTag();
    }

    // The attendance mark is shown only when getAttandance() returns "2".
    if (citem.get(groupPosition).getAttandance().equals("2")) {
      holder.iv_attend.setVisibility(View.VISIBLE);
    } else {
      holder.iv_attend.setVisibility(View.GONE);
    }

    // Reads the state recorded by the expand and collapse listeners rather than the isExpanded
    // argument.
    if ( groupStatus[groupPosition] == 0 )
      holder.iv_folder.setImageResource( R.drawable.btn_plus );
    else
      holder.iv_folder.setImageResource( R.drawable.btn_minus );

    String attonline = citem.get(groupPosition).getAttOnline();

    if (attonline != null) {
	    // "0" labels the week as in-person attendance and "3" as an attendance class; any other
	    // value or null hides the label.
	    if ( attonline.equals("0") || attonline.equals("3") ) {
        holder.tv_attonline.setVisibility(View.VISIBLE);
        if (attonline.equals("0"))
          holder.tv_attonline.setText("대면출석");
        else
          holder.tv_attonline.setText("출석수업");
	    } else {
        holder.tv_attonline.setVisibility(View.GONE);
	    }
    } else {
	    holder.tv_attonline.setVisibility(View.GONE);
    }

    holder.tv_subject.setText(citem.get(groupPosition).getWeekName());

    return convertView;
  }

  class GroupHolder {
    ImageView iv_attend;
    TextView tv_subject;
    TextView tv_attonline;
    ImageView iv_folder;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public boolean isChildSelectable( int groupPosition, int childPosition ) {
    // Every child row can be clicked.
    return true;
  }

}
