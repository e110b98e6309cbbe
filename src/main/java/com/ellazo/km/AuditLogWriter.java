/*
 * Appender that writes formatted log lines to one file per formatted date, reopening the file when
 * the date text changes. innerInit reads the directory, file name parts, flush mode, date pattern
 * and message pattern from the parameter map. innerWrite then rolls the file if needed and formats
 * the line with a running sequence number. When a KeyStore instance exists, it also appends a
 * Base64 digest of the line.
 */
package com.ellazo.km;

import com.ellazo.log.Appender;
import com.ellazo.layout.PatternLayout;
import com.sg.welleza.api.crypto.SGBase64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AuditLogWriter extends Appender {
    
    /**
     * Because it is static, the count is shared by every instance and is reset to 0 whenever any
     * instance opens a new file.
     */
    static long sequence = 0;
    
    private SimpleDateFormat dateFormatter = null;
    private SimpleDateFormat timeFormatter = null;
    
    private String nameHeader = null;
    private String nameTailer = null;
    
    private String directory = null;
    private boolean isAutoFlush = true;
    
    private PatternLayout formater = null;
    private PrintWriter writer = null;
    private String today = null;

    public AuditLogWriter() {
        super();
        
        dateFormatter = new SimpleDateFormat("yyyyMMdd",Locale.KOREA);
        timeFormatter = new SimpleDateFormat("HH:mm:ss",Locale.KOREA);
    }
    
    @Override
    protected void innerInit(Map param) {
        try {
            directory  = (String)param.get("dir");
            nameHeader = (String)param.get("prefix");
            nameTailer = (String)param.get("suffix");
            
            // Boolean treats only "true", in any case, as true, so a missing or other value turns
            // autoflush off.
            isAutoFlush = (new Boolean((String)param.get("autoflush"))).booleanValue();
            
            String format = (String)param.get("format");
            // The date pattern decides when files roll, because checkDate compares formatted text.
            // With "yyyyMMdd", a new file starts each day.
            if (format != null && format.length() > 0)
                dateFormatter = new SimpleDateFormat(format,Locale.KOREA);
            
            String message = (String)param.get("MessageFormat");
            if (message == null ) message = "[%p][%d{HH:mm:ss}][%t] %m";
        
            
            formater  = new PatternLayout(message);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    protected synchronized void innerWrite(int level, String message) {
        checkDate();   // 날짜가 바뀌었으면 로그 파일을 새로 연다
        
        StringWriter sw = new StringWriter();
        PrintWriter pPw = new PrintWriter(sw);        
        // The sequence is incremented before use, so the first line after a roll is numbered 1.
        formater.write(pPw,Long.toString(++sequence),level, message);        
        pPw.flush();
        if( KeyStore.getInstance()!=null ){
        	String m = sw.toString();
        	// The digest covers the formatted line alone, before the label and newline are added,
        	// so a reader must strip those to check it.
        	String sha1= SGBase64.encode(KeyStore.getInstance().digest(sw.toString().getBytes()), false);
        	
        	writer.write(m+" [HMACWithSHA1: " + sha1 +"]");
        	writer.write("\n");
        }else{
        	writer.write(sw.toString());
        	writer.write("\n");
        }
        writer.flush();
     }
    
    @Override
    protected void innerFlush() {
        if (writer != null)
            writer.flush();
    }

    @Override
    protected void innerClose() {
        if (writer != null)
            writer.close();
    }

    private void checkDate() {
        String current = dateFormatter.format(new Date());
        
        //1. 날짜가 같을 경우에는 그냥 넘겨준다 
        if (current.equals(today)) return;
        
        try {
            //2. 새로운 파일이 생성될 경우 이전 파일을 close시기고 새로운 파일을 생성시키도록 한다.
        	if(writer!=null){
        		try{writer.close();}catch(Exception e2){}
        		writer = null;
        	}
        	
            today = current;
            // With prefix "a" and suffix ".log", the name is "a", then the formatted date, then
            // ".log". The file is opened in append mode, so a restart on the same date adds to it.
            String fname = nameHeader + today + nameTailer;
            writer = new PrintWriter(
                    new OutputStreamWriter( 
                            new FileOutputStream(directory + File.separator + fname,true)),
                            isAutoFlush);
        	sequence = 0;
        } catch (Exception e) {
            // If opening fails, lines go to the console writer. Because today is already set, no
            // retry happens until the date text changes.
            writer = consoleWriter();
            
            writer.println("[LoggerWriter]로그 파일을 열 수 없습니다.(원인: " + e.getMessage() + ")");
            writer.println("[LoggerWriter]로그가 콘솔로 출력됩니다.");
        }
    }
}
