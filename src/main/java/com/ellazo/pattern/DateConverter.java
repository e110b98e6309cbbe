package com.ellazo.pattern;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats the current time, as HH:mm:ss when %d has no {pattern}. SimpleDateFormat is not
 * thread-safe, so a shared instance relies on callers serialising writes.
 */
final class DateConverter implements MessageConverter {
	private SimpleDateFormat format = null;
	
	@Override
	public final String convertMessage(String message) {
		return(format.format(new java.util.Date()));
	}
	
	DateConverter(String formatString) {
		format = new SimpleDateFormat(formatString != null ? formatString : "HH:mm:ss", Locale.KOREA);
	}
}
