/*
 * Writes formatted log records to standard output through a PrintWriter created in innerInit, so
 * innerInit must run before any write, flush or close.
 */
package com.ellazo.logging.impl;

import com.ellazo.layout.PatternLayout;
import com.ellazo.log.Appender;

import java.io.PrintWriter;
import java.util.Map;

public class ConsoleWriter extends Appender {

    private boolean autoFlush = true;
    private PatternLayout formater = null;
    private PrintWriter writer = null;

    public ConsoleWriter() {
    }

    protected void innerInit(Map prop) {
        try {
            // Unlike the file writers, auto-flush stays on unless an autoflush property is given.
            if ((String) prop.get("autoflush") != null)
                autoFlush = (new Boolean((String) prop.get("autoflush"))).booleanValue();

            String MessageFormat = (String) prop.get("MessageFormat");
            if (MessageFormat == null)
                MessageFormat = "[%p][%d{HH:mm:ss}][%t] %m %n";
            formater = new PatternLayout(MessageFormat);

            writer = new PrintWriter(System.out, autoFlush);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new java.lang.IllegalArgumentException(ex.getMessage());
        }
    }

    protected synchronized void innerWrite(int logLevel, String Message) {
        // Flushes after every record whatever the autoFlush setting.
        formater.write(writer, null, logLevel, Message);
        writer.flush();
    }

    protected void innerFlush() {
        writer.flush();
    }

    protected void innerClose() {
        // Closing the PrintWriter also closes the System.out stream it wraps.
        writer.close();
    }
}
