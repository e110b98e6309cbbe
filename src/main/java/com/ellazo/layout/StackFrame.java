/*
 * Holds one parsed stack trace line, split into class, method, file and line number, for the
 * layout converters to read. A frame can print itself back in stack-trace form and compares equal
 * by all four fields.
 */
package com.ellazo.layout;

import java.io.Serializable;

public final class StackFrame implements Serializable {
    private String methodName;
    private String className;
    private String fileName;
    private int lineNumber;

    public StackFrame(String frameDescription) {
    	// startIndex points just past the space after "at".
    	int 	startIndex 	= frameDescription.indexOf(" ") + 1;
        int     parenIndex 	= frameDescription.lastIndexOf("(");
        int     dotIndex   	= frameDescription.lastIndexOf(".", parenIndex);
        int     colonIndex 	= 0;

        // A line with no "(", or with no dot before it, leaves every field null and the line
        // number 0.
        if(dotIndex < 0) return;
        
        this.className 	= frameDescription.substring(startIndex, dotIndex);
        this.methodName = frameDescription.substring(dotIndex + 1, parenIndex);
        String locationInfo = frameDescription.substring(parenIndex + 1, frameDescription.lastIndexOf(")"));
        colonIndex 		= locationInfo.lastIndexOf(":");
        if(colonIndex > 0) {
            this.fileName   = locationInfo.substring(0, colonIndex);
            this.lineNumber = (Integer.parseInt(locationInfo.substring(colonIndex + 1)));
        } else {
            this.fileName   = locationInfo;
            this.lineNumber = 0;
        }
    } 

    public final String getFileName() {
        return(this.fileName);
    }

    public final int getLineNumber() {
        return(this.lineNumber);
    }

    public final String getClassName() {
        return(this.className);
    }

    public final String getMethodName() {
        return(this.methodName);
    }
       
    @Override
    public final String toString() {
        // A null class or method name prints as "null".
        StringBuilder   returnValue = (new StringBuilder(String.valueOf(className))).append(".").append(methodName);
        String          location    = "(Unknown Source)";
        // -2 marks a native frame. Otherwise the location shows file and line when the line is
        // non-negative, the file alone when only it is known, and "(Unknown Source)" when the file
        // is null.
        if(lineNumber == -2) {
            location = "(Native Method)";
        } else if(fileName != null && lineNumber >= 0) {
            location = "(" + fileName + ":" + lineNumber + ")";
        } else if(fileName != null) {
            location = "(" + fileName + ")";
        }
        returnValue.append(location);
        return(returnValue.toString());   
    }
    
    @Override
    public final boolean equals(Object arg) {
    	if(arg == this) return(true); 
    	if(!(arg instanceof StackFrame)) return(false);
    	
    	StackFrame stackFrame = (StackFrame)arg;
    	// Class name and line number are compared directly; method and file names go through
    	// equalsNullSafe.
    	boolean    result = (stackFrame.className.equals(className)) &&
                            (stackFrame.lineNumber == lineNumber) &&
                            (equalsNullSafe(methodName, stackFrame.methodName)) && 
                            (equalsNullSafe(fileName, stackFrame.fileName));
    	return(result);
    }
    
    private static boolean equalsNullSafe(Object a, Object b) {
    	return(a == b || (a != null && a.equals(b)));
    }
    
    @Override
    public final int hashCode() {
        // Combines the same four fields as equals, mixing them by repeated multiply-by-31, so
        // equal frames hash alike.
        int result = className.hashCode();
        result = 31 * result + methodName.hashCode();
        result = 31 * result + (fileName == null ? 0 : fileName.hashCode());
        result = 31 * result + lineNumber;
        return(result);
    }    
}
