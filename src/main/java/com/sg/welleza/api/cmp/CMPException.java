package com.sg.welleza.api.cmp;

/**
 * A CMP command failed: the message could not be built, sent or understood.
 */
public class CMPException extends Exception {

	/**
	 * Fixed because the class adds no serialized fields.
	 */
	private static final long serialVersionUID = 1L;

	public CMPException(String message) {
		super(message);
	}

	public CMPException(Throwable cause) {
		super(cause);
	}
}
