package kr.co.ellanix.adapter;

/**
 * Api 에러 콜백 인터페이스 정의 
 */
public interface OnApiAlertListener {
	/**
	 * Called with the request id, its params and the error raised.
	 */
	public void onApiAlert( int tId, Params params, ApiException ex );
}
