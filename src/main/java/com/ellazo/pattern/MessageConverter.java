/*
 * Converters that render from the message text alone, or ignore it entirely.
 */
package com.ellazo.pattern;

public interface MessageConverter extends Converter {
	public abstract String convertMessage(String text);
}
