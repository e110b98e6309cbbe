package kr.co.ellanix.common;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The lecture player's WebView inside a layout that also holds the full-screen video view, and
 * the study timer whose time is reported to the server.
 */
public class HTML5WebView extends WebView {
	private final FrameLayout mLayout;
	private final FrameLayout mCustomViewContainer;
	private String mLoad = "N";
	/**
	 * elapsedRealtime counts through sleep and ignores wall-clock changes, so the timer never
	 * jumps.
	 */
	private long mSaveTime = SystemClock.elapsedRealtime();

	public HTML5WebView(Context context) {
		super(context);
		mLayout = new FrameLayout(context);
		// The WebView lives in mLayout: screens add getLayout(), not this view, since a view can
		// have only one parent.
		mLayout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mCustomViewContainer = new FrameLayout(context);
		// Hidden until a full-screen video is shown.
		mCustomViewContainer.setVisibility(GONE);
		mLayout.addView(mCustomViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** "Y" when the lecture's page is loaded from the server's progress, as Lecture.loadyn says. */
	public void setLoad(String loadyn) {
		mLoad = loadyn;
	}

	public ViewGroup getLayout() {
		return mLayout;
	}

	ViewGroup getCustomViewContainer() {
		return mCustomViewContainer;
	}

	/** Restarts the study timer. */
	public void setSaveTime() {
		mSaveTime = SystemClock.elapsedRealtime();
	}

	/** Seconds studied since the timer was last started. */
	public String getSaveTime() {
		// Whole seconds, truncated: 1999 ms gives "1".
		return String.valueOf((SystemClock.elapsedRealtime() - mSaveTime) / 1000);
	}
}
