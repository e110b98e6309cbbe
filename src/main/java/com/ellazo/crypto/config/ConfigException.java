/*
 * Exception for configuration failures, carrying a string code and its own message. Constructors
 * given only a message set the code to "9999"; those without an explicit code set it to "".
 * getMessage returns the stored message, so an exception built only from a cause reports "" and
 * not the cause's text.
 */
package com.ellazo.crypto.config;

public class ConfigException extends java.lang.Exception {

	private String code = null;
	private String message = null;

	public ConfigException(String aMessage) {
		super(aMessage);
		code = "9999";
		message = aMessage;
	}
	
	public ConfigException(Throwable cause) {
		super(cause);
		code = "";
		message = "";
	}

	public ConfigException(String aErrorCode, String aMessage) {
		super(aMessage);
		code = aErrorCode;
		message = aMessage;
	}

	public ConfigException(String aMessage, Throwable cause) {
		super(aMessage, cause);
		code = "";
		message = aMessage;
	}

	public ConfigException(String aErrorCode, String aMessage, Throwable cause) {
		super(aMessage, cause);
		code = aErrorCode;
		message = aMessage;
	}

	public String getCode(){
		return code;	
	}

	@Override
	public String getMessage(){
		return message;	
	}
	
}
