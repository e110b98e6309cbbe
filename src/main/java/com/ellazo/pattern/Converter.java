/*
 * Marker type for every pattern element; PatternLayout picks behaviour by its sub-interface.
 */
package com.ellazo.pattern;

public interface Converter {
	
}
