/*
 * Maps a one-letter conversion code, plus optional option text, to the converter that renders it;
 * literal text uses code 's'.
 */
package com.ellazo.pattern;

public final class ConverterFactory {
	public final Converter createLiteral(String data) {
		return(ConverterFactory.createConverter('s', data));
	}

	public static Converter createConverter(char charCode, String data) {
		switch(charCode) {
			case 's':
				return(new LiteralConverter(data));
	
			// A null option gives HH:mm:ss.
			case 'd':
				return(new DateConverter(data));
				
			case 'p':
				return(new PriorityNameConverter(false)); 
				
			case 'P':
				return(new PriorityNameConverter(true)); 
				
			// This is always "\r\n", whatever the platform's line separator.
			case 'n':
				return(new LiteralConverter("\r\n"));
				
			case 'L':
				return(new LineNumberConverter());
				
			case 'F':
				return(new FileNameConverter());
				
			case 'c':
				return(new ClassNameConverter(true));
				
			case 'C':
				return(new ClassNameConverter(false));
				
			case 'm':
				return(new PlainMessageConverter());
				
			case 't':
				return(new ThreadNameConverter());
				
			case 'A':
				return(new FixedNameConverter(data));
	
			case 'M':
				return(new MethodNameConverter());
	
			// Unknown codes give null, which PatternLayout skips when writing.
			default:
				return(null);
		}
	}
}
