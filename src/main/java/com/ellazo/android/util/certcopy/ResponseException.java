/*
 * Exception carrying a message and an integer error code, which is 999 unless one is given.
 */
package com.ellazo.android.util.certcopy;

public class ResponseException extends Exception {

	int errorCode		= 999;

	public ResponseException(String msg) {
		super(msg);
	}

	public ResponseException(int errorCode, String msg) {
		this(msg);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
