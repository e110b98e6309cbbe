package com.ellazo.log;

import java.util.Map;

public abstract class Appender {
	
	protected String lineSeparator = null;
	
	private String id = null;

	public Appender() {
		lineSeparator = System.getProperty("line.separator");
	}

	public void initLogger(Map appenderConfig) {
		this.id = (String) appenderConfig.get("id");
		
		this.innerInit(appenderConfig);
	}
	
	
	protected abstract void innerInit(Map appenderConfig);

	protected abstract void innerFlush();

	protected abstract void innerClose();

	protected abstract void innerWrite(int logLevel, String strMessage);
	
	@Override
	public void finalize(){
		this.innerFlush();
		this.innerClose();
	}

	public void close(){
		this.innerClose();
	}

	public void flush(){
		this.innerFlush();
	}

	public void write(int logLevel, String msg){
		this.innerWrite(logLevel, msg);
	}
	
	public String getId() {
		return id;
	}
}
