/*
 * Renders the caller frame's line number as text, or 0 when the trace gave none.
 */
package com.ellazo.pattern;

import com.ellazo.layout.StackFrame;

public final class LineNumberConverter implements LocationConverter {
	@Override
	public final String convertLocation(StackFrame frame) {
		return(Integer.toString(frame.getLineNumber()));
	}
}
