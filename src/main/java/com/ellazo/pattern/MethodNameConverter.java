/*
 * Renders the method name from the caller's stack frame, such as run.
 */
package com.ellazo.pattern;

import com.ellazo.layout.StackFrame;

public final class MethodNameConverter implements LocationConverter {
	@Override
	public final String convertLocation(StackFrame frame) {
		return(frame.getMethodName());
	}
}
