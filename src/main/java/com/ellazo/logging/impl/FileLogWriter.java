/*
 * Appends formatted log records to a file in the configured directory whose name is the prefix,
 * the formatted current date and the suffix, so a new file starts whenever that date string
 * changes. Settings come from the property map given to innerInit. innerWrite calls checkDate
 * before rendering the record through the PatternLayout and flushing.
 */
package com.ellazo.logging.impl;

import com.ellazo.layout.PatternLayout;
import com.ellazo.log.Appender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class FileLogWriter extends Appender {

    private SimpleDateFormat dateFormatter = null;
    private SimpleDateFormat timeFormatter = null;
    private String nameHeader = null;
    private String nameTailer = null;
    private String directory = null;
    private boolean isAutoFlush = true;
    private PatternLayout formater = null;
    private PrintWriter writer = null;
    /**
     * Date string of the current file; starting at null ensures a file is opened on the first
     * write.
     */
    private String today = null;

    public FileLogWriter() {

        dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
    }

    protected void innerInit(Map prop) {
        try {

            this.directory = (String) prop.get("dir");
            this.nameHeader = (String) prop.get("prefix");
            this.nameTailer = (String) prop.get("suffix");
            // A missing autoflush property yields false, since Boolean(String) accepts only "true"
            // in any case.
            this.isAutoFlush = (new Boolean((String) prop.get("autoflush"))).booleanValue();

            String fmt = (String) prop.get("format");
            if (fmt != null && fmt.length() > 0)
                this.dateFormatter = new SimpleDateFormat(fmt, Locale.KOREA);

            String MessageFormat = (String) prop.get("MessageFormat");
            // Only a missing key uses the default; an empty pattern is passed on unchanged.
            if (MessageFormat == null)
                MessageFormat = "[%p][%d{HH:mm:ss}][%t] %m %n";

            formater = new PatternLayout(MessageFormat);

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, for example a property value that is not a String, surfaces as
            // IllegalArgumentException carrying only the original message.
            throw new java.lang.IllegalArgumentException(ex.getMessage());
        }
    }

    protected synchronized void innerWrite(int logLevel, String Message) {
        checkDate();
        formater.write(writer, null, logLevel, Message);
        writer.flush();
    }

    protected void innerFlush() {
        if (writer != null)
            writer.flush();
    }

    protected void innerClose() {
        if (writer != null)
            writer.close();
    }

    private void checkDate() {
        // With the default yyyyMMdd this differs from today once per calendar day, which triggers
        // the close and reopen below.
        String tmp = dateFormatter.format(new Date());
        if (tmp.equals(today))
            return;

        try {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
                writer = null;
            }

            today = tmp;

            String astring = nameHeader + today + nameTailer;
            // Appends rather than truncates, so several runs on one day share a file.
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(directory + File.separator + astring, true)), isAutoFlush);
        } catch (Exception e) {
            writer = consoleWriter();
            writer.println("[LoggerWriter]로그 파일을 열 수 없습니다.(원인: " + e.getMessage() + ")");
            writer.println("[LoggerWriter]로그가 콘솔로 출력됩니다.");
        }
    }
}
