/*
 * Writes formatted log lines to standard output: innerInit builds a PatternLayout and a
 * PrintWriter over System.out, and innerWrite renders each message through that layout and flushes
 * at once. innerInit must run first, since both fields start as null.
 */
package com.ellazo.appender;

import com.ellazo.log.Appender;
import com.ellazo.layout.PatternLayout;

import java.io.PrintWriter;
import java.util.Map;

public final class ConsoleAppender extends Appender {
	private boolean 				autoFlush 		= true;
	private PatternLayout			layout	 		= null;
	private PrintWriter				writer 			= null;
	
	@Override
	protected final void innerInit(Map parameters) {
		try {
			String 	tempString = null;
			
			// Only the text "true", in any letter case, turns auto-flush on; any other value turns
			// it off.
			if((tempString = (String) parameters.get("autoflush")) != null) {
				this.autoFlush = (new Boolean(tempString)).booleanValue();
			}
			
			layout 		= new PatternLayout((String) parameters.get("MessageFormat") != null ? (String) parameters.get("MessageFormat") : "[%p][%d{HH:mm:ss}][%t] %m %n");
			writer 		= new PrintWriter(System.out, this.autoFlush);
		} catch(Exception exception) {
			exception.printStackTrace();
			// A bad parameter, such as a non-String value or a pattern ending in a lone %,
			// surfaces to the caller as IllegalArgumentException.
			throw new IllegalArgumentException(exception.getMessage());
		}
	}
	
	@Override
	protected final synchronized void innerWrite(int priority, String message) {
		// The method is synchronized so lines from several threads do not interleave and the
		// layout's date formatter is used by one thread at a time.
		layout.write(writer, null, priority, message);
		writer.flush();
	}
	
	@Override
	protected final void innerFlush() {
		writer.flush();
	}
	
	@Override
	protected final void innerClose() {
		// Closing this PrintWriter also closes System.out beneath it.
		writer.close();
	}
}
