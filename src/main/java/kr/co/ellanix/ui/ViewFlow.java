package kr.co.ellanix.ui;

import android.content.Context;
import android.view.View;

/**
 * The main screen's banner flow; MainActivity declares it and calls nothing on it.
 */
public class ViewFlow extends View {
	/**
	 * Only the code constructor exists, so layout XML cannot inflate this view.
	 */
	public ViewFlow(Context context) {
		super(context);
	}
}
