/*
 * Logs messages for one category, using a numeric threshold that the LogManager resolves from the
 * category name when the logger is built. Each enabled call builds the message text, appending a
 * stack trace if one is given, then writes it to the single appender set with setAppender, if
 * there is one. It then writes to the logger's own appender array or, when that is null, to
 * whatever array the manager holds at the time of the write.
 */
package com.ellazo.log;

import java.io.Serializable;

public final class CategoryLogger extends Logger implements Serializable {
	private String fullName;
	private String name = null;
	
	private Appender appender = null;
	private Appender[] appenders;
	private int level;

	private LogManager manager;
	
	public CategoryLogger(LogManager manager, String name, Appender[] appenders) {
		this.manager = manager;
		this.appenders = appenders;
		
		this.fullName = name;
		
		// The short name keeps only what follows the last dot and then the last slash, so
		// "com.a.Foo" gives "Foo"; a name with neither is kept whole.
		int idx = name.lastIndexOf(".");
		if(idx < 0) {
			this.name = name;
		} else {
			this.name = this.fullName.substring(idx + 1);
		}
		
		this.name = this.name.substring(this.name.lastIndexOf("/") + 1);
		
		// The threshold is read once here from the full name, so levels configured later do not
		// change this logger.
		level = manager.levelOf(name);
		
	}
	
	public final void setAppender(Appender appender) {
		this.appender = appender;
	}

	private void logMessage(int logLevel, Object msgObj, Throwable th) {
		StringBuffer strBuf = new StringBuffer()	;
		strBuf.append(String.valueOf(msgObj));
		if(th != null) {
			java.io.StringWriter trace = new java.io.StringWriter();
			th.printStackTrace(new java.io.PrintWriter(trace));
			strBuf.append(System.getProperty("line.separator")).append(trace);
		}
		
		writeMessage(logLevel, strBuf);		
	}
	
	private void writeMessage(int logLevel, StringBuffer strBuf){	
		// Reading the manager's array on every write lets loggers built before configure() pick up
		// the appenders it creates.
		Appender[] appenders = this.appenders;		
		if(appenders == null) {	
				appenders = manager.getAppenders();
		}	

		if(appender != null) {
			appender.write(logLevel, strBuf.toString());
		}
		
		if(appenders == null) {
			return;
		}
		for(int i = 0; i < appenders.length; i++) {
			appenders[i].write(logLevel, strBuf.toString());
		}
	}
	
	private boolean isLevelEnabled(int loglevel) {
		// Levels run 0 to 7; with level 3 ("info"), debug at 2 is dropped and info at 3 and error
		// at 5 pass.
		return (loglevel >= level);
	}
	
	@Override
	public final void debug(Object obj) {
		if(isLevelEnabled(2)==true)
			logMessage(2, obj, null);
	}
	
	@Override
	public final void info(Object obj) {
		if(isLevelEnabled(3)==true)
			logMessage(3, obj, null);
	}
	
	@Override
	public final void error(Object obj, Throwable th) {
		if(isLevelEnabled(5)==true)
			logMessage(5, obj, th);
	}
	
	@Override
	public final boolean isDebugEnabled() {
		return isLevelEnabled(2);
	}
	
}
