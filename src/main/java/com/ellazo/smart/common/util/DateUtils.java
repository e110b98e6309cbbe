/*
 * Static helpers that read the current time or reshape date strings between compact digit forms
 * (yyyyMMdd, yyyyMMddHHmmss) and separated forms, plus month and day arithmetic over yyyyMM and
 * yyyyMMdd strings. Current-time methods go through Calendar, GregorianCalendar or
 * SimpleDateFormat and so use the default time zone. The string reshapers cut at fixed character
 * positions and assume well-formed digit input.
 */
package com.ellazo.smart.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils
{

    public DateUtils()
    {
    }

    /**
     * lifeTime is a number of minutes from now; null or empty means now. Non-numeric input throws
     * NumberFormatException. The hour is the 24-hour HOUR_OF_DAY, so 15:00 comes out as "15".
     */
    public static String getExpiredTime(String lifeTime)
    {
        Calendar cal = Calendar.getInstance();
        if(lifeTime == null || lifeTime.equals(""))
            lifeTime = "0";
        cal.add(Calendar.MINUTE, Integer.parseInt(lifeTime));
        int year = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        return String.valueOf(year) + StringUtils.d00(month) + StringUtils.d00(day) + StringUtils.d00(hour) + StringUtils.d00(minute) + StringUtils.d00(second);
    }

    public static String xmlDateFormat()
    {
        // "HH" is the 24-hour clock, and the trailing "SSS" gives milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd@HH:mm:ss:SSS");
        Date dt = new Date();
        return sdf.format(dt);
    }

    public static String stringToXmlDate(String strDate)
    {
        String strRet = "";
        // Needs at least 14 characters laid out as yyyyMMddHHmmss; characters past 14 are dropped,
        // and null or shorter input gives an empty string. The result follows the xmlDateFormat
        // layout without milliseconds and ends in "Z".
        if(strDate != null && strDate.length() > 13)
        {
            strRet = strRet + strDate.substring(0, 4) + "-";
            strRet = strRet + strDate.substring(4, 6) + "-";
            strRet = strRet + strDate.substring(6, 8) + "@";
            strRet = strRet + strDate.substring(8, 10) + ":";
            strRet = strRet + strDate.substring(10, 12) + ":";
            strRet = strRet + strDate.substring(12, 14) + "Z";
        }
        return strRet;
    }

    public static String strDataFormat(String strDate)
    {
        String strRet = "";
        // Reads digits at fixed positions, skipping the separators at 4, 7, 10, 13 and 16 of the
        // "yyyy-MM-dd@HH:mm:ss" layout, and joins them back into yyyyMMddHHmmss.
        if(strDate != null && strDate.length() > 13)
        {
            strRet = strRet + strDate.substring(0, 4) + "";
            strRet = strRet + strDate.substring(5, 7) + "";
            strRet = strRet + strDate.substring(8, 10) + "";
            strRet = strRet + strDate.substring(11, 13) + "";
            strRet = strRet + strDate.substring(14, 16) + "";
            strRet = strRet + strDate.substring(17, 19) + "";
        }
        return strRet;
    }

    public static String getSystemDate()
    {
        String strRet = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date toDay = new Date();
        strRet = sdf.format(toDay);
        return strRet;
    }

    public static String getDateTimeSec()
    {
        GregorianCalendar gCal = new GregorianCalendar();
        StringBuffer sb = new StringBuffer();
        sb.append(gCal.get(Calendar.YEAR));
        // MONTH is zero-based, so values 0 to 8 are months 1 to 9 and get a leading zero.
        if(gCal.get(Calendar.MONTH) < 9)
            sb.append("0");
        sb.append(gCal.get(Calendar.MONTH) + 1);
        if(gCal.get(Calendar.DAY_OF_MONTH) < 10)
            sb.append("0");
        sb.append(gCal.get(Calendar.DAY_OF_MONTH));
        if(gCal.get(Calendar.HOUR_OF_DAY) < 10)
            sb.append("0");
        sb.append(gCal.get(Calendar.HOUR_OF_DAY));
        if(gCal.get(Calendar.MINUTE) < 10)
            sb.append("0");
        sb.append(gCal.get(Calendar.MINUTE));
        if(gCal.get(Calendar.SECOND) < 10)
            sb.append("0");
        sb.append(gCal.get(Calendar.SECOND));
        return sb.toString();
    }

    public static String getFormattedDate(String srcDate, String separator)
    {
        String date = null;
        if(srcDate == null || srcDate.equals(""))
            date = "";
        else
        {
            // 6자리 미만이면 입력값을 그대로 돌려준다
            if(srcDate.length() < 6)
                return srcDate;
            // Anything past eight characters is cut off, so a full timestamp formats as its date
            // only.
            if(srcDate.length() > 8)
                srcDate = srcDate.substring(0, 8);
            StringBuffer sb = new StringBuffer(srcDate);
            // Inserting at 6 before 4 keeps the first insertion from shifting the second position;
            // with "-", "yyyyMMdd" becomes "yyyy-MM-dd" and a six-character "yyyyMM" becomes
            // "yyyy-MM".
            if(srcDate.length() == 8)
                sb.insert(6, separator);
            sb.insert(4, separator);
            date = sb.toString();
        }
        return date;
    }

    public static String getFormattedDateTime(String timestamp, String separator)
    {
        String timestamp_fmt = null;
        if(timestamp == null || timestamp.equals(""))
            timestamp_fmt = "";
        else
        {
            // 14자리 미만이면 입력값을 그대로 돌려준다
            if(timestamp.length() < 14)
                return timestamp;
            // With "/", "yyyyMMddHHmmss" becomes "yyyy/MM/dd HH:mm:ss"; characters beyond 14 stay
            // at the end of the time part, and colons go in at 4 before 2 for the same shifting
            // reason.
            StringBuffer sb1 = new StringBuffer(timestamp.substring(0, 8));
            sb1.insert(6, separator);
            sb1.insert(4, separator);
            String date = sb1.toString();
            StringBuffer sb2 = new StringBuffer(timestamp.substring(8));
            sb2.insert(4, ":");
            sb2.insert(2, ":");
            String time = sb2.toString();
            timestamp_fmt = date + " " + time;
        }
        return timestamp_fmt;
    }

    public static String addMonth(String yymm, int amount)
    {
        String date;
        try
        {
            // A wrong length gives "", while null or non-numeric input is caught below and gives
            // null.
            if(yymm.length() != 6)
                return "";
            StringBuffer sb = new StringBuffer();
            int year = Integer.parseInt(yymm.substring(0, 4));
            int month = Integer.parseInt(yymm.substring(4, 6)) - 1;
            // Day 1 keeps month arithmetic from spilling into another month; Calendar carries the
            // year, so month 12 plus 1 gives the next year's 01 and month 01 minus 1 the previous
            // year's 12.
            Calendar cal = new GregorianCalendar(year, month, 1);
            cal.add(Calendar.MONTH, amount);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            sb.append(year);
            if(month <= 9)
                sb.append('0');
            sb.append(month);
            date = sb.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace(System.err);
            return null;
        }
        return date;
    }

    public static String addDay(String yymmdd, int amount)
    {
        String date;
        try
        {
            if(yymmdd.length() != 8)
                return "";
            StringBuffer sb = new StringBuffer();
            int year = Integer.parseInt(yymmdd.substring(0, 4));
            int month = Integer.parseInt(yymmdd.substring(4, 6)) - 1;
            int day = Integer.parseInt(yymmdd.substring(6, 8));
            Calendar cal = new GregorianCalendar(year, month, day);
            // Calendar rolls over month and year ends with Gregorian leap days, so Feb 28 plus 1
            // gives the 29th in a leap year and Mar 1 otherwise.
            cal.add(Calendar.DAY_OF_MONTH, amount);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);
            sb.append(year);
            if(month <= 9)
                sb.append('0');
            sb.append(month);
            if(day <= 9)
                sb.append('0');
            sb.append(day);
            date = sb.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace(System.err);
            return null;
        }
        return date;
    }

    public static int lastDay(int year, int month)
        throws ParseException
    {
        // Months not listed, including out-of-range values, keep the default of 30.
        int ld = 30;
        switch(month)
        {
        default:
            break;

        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            ld = 31;
            break;

        case 2:
            // Gregorian leap rule: 1996 gives 29, 1900 gives 28 as a multiple of 100, and 2000
            // gives 29 as a multiple of 400.
            if(year % 4 == 0)
            {
                if(year % 100 != 0)
                {
                    ld = 29;
                    break;
                }
                if(year % 400 == 0)
                    ld = 29;
                else
                    ld = 28;
                break;
            }
            // A non-leap February sets 28 and falls through to the 30-day cases, whose break
            // leaves 28 in place.
            ld = 28;
            // fall through

        case 4:
        case 6:
        case 9:
        case 11:
            break;
        }
        return ld;
    }

    public static String getNowSessionKey()
    {
        long nowLong = System.currentTimeMillis();
        System.out.println(String.valueOf(nowLong));
        String strRet = "";
        Date curr = new Date(System.currentTimeMillis());
        System.out.println(curr);
        return strRet;
    }

    public static String getFormattedDateTime(Date today)
    {
        // 24-hour yyyyMMddHHmmss in the default time zone, the 14-digit layout the string
        // formatters above take apart.
        SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        return DateFormat.format(today);
    }
}
