package com.ellazo.logging.util;

import com.ellazo.logging.format.FormatFactory;
import com.ellazo.logging.format.Formater;
import com.ellazo.logging.format.InstanceFormater;
import com.ellazo.logging.format.ParameterFormater;
import com.ellazo.logging.format.StringFormater;
import com.ellazo.logging.format.TypeFormater;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * FormatUtils is Class for Display Log Message
 */
public class FormatUtils {


    private Formater[] formaters;

    /**
     * create a Instance
     *
     * @param pattern - format Pattern
     */
    public FormatUtils(String pattern) {
        formaters = parseFormater(pattern);
    }

    /**
     * get Current StackTrace
     *
     * @return StackTraceEntry
     */
    StackTraceEntry getStackTraceEntry() {

        // Walks the current call stack, skipping frames inside com.ellazo.logging, so the first
        // match is the caller of the logger.
        StackTraceEntry[] ste = (new TraceException()).getStackTraceEntry();
        for (int x = 0; x < ste.length; x++) {

            if (ste[x].getClassName() != null) {

                if (ste[x].getClassName().trim().startsWith("com.ellazo.logging"))
                    continue;
                else
                    return ste[x];
            }
        }

        // Null when every frame belongs to the logging package; instance formaters are then
        // skipped.
        return null;
    }

    /**
     * write to writer for log
     *
     * @param writer   - PrintWriter for Log
     * @param logLevel - the logging level
     * @param content  - the logging message
     */
    public void write(PrintWriter writer, int logLevel, String content) {
        write(writer, null, logLevel, content);
    }

    /**
     * write to writer for log, filling parameter formaters with the given parameter
     *
     * @param writer    - PrintWriter for Log
     * @param logLevel  - the logging level
     * @param parameter - the parameter
     * @param content   - the logging message
     */
    public void write(PrintWriter writer, String parameter, int logLevel, String content) {

        StackTraceEntry ste = getStackTraceEntry();

        // Each formater writes in pattern order; instance and parameter formaters produce nothing
        // when their input is null.
        for (int x = 0; x < formaters.length; x++) {

            if (formaters[x] instanceof StringFormater)
                writer.write(((StringFormater) formaters[x]).format(content));
            else if (formaters[x] instanceof TypeFormater)
                writer.write(((TypeFormater) formaters[x]).format(logLevel));
            else if (ste != null && (formaters[x] instanceof InstanceFormater))
                writer.write(((InstanceFormater) formaters[x]).format(ste));
            else if (parameter != null && (formaters[x] instanceof ParameterFormater))
                writer.write(((ParameterFormater) formaters[x]).format(parameter));
        }
    }

    /**
     * create String Format
     *
     * @param pattern - the Format Pattern
     */
    private Formater[] parseFormater(String pattern) {

        ArrayList reVal = new ArrayList();
        FormatFactory factory = new FormatFactory();
        StringBuffer stringBuf = new StringBuffer();

        boolean inQuote = false;
        boolean inPattern = false;
        char formatSpecifier = '\0';

        // Pattern syntax: literal text, '...' quoted literals, %c for a specifier and %c{arg} for
        // a specifier with an argument. "[%p] %m" gives "[", p, "] ", m.
        for (int x = 0; x < pattern.length(); x++) {

            char c = pattern.charAt(x);

            if (inQuote) {

                // A quote ends the quoted run; inside quotes, % and { carry no meaning. An
                // unclosed quote keeps the rest as literal text.
                if (pattern.charAt(x) == '\'') {
                    if (stringBuf.length() > 0)
                        reVal.add(factory.getStringFormater(stringBuf.toString()));

                    stringBuf = new StringBuffer();
                    inQuote = false;

                } else {

                    stringBuf.append(pattern.charAt(x));
                }
            } else if (pattern.charAt(x) == '\'') {

                if (stringBuf.length() > 0)
                    reVal.add(factory.getStringFormater(stringBuf.toString()));

                stringBuf = new StringBuffer();
                inQuote = true;

            } else if (inPattern) {

                if (pattern.charAt(x) == '}') {

                    // The text between the braces becomes the specifier's argument, so
                    // "%d{HH:mm:ss}" gives specifier 'd' with "HH:mm:ss".
                    reVal.add(factory.getFormater(formatSpecifier, stringBuf.toString()));
                    stringBuf = new StringBuffer();
                    inPattern = false;
                } else {

                    stringBuf.append(pattern.charAt(x));
                }
            } else if (pattern.charAt(x) == '%') {

                // A trailing % has no specifier and is rejected.
                if (++x == pattern.length())
                    throw new IllegalArgumentException("Invalid Message Format String [" + pattern + "]");

                // Pending literal text is flushed first, so output order follows the pattern.
                if (stringBuf.length() > 0)
                    reVal.add(factory.getStringFormater(stringBuf.toString()));

                stringBuf = new StringBuffer();

                formatSpecifier = pattern.charAt(x);

                if ((x + 1) < pattern.length() && pattern.charAt(x + 1) == '{') {

                    x++;
                    inPattern = true;
                } else {
                    reVal.add(factory.getFormater(formatSpecifier, null));
                }
            } else {

                stringBuf.append(pattern.charAt(x));
            }
        }

        // Trailing literal text, or the argument of an unclosed brace, becomes a final literal
        // formater.
        if (stringBuf.length() > 0)
            reVal.add(factory.getStringFormater(stringBuf.toString()));

        Formater[] result = new Formater[reVal.size()];
        reVal.toArray(result);

        return result;
    }
}
