package com.ellazo.log;

import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Base for log outputs: the public methods only delegate to the inner methods that subclasses
 * implement.
 */
public abstract class Appender {
	
	protected String lineSeparator = null;
	
	private String id = null;

	public Appender() {
		lineSeparator = System.getProperty("line.separator");
	}

	public void initLogger(Map appenderConfig) {
		// The id is set before innerInit, so getId already works during subclass initialisation.
		this.id = (String) appenderConfig.get("id");
		
		this.innerInit(appenderConfig);
	}
	
	
	protected abstract void innerInit(Map appenderConfig);

	protected abstract void innerFlush();

	protected abstract void innerClose();

	protected abstract void innerWrite(int logLevel, String strMessage);
	
	/**
	 * Flushes before closing so buffered lines survive collection. innerClose can run again after
	 * close(), so subclasses must tolerate a repeated close.
	 */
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
	
	/**
	 * A writer to standard output for a log file that can't be opened; closing it only flushes, so
	 * standard output stays open for the rest of the process.
	 */
	protected static PrintWriter consoleWriter() {
		// Passes whole arrays straight through instead of FilterOutputStream's byte-by-byte write.
		// Auto-flush pushes out each println.
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FilterOutputStream(System.out) {
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				flush();
			}
		})), true);
	}

	public String getId() {
		return id;
	}
}
