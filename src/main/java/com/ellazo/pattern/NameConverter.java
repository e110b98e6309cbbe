/*
 * Converters that render the logger name; PatternLayout skips them when it is null.
 */
package com.ellazo.pattern;

public interface NameConverter extends Converter {
	public abstract String convertName(String text);
}
