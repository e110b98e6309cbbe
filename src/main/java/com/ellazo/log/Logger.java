/*
 * Logging calls at debug, info and error level, plus a debug check.
 */
package com.ellazo.log;

public abstract class Logger {
	public abstract void debug(Object message);
	public abstract boolean isDebugEnabled();	
	public abstract void info(Object message);
	public abstract void error(Object message, Throwable t);
}
