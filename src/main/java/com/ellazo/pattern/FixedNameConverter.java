/*
 * Renders the logger name passed to PatternLayout.write, unchanged; used for %A.
 */
package com.ellazo.pattern;

final class FixedNameConverter implements NameConverter {
	public FixedNameConverter(String text) { }

	@Override
	public final String convertName(String name) {
		return(name);
	}
}
