/*
 * Parses a conversion pattern once into an ordered array of converters, then renders each log call
 * by running them in order against the message, priority, optional logger name and the caller's
 * stack frame. Every write builds a fresh CallerCapture, so each call captures and parses a stack
 * trace.
 */
package com.ellazo.layout;

import com.ellazo.pattern.Converter;
import com.ellazo.pattern.ConverterFactory;
import com.ellazo.pattern.LocationConverter;
import com.ellazo.pattern.MessageConverter;
import com.ellazo.pattern.NameConverter;
import com.ellazo.pattern.PriorityConverter;

import java.io.PrintWriter;
import java.util.ArrayList;

public final class PatternLayout {
	private Converter[] 	converters 	= null;
	
	public PatternLayout(String pattern) {
		converters = PatternLayout.parsePattern(pattern);
	}
	
	public final void write(PrintWriter writer, String name, int priority, String content) {
		int 			i	= 0;
		int				j	= 0;
		StackFrame[] 	stackFrames = (new CallerCapture()).getStackFrames();
		StackFrame		callerFrame	= null;
		Converter		converter	= null;
		// The caller is the first frame outside the logging packages (log, logging, layout, pattern, appender).
		for(j = 0; j < stackFrames.length; j++) {
			// Example: frames from com.ellazo.layout.PatternLayout or
			// com.ellazo.appender.ConsoleAppender are skipped, and the first frame from, say,
			// com.example.App becomes the caller; frames whose class could not be parsed are
			// skipped as well.
			if(stackFrames[j].getClassName() == null || stackFrames[j].getClassName().trim().matches("com\\.ellazo\\.(log|logging|layout|pattern|appender)\\..*")) {
				continue;
			}
			callerFrame 	= stackFrames[j];
			break;
		}
		for(i = 0; i < converters.length; i++) {
			converter = converters[i];
			// Literal, date, thread and message converters all take the MessageConverter branch.
			// Location converters write nothing when no caller frame was found, and name
			// converters write nothing when name is null. A null entry from an unknown code
			// matches no branch.
			if(converter 		instanceof MessageConverter) {
				writer.write(((MessageConverter) converter).convertMessage(content));
			} else if(converter instanceof PriorityConverter) {
				writer.write(((PriorityConverter) converter).convertPriority(priority));
			} else if(callerFrame != null && converter instanceof LocationConverter) {
				writer.write(((LocationConverter) converter).convertLocation(callerFrame));
			} else if(name != null && converter instanceof NameConverter) {
				writer.write(((NameConverter) converter).convertName(name));
			}
		}
	}
	
	/**
	 * Scans the pattern once. Text between conversions or inside single quotes becomes literal
	 * converters, and %x or %x{option} becomes a factory converter. Example: the default
	 * "[%p][%d{HH:mm:ss}][%t] %m %n" yields ten converters: "[", p, "][", d with HH:mm:ss, "][",
	 * t, "] ", m, " ", n.
	 */
	private static Converter[] parsePattern(String pattern) {
		Converter[]		returnValue	= null;
		ArrayList		converters	= new ArrayList();
		ConverterFactory
						factory		= new ConverterFactory();
		StringBuffer	buffer		= new StringBuffer();
		char			charCode	= '\0';
		boolean			changeDirection 	= false;
		boolean			optionAttribute		= false;
		for(int i = 0; i < pattern.length(); i++) {
			pattern.charAt(i);
			if(changeDirection == true) {	// Inside a quoted literal.
				// A closing quote flushes the quoted text; an empty pair '' adds nothing.
				if(pattern.charAt(i) == '\'') {
					if(buffer.length() > 0) {
						converters.add(factory.createLiteral(buffer.toString()));
					}
					buffer	= new StringBuffer();
					changeDirection = false;
				} else {
					buffer.append(pattern.charAt(i));
				}
			} else if(pattern.charAt(i) == '\'') {
				if(buffer.length() > 0) {
					converters.add(factory.createLiteral(buffer.toString()));
				}
				buffer		= new StringBuffer();
				changeDirection	= true;
			} else if(optionAttribute == true) {	// Reading the {option} of a conversion.
				if(pattern.charAt(i) == '}') {
					converters.add(ConverterFactory.createConverter(charCode, buffer.toString()));
					buffer 		= new StringBuffer();
					optionAttribute = false;
				} else {
					buffer.append(pattern.charAt(i));
				}
			} else if(pattern.charAt(i) == '%') {
				i++;
				// A % as the last character leaves no code to read.
				if(i == pattern.length()) {
					throw(new IllegalArgumentException("Invalid Message Format String [" + pattern + "]"));
				}
				if(buffer.length() > 0) {
					converters.add(factory.createLiteral(buffer.toString()));
				}
				buffer		= new StringBuffer();
				charCode	= pattern.charAt(i);
				if(i + 1 < pattern.length() && pattern.charAt(i + 1) == '{') {
					optionAttribute = true;
					// Skips the opening brace so the option text starts on the next pass.
					i++;
				} else {
					converters.add(ConverterFactory.createConverter(charCode, null));
				}
			} else {
				buffer.append(pattern.charAt(i));
			}
		}
		// This also flushes text left open by a missing closing quote or brace, so "%d{HH" ends as
		// the literal "HH".
		if(buffer.length() > 0) {
			converters.add(factory.createLiteral(buffer.toString()));
		}
		returnValue		= new Converter[converters.size()];
		converters.toArray(returnValue);
		return(returnValue);
	}
}
