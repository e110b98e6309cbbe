/*
 * Configures the logging system from a Loggers block and checks what each kind of writer produces.
 * The console and file loggers format lines by their MessageFormat, and the audit logger numbers
 * each line and appends an HMAC-SHA1 check value keyed with the key store password. Further tests
 * check that a CategoryLogger writes only to the appenders it is handed, and that %d without a
 * pattern gives the time of day. The last one checks that a FileLogWriter whose directory is
 * unusable writes to standard output and does not close it.
 */
package com.ellazo.crypto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellazo.km.KMTestHome;
import com.ellazo.log.Appender;
import com.ellazo.log.CategoryLogger;
import com.ellazo.log.LogManager;
import com.ellazo.log.Logger;
import com.ellazo.logging.impl.FileLogWriter;
import com.ellazo.logging.util.FormatUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Loggers as the <Loggers> part of crypto-config.xml configures them (LoggerInfo, LoggerConfig, LogManager). */
public class LoggingTest {

    static String read(File dir, String prefix) throws Exception {
        // Joins every file in dir whose name starts with prefix, in listFiles order, so a writer
        // that spreads lines over several files is still read whole.
        StringBuilder content = new StringBuilder();
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(prefix)) content.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        return content.toString();
    }

    @Test
    public void consoleFileAndAuditAppendersWriteTheConfiguredPattern() throws Exception {
        KMTestHome.init(); // the key store gives audit lines their check value
        String dir = Files.createTempDirectory("logs").toFile().getPath();
        // The attributes shared by every file logger: the same temporary directory, the .log
        // suffix, and autoflush so that lines are on disk before read runs.
        String file = " dir=\"" + dir + "\" suffix=\".log\" autoflush=\"true\"";
        LoggerInfo info = new LoggerInfo(ConfigDefaultsTest.parse("<Loggers><LogLevel><Level name=\"default\" value=\"info\"/></LogLevel>"
                + "<Logger id=\"console\" type=\"console\"><MessageFormat>%P|%C|%M|%m%n</MessageFormat></Logger>"
                + "<Logger id=\"file\" prefix=\"app-\"" + file + "><ClassName>com.ellazo.logging.impl.FileLogWriter</ClassName>"
                + "<MessageFormat>[%p][%c.%M:%L] %m%n</MessageFormat></Logger>"
                + "<Logger id=\"plain\" prefix=\"plain-\"" + file + "><ClassName>com.ellazo.logging.impl.AuditLogWriter</ClassName></Logger>"
                + "<Logger id=\"auditlog\" type=\"audit\" prefix=\"audit-\"" + file + "><ClassName>com.ellazo.km.AuditLogWriter</ClassName>"
                + "<MessageFormat>%A|%p|%m</MessageFormat></Logger></Loggers>"));
        // The console appender takes the System.out that is current while configure runs. Swapping
        // the stream only around configure is therefore enough to capture the later log lines.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            LogManager.getInstance().configure(info.getLoggerConfig());
        } finally {
            System.setOut(out);
        }

        Logger log = LogManager.getInstance().getLogger(LoggingTest.class);
        // debug ranks below the default level info, so this line must appear nowhere (checked
        // below for the console).
        log.debug("below the level");
        log.info("hello");
        log.error("failed", new IllegalStateException("boom"));

        String method = "consoleFileAndAuditAppendersWriteTheConfiguredPattern";
        String consoleText = console.toString("UTF-8");
        // %P gives the full level name, %C the full class name and %M the method. %n ends the line
        // with \r\n, while the stack trace after the message uses the platform separator.
        assertTrue(consoleText, consoleText.startsWith("INFO|com.ellazo.crypto.config.LoggingTest|" + method + "|hello\r\n"
                + "ERROR|com.ellazo.crypto.config.LoggingTest|" + method + "|failed" + System.lineSeparator()
                + "java.lang.IllegalStateException: boom"));
        assertFalse(consoleText.contains("below the level"));
        // %p gives a one-letter level and %c the short class name. %L is the source line number,
        // so it is matched as digits.
        assertTrue(read(new File(dir), "app-").matches("(?s)\\[I\\]\\[LoggingTest\\." + method + ":\\d+\\] hello\r\n"
                + "\\[E\\]\\[LoggingTest\\." + method + ":\\d+\\] failed\\s+java.lang.IllegalStateException: boom.*\r\n"));
        String plain = read(new File(dir), "plain-");
        // This logger has no MessageFormat, so its writer's default format applies, which leaves a
        // space before the \r\n.
        assertTrue(plain, plain.startsWith("[I][") && plain.contains("] hello \r\n[E]["));

        Appender audit = LogManager.getInstance().getAppender("auditlog");
        // Level 3 is info, which is written as I (compare "3:own" below).
        audit.write(3, "login ok");
        audit.write(3, "logout");
        Mac mac = Mac.getInstance("HmacSHA1");
        // The check value is HMAC-SHA1 over the text before the bracket, keyed with the UTF-8
        // bytes of the key store password. %A counts the lines from 1, so the first line reads
        // 1|I|login ok.
        mac.init(new SecretKeySpec(KMTestHome.PASSWORD.getBytes("UTF-8"), "HmacSHA1"));
        Matcher lines = Pattern.compile("(.*) \\[HMACWithSHA1: (.*)\\]\n").matcher(read(new File(dir), "audit-"));
        for (String expected : new String[] { "1|I|login ok", "2|I|logout" }) {
            assertTrue(lines.find());
            assertEquals(expected, lines.group(1));
            assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(expected.getBytes())), lines.group(2));
        }
        // Exactly two audit lines were written.
        assertFalse(lines.find());
    }

    @Test
    public void categoryLoggerWritesToTheAppendersItIsGiven() {
        final StringBuilder written = new StringBuilder();
        Appender own = new Appender() {
            protected void innerInit(Map config) { }
            protected void innerFlush() { }
            protected void innerClose() { }
            protected void innerWrite(int level, String message) {
                written.append(level).append(':').append(message);
            }
        };
        // info reaches the given appender as level 3.
        new CategoryLogger(LogManager.getInstance(), "x.Y", new Appender[] { own }).info("own");
        assertEquals("3:own", written.toString());
    }

    @Test
    public void aDateWithoutAPatternIsWrittenAsTheTimeOfDay() {
        StringWriter out = new StringWriter();
        new FormatUtils("[%d] %m").write(new PrintWriter(out), 3, "hi");
        // With no pattern, %d is written as two-digit hour, minute and second.
        assertTrue(out.toString(), out.toString().matches("\\[\\d\\d:\\d\\d:\\d\\d\\] hi"));
    }

    /** A log directory that can't be written sends the lines to the console; closing must leave it open. */
    @Test
    public void closingAWriterThatFellBackToTheConsoleLeavesStandardOutputOpen() throws Exception {
        Map<String, String> conf = new HashMap<String, String>();
        // The path of an ordinary file cannot serve as a log directory, which forces the writer to
        // use the console.
        conf.put("dir", Files.createTempFile("not-a-dir", "").toString());
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            Appender writer = new FileLogWriter();
            writer.initLogger(conf);
            writer.write(3, "to the console");
            writer.close();
            // A closed PrintStream drops further output, so this text only shows up if close left
            // System.out open.
            System.out.print("still open");
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString("UTF-8").endsWith("still open"));
    }
}
