/*
 * Converters that render part of the caller's stack frame; they are skipped when no caller is
 * found.
 */
package com.ellazo.pattern;

import com.ellazo.layout.StackFrame;

public interface LocationConverter extends Converter {
	public abstract String convertLocation(StackFrame frame);
}
