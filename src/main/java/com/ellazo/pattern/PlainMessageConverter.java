/*
 * Renders the log message exactly as given; used for %m.
 */
package com.ellazo.pattern;

final class PlainMessageConverter implements MessageConverter {
	public PlainMessageConverter() { }

	@Override
	public final String convertMessage(String message) {
		return(message);
	}
}
