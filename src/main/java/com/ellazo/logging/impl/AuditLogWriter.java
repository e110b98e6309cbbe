/*
 * Writes formatted log records to a file named from a prefix, the formatted current date and a
 * suffix, and switches files whenever that date string changes. innerInit reads the settings from
 * a property map. Each innerWrite runs checkDate, which may swap the writer, then renders the
 * record through the PatternLayout and flushes.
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

public class AuditLogWriter extends Appender {

    private SimpleDateFormat dateFormatter = null;
    private SimpleDateFormat timeFormatter = null;
    private String nameHeader = null;
    private String nameTailer = null;
    private String directory = null;
    private boolean isAutoFlush = true;
    private PatternLayout formater = null;
    private PrintWriter writer = null;
    /**
     * Date string of the open file; it is null until the first write, so the first checkDate
     * always opens a file.
     */
    private String today = null;

    public AuditLogWriter() {

        dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
    }

    protected void innerInit(Map prop) {
        try {
            directory = (String) prop.get("dir");
            nameHeader = (String) prop.get("prefix");
            nameTailer = (String) prop.get("suffix");
            // Boolean(String) is true only for "true", ignoring case, so a missing autoflush
            // property turns auto-flush off.
            isAutoFlush = (new Boolean((String) prop.get("autoflush"))).booleanValue();

            String fmt = (String) prop.get("format");
            // A missing or empty format keeps yyyyMMdd; a pattern such as yyyyMM makes files roll
            // monthly instead of daily.
            if (fmt != null && fmt.length() > 0)
                dateFormatter = new SimpleDateFormat(fmt, Locale.KOREA);

            String MessageFormat = (String) prop.get("MessageFormat");
            if (MessageFormat == null)
                MessageFormat = "[%p][%d{HH:mm:ss}][%t] %m %n";
            formater = new PatternLayout(MessageFormat);

        } catch (Exception ex) {
            ex.printStackTrace();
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
        String tmp = dateFormatter.format(new Date());
        if (tmp.equals(today))
            return;

        try {
            if (this.writer != null) {
                try {
                    this.writer.close();
                } catch (Exception e) {
                }
                this.writer = null;
            }

            // Set before opening, so after a failed open the console fallback stays in use until
            // the date string changes again.
            today = tmp;
            String astring = nameHeader + today + nameTailer;
            // Append mode lets a restart on the same day continue the existing file.
            this.writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(directory + File.separator + astring, true)), isAutoFlush);
        } catch (Exception e) {
            // Any failure to open sends records to the writer from consoleWriter(), preceded by
            // two notice lines.
            writer = consoleWriter();
            writer.println("[LoggerWriter]로그 파일을 열 수 없습니다.(원인: " + e.getMessage() + ")");
            writer.println("[LoggerWriter]로그가 콘솔로 출력됩니다.");
        }
    }
}
