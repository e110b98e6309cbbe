package kr.co.ellanix.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import kr.co.ellanix.R;

/**
 * Dialog that shows only a spinner, styled by wait_dialog.
 */
public class WaitDialog extends Dialog {
	
	/**
	 * 프로그래스를 표시한다.
	 * @param context 프로그래스가 속할 Context
	 * @param title 타이틀
	 * @param message 메시지
	 * @return 생성된 프로그래스
	 */
	public static WaitDialog show(Context context, CharSequence title, CharSequence message) {
		// Defaults to not indeterminate and not cancelable.
		return show(context, title, message, false);
	}
	
	/**
	 * 프로그래스를 표시한다.
	 * @param context 프로그래스가 속할 Context
	 * @param title 타이틀
	 * @param message 메시지
	 */
	public static WaitDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	/**
	 * 프로그래스를 표시한다.
	 * @param context 프로그래스가 속할 Context
	 * @param title 타이틀
	 * @param message 메시지
	 * @param cancelable 프로그래스를 취소할 수 있는 여부
	 */
	public static WaitDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}
	
	/**
	 * 프로그래스를 표시한다.
	 * @param context 프로그래스가 속할 Context
	 * @param title 타이틀
	 * @param message 메시지
	 * @param cancelable 프로그래스를 취소할 수 있는 여부
	 * @param cancelListener DialogInterface.OnCancelListener 인터페이스
	 */
	public static WaitDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// Title, cancel rules and listener are set before show so they apply from the first frame.
		WaitDialog dialog = new WaitDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);

		ProgressBar progressBar = new ProgressBar(context);
		// The spinner is added as the content, wrapped to its own size.
		dialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The dialog is already visible when returned; callers only need to dismiss it.
		dialog.show();

		return dialog;
	}
	
	
	public WaitDialog(Context context) {
		super(context, R.style.wait_dialog);
	}
}
