/*
 * Moves a page's full-screen video view into the HTML5WebView's custom container and hides the
 * WebView, then reverses this when the page leaves full screen. mCustomView records whether a view
 * is shown, so only one is held at a time.
 */
package kr.co.ellanix.common;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows an HTML5 video full screen over the WebView and back.
 */
public class FullscreenableChromeClient extends WebChromeClient {
	private final Activity mActivity;
	private final HTML5WebView mWebView;
	private View mCustomView;
	private CustomViewCallback mCallback;

	public FullscreenableChromeClient(Activity activity, HTML5WebView webView) {
		mActivity = activity;
		mWebView = webView;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// A second request while a view is already shown is refused at once by telling its
		// callback the view is hidden.
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		mCustomView = view;
		mCallback = callback;
		ViewGroup container = mWebView.getCustomViewContainer();
		container.addView(view);
		container.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
	}

	@Override
	public void onHideCustomView() {
		if (mCustomView == null) {
			return;
		}
		ViewGroup container = mWebView.getCustomViewContainer();
		container.removeView(mCustomView);
		container.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		// Clearing it lets the next onShowCustomView be accepted, and the saved callback is then
		// told the view is gone.
		mCustomView = null;
		mCallback.onCustomViewHidden();
	}
}
