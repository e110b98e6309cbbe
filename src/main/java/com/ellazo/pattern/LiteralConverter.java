/*
 * Renders fixed text and ignores the message; used for pattern literals and %n.
 */
package com.ellazo.pattern;

final class LiteralConverter implements MessageConverter {
	private String text = null;
	
	@Override
	public final String convertMessage(String message) {
		return(text);
	}
	
	LiteralConverter(String text) {
		this.text = text;
	}
}
