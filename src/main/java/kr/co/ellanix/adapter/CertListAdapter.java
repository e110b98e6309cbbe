/*
 * Feeds a ListView with IconTextItem rows and keeps track of one highlighted row. Items are kept
 * in mItems, either added one by one or replaced as a whole list. For each position, getView
 * either builds a new IconTextView or rewrites the three text slots of a recycled one, then sets
 * the background by comparing the position with selectedPos. A Cursor can be stored on the
 * adapter, but nothing here reads it.
 */
package kr.co.ellanix.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import kr.co.ellanix.model.IconTextItem;
import kr.co.ellanix.model.IconTextView;

public class CertListAdapter extends BaseAdapter {

  private Context mContext;
  /**
   * While false, recycled views are reused; when true, getView builds a fresh view for every row.
   */
  private boolean isSetCertlist = false;

  private List<IconTextItem> mItems = new ArrayList<IconTextItem>();
  /**
   * Each newly built row view is appended here; a recycled view is not added again.
   */
  private List<IconTextView> iconviews = new ArrayList<IconTextView>();

  /**
   * -1 means no row is highlighted, since no position can equal it.
   */
  private int selectedPos = -1;
  
  private Cursor cursor = null;

  public CertListAdapter( Context context ) {
    mContext = context;
  }

  public void addItem( IconTextItem it ) {
    mItems.add(it);
  }

  public void removeItem( int position ) {
    mItems.remove( position );
  }
  
  /**
   * Replaces the list reference without calling notifyDataSetChanged, so the caller has to trigger
   * the redraw.
   */
  public void setListItems( List<IconTextItem> list ) {
    mItems = list;
  }

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public Object getItem(int position) {
    return mItems.get(position);
  }

  @Override
  public long getItemId( int position ) {
    return position;
  }

  public boolean areAllItemsSelectable() {
    return false;
  }

  /**
   * A position outside mItems counts as not selectable instead of throwing.
   */
  public boolean isSelectable( int position ) {
    try {
      return mItems.get(position).isSelectable();
    } catch ( IndexOutOfBoundsException ex ) {
      return false;
    }
  }

  public void setSelectedPosition( int pos ) {
    selectedPos = pos;
    // Makes the list call getView again, so the previous row loses the highlight and the new row
    // gains it.
    notifyDataSetChanged();
  }

  public int getSelectedPosition() {
    return selectedPos;
  }
  
  public void setCursor(Cursor result) {
  	this.cursor = result;
  }
  
  public Cursor getCursor() {
  	return this.cursor;
  }
  
  @Override
  public View getView( int position, View convertView, ViewGroup parent ){
    IconTextView itemView;
    final IconTextItem cur = mItems.get(position);

    if ( convertView == null || isSetCertlist ) {
      itemView = new IconTextView( mContext, cur );
      // Set a bindData after xml set and add binddata at List
      iconviews.add(itemView);
      
    } else {
      itemView = (IconTextView)convertView;

      SpannableStringBuilder str1 = new SpannableStringBuilder();

      str1.append( cur.getData(0) );
      str1.setSpan( new StyleSpan( android.graphics.Typeface.BOLD ), 0, cur.getData(0).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

      itemView.setText( 0, str1.toString() );
      itemView.setText( 1, cur.getData(1) );
      itemView.setText( 2, cur.getData(2) );

    }

    // Both branches set the colour because a recycled view may still carry the highlight of the
    // row it showed before.
    if ( selectedPos == position ) {
      itemView.settingbackgroundcolor( true );
    } else {
      itemView.settingbackgroundcolor( false );
    }

    return itemView;
  }


}
