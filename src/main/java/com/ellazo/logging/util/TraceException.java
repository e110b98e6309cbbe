/*
 * Captures the call stack at construction and exposes it as StackFrame entries by printing its own
 * trace to a memory buffer and parsing it back. The result is built once, on first request, unless
 * setStackTrace supplied one. A cause is kept in its own field and returned by getCause.
 */
package com.ellazo.logging.util;

import com.ellazo.layout.StackFrame;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * TraceException is Utility Class
 */
public class TraceException extends Exception {

  private StackFrame[]  stackTrace;
  private Throwable cause;

  public TraceException() {
		super();
  }

  public TraceException(String str) {
    super(str);
    cause= null; // Undefined
  }

  /**
   * cause must be non-null, because its message is read right away.
   */
  public TraceException(java.lang.Throwable cause) {
    super(cause.getMessage());
    this.cause = cause;
  }

  public TraceException(String str, java.lang.Throwable cause)
  {
      super(str);
      this.cause = cause;
  }

  public Throwable getCause() {
      return cause;
  }

  public void setStackTrace(StackFrame[] _stackTrace) {
      stackTrace = _stackTrace;
  }

  public StackFrame[] getStackTraceEntry()
  {
      if (stackTrace == null) makeStackTrace();
      return stackTrace;
  }

  public void printStackTrace()
  {
		super.printStackTrace();
		if (cause != null) {
			System.out.println("Caused By ");
			cause.printStackTrace();
		}
  }

 // parses the printed stack trace into entries, one per "at " line
 private void makeStackTrace()
  {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    printStackTrace(new PrintStream(out));

    BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(out.toByteArray())));

    String str;
    ArrayList list;
    list = new ArrayList();

    try {

    		while ((str = reader.readLine()) != null)
    		{
				  // Keeps frame lines, which start with a tab and "at " followed by a method
				  // location, and drops the header line with the exception name.
				  if (str.indexOf("at ") >= 0)
				    list.add(new StackFrame(str));
    		 }
    		 stackTrace = new StackFrame[list.size()];
    		 list.toArray(stackTrace);
    	  }
    	  catch (Throwable th)
    	  {
		     // If reading fails, stackTrace stays null and getStackTraceEntry returns null.
		     th.printStackTrace();
    	  }
  }


}
