/*
 * Records the current call stack when constructed, then turns its own printed stack trace back
 * into StackFrame objects so a layout can find the code that called the logger. The parsed frames
 * are cached in a field, so only the first call prints and parses the trace.
 */
package com.ellazo.layout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

public final class CallerCapture extends Exception {
    private StackFrame[] frames;

    // Parses this exception's printed stack trace into frames.
    public final StackFrame[] getStackFrames() {
        // Prints the trace into memory and keeps only lines containing "at ", which drops the
        // exception's own header line.
        if(frames == null) {
        	ByteArrayOutputStream           outputStream    = new ByteArrayOutputStream();
            printStackTrace(new PrintStream(outputStream));
            ByteArrayInputStream            inputStream     = new ByteArrayInputStream(outputStream.toByteArray());
            BufferedReader                  reader          = new BufferedReader(new InputStreamReader(inputStream));
            String                          line            = null;
            ArrayList                       frames          = new ArrayList();

            try {
	            while((line = reader.readLine()) != null) {
	                if(line.indexOf("at ") >= 0) {
	                    frames.add(new StackFrame(line));
	                }
	            }
	
	            this.frames = new StackFrame[frames.size()];
	            frames.toArray(this.frames);
        	} catch(Throwable t) {
        		t.printStackTrace();
        	}
        }
 
        // Returns the field, which stays null if reading the trace threw.
        return(frames);
    }

    /**
     * Reporting no cause keeps the printed trace to this exception's own frames, with no "Caused
     * by" section.
     */
    @Override
    public final Throwable getCause() {
        return(null);
    }
 
    @Override
    public final void printStackTrace() {
    	super.printStackTrace();
    	
		if(this.getCause() != null) {
			System.out.println("Caused By ");
			this.getCause().printStackTrace();
		}
    }
}
