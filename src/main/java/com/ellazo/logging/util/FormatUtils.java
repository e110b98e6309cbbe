package com.ellazo.logging.util;

import com.ellazo.layout.StackFrame;
import com.ellazo.pattern.ConverterFactory;
import com.ellazo.pattern.Converter;
import com.ellazo.pattern.LocationConverter;
import com.ellazo.pattern.NameConverter;
import com.ellazo.pattern.MessageConverter;
import com.ellazo.pattern.PriorityConverter;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * FormatUtils is Class for Display Log Message
 */
public class FormatUtils {


    private Converter[] formaters;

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
     * @return StackFrame
     */
    StackFrame getStackTraceEntry() {

        // Walks the current call stack, skipping frames inside the logging packages, so the first
        // match is the caller of the logger.
        StackFrame[] ste = (new TraceException()).getStackTraceEntry();
        for (int x = 0; x < ste.length; x++) {

            if (ste[x].getClassName() != null) {

                if (ste[x].getClassName().trim().matches("com\\.ellazo\\.(log|logging|layout|pattern|appender)\\..*"))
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

        StackFrame ste = getStackTraceEntry();

        // Each formater writes in pattern order; instance and parameter formaters produce nothing
        // when their input is null.
        for (int x = 0; x < formaters.length; x++) {

            if (formaters[x] instanceof MessageConverter)
                writer.write(((MessageConverter) formaters[x]).convertMessage(content));
            else if (formaters[x] instanceof PriorityConverter)
                writer.write(((PriorityConverter) formaters[x]).convertPriority(logLevel));
            else if (ste != null && (formaters[x] instanceof LocationConverter))
                writer.write(((LocationConverter) formaters[x]).convertLocation(ste));
            else if (parameter != null && (formaters[x] instanceof NameConverter))
                writer.write(((NameConverter) formaters[x]).convertName(parameter));
        }
    }

    /**
     * create String Format
     *
     * @param pattern - the Format Pattern
     */
    private Converter[] parseFormater(String pattern) {

        ArrayList reVal = new ArrayList();
        ConverterFactory factory = new ConverterFactory();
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
                        reVal.add(factory.createLiteral(stringBuf.toString()));

                    stringBuf = new StringBuffer();
                    inQuote = false;

                } else {

                    stringBuf.append(pattern.charAt(x));
                }
            } else if (pattern.charAt(x) == '\'') {

                if (stringBuf.length() > 0)
                    reVal.add(factory.createLiteral(stringBuf.toString()));

                stringBuf = new StringBuffer();
                inQuote = true;

            } else if (inPattern) {

                if (pattern.charAt(x) == '}') {

                    // The text between the braces becomes the specifier's argument, so
                    // "%d{HH:mm:ss}" gives specifier 'd' with "HH:mm:ss".
                    reVal.add(ConverterFactory.createConverter(formatSpecifier, stringBuf.toString()));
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
                    reVal.add(factory.createLiteral(stringBuf.toString()));

                stringBuf = new StringBuffer();

                formatSpecifier = pattern.charAt(x);

                if ((x + 1) < pattern.length() && pattern.charAt(x + 1) == '{') {

                    x++;
                    inPattern = true;
                } else {
                    reVal.add(ConverterFactory.createConverter(formatSpecifier, null));
                }
            } else {

                stringBuf.append(pattern.charAt(x));
            }
        }

        // Trailing literal text, or the argument of an unclosed brace, becomes a final literal
        // formater.
        if (stringBuf.length() > 0)
            reVal.add(factory.createLiteral(stringBuf.toString()));

        Converter[] result = new Converter[reVal.size()];
        reVal.toArray(result);

        return result;
    }
}
