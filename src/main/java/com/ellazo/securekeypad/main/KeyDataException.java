package com.ellazo.securekeypad.main;

/**
 * Failure of the secure keypad's key data store (thrown by KeyDataManager).
 */
public class KeyDataException extends com.ellazo.smartweb.keypad_secure.main.KeyDataException {

	/**
	 * Extends the keypad_secure type, so a catch written for either package name handles it.
	 */
	public KeyDataException(String message) {
		super(message);
	}

	public KeyDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
