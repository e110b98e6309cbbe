/*
 * Converts between an opcode, a timestamp and a map of string records, and their flat text form.
 * getInstance cuts the text at fixed offsets, splits the records on '#' and each record at its
 * first '$', then builds the object through the String-date constructor. encode runs the other
 * way. Both directions use the static dateFormat only while holding its lock.
 */
package com.ellazo.smart.common.opp;

import com.ellazo.log.Logger;
import com.ellazo.log.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Text message of a 4-char opcode, a 14-char yyyyMMddHHmmss timestamp, a 2-digit record count,
 * then key$value# records.
 */
public class OppData {
    private static final Logger log = LogManager.getInstance().getLogger(OppData.class);
    private String opcode;
    private Map records;
    private Date date;

    /**
     * SimpleDateFormat is not thread-safe, so every parse and encode call here locks this shared
     * instance.
     */
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyyMMddHHmmss");
    public static final char entitySaparator = '#';
    public static final char nameSaparator = '$';

    /**
     * 인코딩된 전문을 해석하여 OppData 를 복원한다.
     * @param encoded String
     * @return OppData
     */
    public static OppData getInstance(String encoded) {
        if (log.isDebugEnabled()) {
            log.debug("encoded oppData: " + encoded);
        }
        int ofn = 0;
        // Fixed offsets: the opcode is chars 0-3, the timestamp chars 4-17, the count chars 18-19,
        // and the records start at char 20. Text shorter than 20 chars makes substring throw
        // StringIndexOutOfBoundsException.
        String opcode = encoded.substring(ofn, ofn += 4);
        String tmx = encoded.substring(ofn, ofn += 14);
        // 레코드 개수 필드는 숫자인지만 확인한다.
        Integer.parseInt(encoded.substring(ofn, ofn += 2));
        String records = encoded.substring(ofn);

        // StringTokenizer skips empty tokens, so "##" or a trailing '#' adds no record, while any
        // token without '$' aborts the whole parse.
        StringTokenizer st = new StringTokenizer(records, "#");
        Map recordMap = new HashMap();
        String token;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            int saparatorIndex = token.indexOf(nameSaparator);
            if (saparatorIndex < 0) throw new IllegalArgumentException(
                    "cannot find saparator char in the '" + token + "' !");
            // The split is at the first '$', so "a$b" gives key "a" and value "b". A repeated key
            // keeps its last value.
            recordMap.put(token.substring(0, saparatorIndex),
                          token.substring(saparatorIndex + 1));
        }
        return new OppData(opcode, tmx, recordMap);
    }

    /**
     *  String 의 날자값을 OppData 로 변환한다.
     * @param opcode OperationCode
     * @param date String
     * @param records Map
     */
    public OppData(String opcode, String date, Map records) {
        this.opcode = opcode;
        this.records = records;
        try {
            synchronized (dateFormat) {
                this.date = dateFormat.parse(date);
            }
        }
        catch (ParseException ex) {
            // A timestamp that does not parse is reported as IllegalArgumentException, the same
            // type thrown for a record without '$'.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    public OppData(String opcode, Date date, Map records) {
        this.opcode = opcode;
        this.records = records;
        this.date = date;
    }

    public Map getRecord() {
        return records;
    }

    public Date getDate() {
        return date;
    }

    public String getOpcode() {
        return this.opcode;
    }

    private String calculateSize() {
        int size;
        if (records != null) {
            size = records.size();
        }
        else size = 0;

        // Pads to two digits: 7 records give "07" and 12 give "12".
        return (size > 9 ? "" : "0") + size;
    }

    public String encode() {
        StringBuffer buffer = new StringBuffer(opcode);
        synchronized (dateFormat) {
            buffer.append(dateFormat.format(this.date));
        }
        buffer.append(calculateSize());
        // With no map the text ends after the count "00", and getInstance reads that back with an
        // empty map.
        if (records == null) return buffer.toString();
        Set keys = records.keySet();
        String key;

        // Records follow the map's key iteration order. Each value first passes checkDivisionChar,
        // so a value holding '#' or '$' stops encode with IllegalArgumentException rather than
        // producing text that would split differently when parsed.
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            key = (String) it.next();
            buffer.append(key + nameSaparator +
                          checkDivisionChar( (String) records.get(key)) + entitySaparator);
        }
        if (log.isDebugEnabled()) {
            log.debug("encoded oppData: " + buffer.toString());
        }
        return buffer.toString();
    }

    /**
     * 구분자가 전문 내용에 들어 왔는지 체크한다.
     * @param str String
     * @return String
     */
    private String checkDivisionChar(String str) {
        char ch;
        for (int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            // Only values are scanned, not keys; for "a#b" it throws naming index 1.
            if (ch == entitySaparator || ch == nameSaparator) {
                throw new IllegalArgumentException("illegal data at char index [" +
                        i + "]");
            }
        }
        return str;
    }

}
