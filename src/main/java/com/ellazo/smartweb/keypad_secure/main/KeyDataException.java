package com.ellazo.smartweb.keypad_secure.main;

/**
 * Failure of the secure keypad's key data store. The com.ellazo.securekeypad.main name extends
 * this one, so callers of either KeyDataManager name can catch this type.
 */
public class KeyDataException extends Exception {

	/**
	 * Message only; the two-argument form keeps the failing cause.
	 */
	public KeyDataException(String message) {
		super(message);
	}

	public KeyDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
