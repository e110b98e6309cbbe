/*
 * Renders the caller frame's class name, either fully qualified or cut to the part after the last
 * dot.
 */
package com.ellazo.pattern;

import com.ellazo.layout.StackFrame;

public final class ClassNameConverter implements LocationConverter {
	private boolean 	shortName = false;
	
	@Override
	public final String convertLocation(StackFrame frame) {
		String 	className = frame.getClassName();
		// Example: com.example.App becomes App; a name with no dot is kept whole, since
		// lastIndexOf gives -1.
		return(shortName == true ? className.substring(className.lastIndexOf(".") + 1) : className);
	}

	public ClassNameConverter(boolean shortName) {
		this.shortName = shortName;
	}
}
