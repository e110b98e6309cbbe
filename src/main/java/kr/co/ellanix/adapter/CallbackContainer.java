/*
 * Holds a response listener, API id and parsed result so that onResponseReceived runs when this is
 * executed; a null listener is skipped.
 */
package kr.co.ellanix.adapter;

/**
 *  전달받은 콜백을 실행하는 Runnable 클래스 
 *
 */

public class CallbackContainer implements Runnable {

	private OnResponseListener _callback;
	private int _api;
	private Object _result;

	public CallbackContainer(final OnResponseListener callback, final int api, final Object result) {
		_callback = callback;
		_api = api;
		_result = result;
	}

	@Override
	public void run() {
		if( _callback != null ) {
			_callback.onResponseReceived(_api, _result);
		}
	}

}
