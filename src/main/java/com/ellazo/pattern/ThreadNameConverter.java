/*
 * Renders the name of the thread doing the write; used for %t.
 */
package com.ellazo.pattern;

final class ThreadNameConverter implements MessageConverter {
	@Override
	public final String convertMessage(String message) {
		return(Thread.currentThread().getName());
	}
}
