package kr.co.ellanix.adapter;

/**
 * 응답 콜백 인터페이스 정의 
 */
public interface OnResponseListener {
	/**
	 * Delivers a response tagged by what, with its payload object.
	 */
	public void onResponseReceived( int what, Object obj );
}
