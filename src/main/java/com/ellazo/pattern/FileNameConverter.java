/*
 * Renders the source file name from the caller's stack frame, such as App.java.
 */
package com.ellazo.pattern;

import com.ellazo.layout.StackFrame;

public final class FileNameConverter implements LocationConverter {
	@Override
	public final String convertLocation(StackFrame frame) {
		return(frame.getFileName());
	}
}
