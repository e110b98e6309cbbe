/*
 * Vertical LinearLayout that builds three black TextViews from the three data slots of an
 * IconTextItem, in order, and bolds the first. The caller repaints the background for the selected
 * state with settingbackgroundcolor.
 */
package kr.co.ellanix.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The view of an IconTextItem: its three texts, one under the other, highlighted when selected.
 */
public class IconTextView extends LinearLayout {
	private final TextView[] mText = new TextView[3];

	public IconTextView(Context context, IconTextItem item) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(24, 16, 24, 16);
		// Reads getData at indexes 0 to 2, which matches both IconTextItem constructors, since
		// each fills exactly three slots.
		for (int i = 0; i < mText.length; i++) {
			mText[i] = new TextView(context);
			mText[i].setTextColor(Color.BLACK);
			addView(mText[i]);
			setText(i, item.getData(i));
		}
		mText[0].setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void setText(int index, String data) {
		mText[index].setText(data);
	}

	public void settingbackgroundcolor(boolean selected) {
		setBackgroundColor(selected ? Color.rgb(0xBB, 0xDE, 0xFB) : Color.WHITE);
	}
}
