package kr.co.ellanix.ui;

import android.content.Context;
import android.view.View;

/**
 * The page indicator of the banner flow; MainActivity declares it and calls nothing on it.
 */
public class CircleFlowIndicator extends View {
	/**
	 * Only the code constructor exists, so layout XML cannot inflate this view.
	 */
	public CircleFlowIndicator(Context context) {
		super(context);
	}
}
