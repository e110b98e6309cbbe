/*
 * Captures an alert listener with the API id, request Params and error so that onApiAlert runs
 * later on whichever thread executes it; a null listener makes run() do nothing.
 */
package kr.co.ellanix.adapter;

public class AlertCallbackContainer implements Runnable
{
	
	private OnApiAlertListener _alertCallback;
	private int _api;
	private ApiException _e;
	private Params _params;

	public AlertCallbackContainer(final OnApiAlertListener alertCallback, final int api
			, final Params params, final ApiException e) {
		_alertCallback = alertCallback;
		_api = api;
		_params = params;
		_e = e;
	}

	@Override
	public void run() {
		if( _alertCallback != null ) {
			_alertCallback.onApiAlert(_api, _params, _e);
		}
	}

}
