/*
 * Converters that render the numeric priority passed to PatternLayout.write.
 */
package com.ellazo.pattern;

public interface PriorityConverter extends Converter {
	public abstract String convertPriority(int priority);
}
