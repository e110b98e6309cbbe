/*
 * Carries a numeric error code with a message; getMessage returns _msg because the superclass
 * constructor is given none.
 */
package kr.co.ellanix.adapter;

public class ApiException extends Exception {
	
	public int _errCode;
	public String _msg;
	
	public ApiException( int errCode, String msg ) {
		_errCode = errCode;
		_msg = msg;
	}
	
	@Override
	public String getMessage() {
		return _msg;
	}
	
	public int getErrorCode() {
		return _errCode;
	}
	
}
