/*
 * Renders a numeric priority as a level name, one letter for %p or the full word for %P.
 */
package com.ellazo.pattern;

final class PriorityNameConverter implements PriorityConverter {
	private boolean longForm = false;
	
	@Override
	public final String convertPriority(int priority) {
		// Priorities 1 to 6 map to TRACE through FATAL; any other value, such as 0 or 7, falls
		// back to INFO.
		switch(priority) {
			case 1:
				return(longForm == true ? "TRACE" : "T");
			
			case 2:
				return(longForm == true ? "DEBUG" : "D");
				
			case 3:
				return(longForm == true ? "INFO" : "I");
				
			case 4:
				return(longForm == true ? "WARN" : "W");
				
			case 5:
				return(longForm == true ? "ERROR" : "E");
				
			case 6:
				return(longForm == true ? "FATAL" : "F");
		
			default:
				return(longForm == true ? "INFO" : "I");
		}
	}
	
	PriorityNameConverter(boolean longForm) {
		this.longForm = longForm;
	}
}
