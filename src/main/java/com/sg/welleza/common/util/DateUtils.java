package com.sg.welleza.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {

	
	/**
	 * Current time plus the given number of minutes, as yyyyMMddHHmmss
	 * (hour on the 24-hour clock).
	 * @param expiredTime minutes to add; null or empty means 0
	 * @return the formatted time
	 */
	public static String getExpiredTime(String expiredTime){
		
		// Uses the JVM default time zone and locale.
		Calendar s = Calendar.getInstance();
		
		int time = 0;
		
		if(expiredTime != null && !expiredTime.equals("")){
			// Non-numeric text throws NumberFormatException to the caller; a negative value moves
			// the time backwards.
			time = Integer.parseInt(expiredTime);
		}
		
		// Adding minutes carries into hour, day, month and year, so 23:50 plus 15 minutes gives
		// 00:05 on the next day.
		s.add(s.MINUTE,time);
		
		int year = s.get(s.YEAR);
		// Calendar months are zero-based, so January reads as 0 and needs the +1.
		int month = s.get(s.MONTH)+1;
		int day = s.get(s.DAY_OF_MONTH);
		int hour = s.get(s.HOUR_OF_DAY);
		int min = s.get(s.MINUTE);
		int sec = s.get(s.SECOND);
        
		return String.valueOf(year)+StringUtils.d00(month)+StringUtils.d00(day)+StringUtils.d00(hour)+StringUtils.d00(min)+StringUtils.d00(sec);
	}

	
	/**
	* @return the current time as yyyy-MM-dd@HH:mm:ss:SSS
	*/
	public static String xmlDateFormat(){
		// A new SimpleDateFormat is built on each call because instances are not thread-safe and
		// must not be shared.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd@HH:mm:ss:SSS");
		return formatter.format(new Date());

	}
	
	/**
	* Converts yyyyMMddHHmmss into yyyy-MM-dd@HH:mm:ssZ.
	* @return the converted string, or "" if the input is shorter than 14 characters
	*/
	public static String stringToXmlDate(String datatime){
		String time = "";
		// At least 14 characters are required; anything past the 14th is ignored.
		if(datatime != null && datatime.length() > 13){
			time += datatime.substring(0,4)+"-";
			time += datatime.substring(4,6)+"-";
			time += datatime.substring(6,8)+"@";
			time += datatime.substring(8,10)+":";
			time += datatime.substring(10,12)+":";
			time += datatime.substring(12,14)+"Z";
		}
		
	return time;
	}

    /**
	* Removes the separators from a yyyy-MM-dd@HH:mm:ss style string.
	* @return the digits as yyyyMMddHHmmss, or "" if the input is shorter than 14 characters
	*/
	public static String strDataFormat(String datatime){
		String data = "";
		// Reads fixed offsets that skip one separator character each, so substring(17,19) needs at
		// least 19 characters; 14 to 18 characters throw StringIndexOutOfBoundsException.
		if(datatime != null && datatime.length() > 13){
			data += datatime.substring(0,4);
			data += datatime.substring(5,7);
			data += datatime.substring(8,10);
			data += datatime.substring(11,13);
			data += datatime.substring(14,16);
			data += datatime.substring(17,19);
		}
		
	return data;
	}
	

	/**
	* @return the current date as yyyyMMdd
	*/
	public static String getSystemDate(){
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
		return formatter.format(new Date());
	}

		/**
	* @return the current time as yyyyMMddHHmmss
	*/
	public static String getDateTimeSec() {
		GregorianCalendar g = new GregorianCalendar();
		StringBuffer strTime = new StringBuffer();
		strTime.append(g.get(Calendar.YEAR));
		// MONTH is zero-based, so a raw value below 9 means a displayed month below 10, which
		// needs a leading zero.
		if (g.get(Calendar.MONTH) < 9)
			strTime.append("0");
		strTime.append((g.get(Calendar.MONTH)) + 1);
		if (g.get(Calendar.DAY_OF_MONTH) < 10)
			strTime.append("0");
		strTime.append(g.get(Calendar.DAY_OF_MONTH));
		if (g.get(Calendar.HOUR_OF_DAY) < 10)
			strTime.append("0");
		strTime.append(g.get(Calendar.HOUR_OF_DAY));
		if (g.get(Calendar.MINUTE) < 10)
			strTime.append("0");
		strTime.append(g.get(Calendar.MINUTE));
		if (g.get(Calendar.SECOND) < 10)
			strTime.append("0");
		strTime.append(g.get(Calendar.SECOND));

		return strTime.toString();
	}

	// Inserts the separator into yyyyMM or yyyyMMdd (longer input is cut to 8 characters).
	public static String getFormattedDate(String strSrc, String strSpl) {
		if (strSrc == null || strSrc.equals(""))
			return "";
		// Input shorter than 6 is returned unchanged; 6 or 7 characters get only the separator
		// after the year.
		if (strSrc.length() < 6)
			return strSrc;
		if (strSrc.length() > 8)
			strSrc = strSrc.substring(0, 8);
		StringBuffer sbRet = new StringBuffer(strSrc);
		// The later position is inserted first so that the insert at 4 does not shift index 6.
		if (strSrc.length() == 8) {
			sbRet.insert(6, strSpl);
		}
		sbRet.insert(4, strSpl);
		return sbRet.toString();
	}

	// Formats yyyyMMddHHmmss as "yyyy<sep>MM<sep>dd HH:mm:ss".
	public static String getFormattedDateTime(String strSrc, String strSpl) {
		if (strSrc == null || strSrc.equals(""))
			return "";
		// Shorter input is returned unchanged. For longer input, every character after index 8
		// stays in the time part.
		if (strSrc.length() < 14)
			return strSrc;

		StringBuffer sbRet = new StringBuffer(strSrc.substring(0, 8));

		// The later position is inserted first so that index 4 stays valid.
		sbRet.insert(6, strSpl);
		sbRet.insert(4, strSpl);
		String strRetDate = sbRet.toString();

		StringBuffer sbRet2 = new StringBuffer(strSrc.substring(8));
		sbRet2.insert(4, ":");
		sbRet2.insert(2, ":");
		String strRetTime = sbRet2.toString();

		return strRetDate + " " + strRetTime;
	}

	/**
	 * Adds months to a yyyyMM value.
	 * 
	 * @return the result as yyyyMM, "" if the input is not 6 characters, null on error
	 */
	public static String addMonth(String yyyyMM, int add_month) {
		StringBuffer work = new StringBuffer();
		int year;
		int month;
		int start_day;

		try {
			if (yyyyMM.length() != 6)
				return "";

			year = Integer.parseInt(yyyyMM.substring(0, 4));
			month = Integer.parseInt(yyyyMM.substring(4, 6));
			// Converts to Calendar's zero-based month.
			month--;
			// Day 1 keeps the day of month out of the calculation, so only year and month matter.
			start_day = 1;

			GregorianCalendar gc = new GregorianCalendar(year, month, start_day);

			// A negative add_month goes backwards and crosses year boundaries, so 1 month before
			// January is December of the previous year.
			gc.add(Calendar.MONTH, add_month);

			year = gc.get(Calendar.YEAR);
			month = gc.get(Calendar.MONTH) + 1;

			work.append(year);

			if (month <= 9) {
				work.append('0');
			}
			work.append(month);

			return work.toString();
		} catch (Exception e) {
			// A null argument (NullPointerException) and non-numeric digits
			// (NumberFormatException) both end here and give null.
			e.printStackTrace(System.err);
			return null;
		}
	}

	/**
	 * Adds days to a yyyyMMdd value.
	 * 
	 * @return the result as yyyyMMdd, "" if the input is not 8 characters, null on error
	 */
	public static String addDay(String yyyyMMdd, int add_day) {
		StringBuffer work = new StringBuffer();
		int year, month, day;

		try {
			if (yyyyMMdd.length() != 8)
				return "";

			year = Integer.parseInt(yyyyMMdd.substring(0, 4));
			month = Integer.parseInt(yyyyMMdd.substring(4, 6));
			month--;
			day = Integer.parseInt(yyyyMMdd.substring(6, 8));

			// The calendar is lenient, so an out-of-range day such as 32 rolls into the next month
			// instead of failing.
			GregorianCalendar gc = new GregorianCalendar(year, month, day);

			gc.add(Calendar.DAY_OF_MONTH, add_day);

			year = gc.get(Calendar.YEAR);
			month = gc.get(Calendar.MONTH) + 1;
			day = gc.get(Calendar.DAY_OF_MONTH);

			work.append(year);

			if (month <= 9) {
				work.append('0');
			}
			work.append(month);

			if (day <= 9) {
				work.append('0');
			}
			work.append(day);

			return work.toString();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return null;
		}
	}

	/**
	 * Number of days in the given month (1-12) of the given year.
	 */
	public static int lastDay(int year, int month) throws ParseException {
		// Month is 1-based. Any value not matched below, including values outside 1 to 12, yields
		// 30.
		int lastDay = 30;
		if (month == 1) {
			lastDay = 31;
		} else if (month == 2) {
			// This is the Gregorian leap-year rule: 2000 is a leap year and 1900 is not.
			if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
				lastDay = 29;
			} else {
				lastDay = 28;
			}
		} else if (month == 3 || month == 5 || month == 10 || month == 12
				|| month == 7 || month == 8) {
			lastDay = 31;
		}
		return lastDay;
	}

	public static String getNowSessionKey() {
		long l = System.currentTimeMillis();
		// This only prints to stdout; the method always returns "".
		System.out.println(String.valueOf(l));
		System.out.println(new Date(System.currentTimeMillis()));
		return "";
	}
	
	public static String getFormattedDateTime(Date date) 
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		return format.format(date);
	}
	
	public static String getDateFromMillis(long millis){
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return format.format(new Date(millis));
	}
	
	// Converts yyyyMMddHHmmss into yyyy-MM-dd@HH:mm:ss:SSS; null if it cannot be parsed.
	public static String getDateFromDb(String dateStr){
		SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMddHHmmss"); 
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd@HH:mm:ss:SSS");
		
		String str = null;
		
		Date date = null;
		try{
			// Parsing is lenient and stops after the pattern, so trailing text is ignored. A null
			// or unparseable string gives null.
			date = format2.parse(dateStr);
		}catch(Exception e){
			return null;
		}
		
		str = format.format(date);
			
		return str;
	}
	
	public static long getMillisFromDate(String dateStr){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		Date date = null;
		try{
			date = format.parse(dateStr);
		}catch(Exception e){
			// A failure returns 0, which cannot be told apart from the epoch instant.
			return 0;
		}
		
		// Round-tripping through Calendar yields the same instant as date.getTime().
		Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        
		return calendar.getTime().getTime();
	}
	
	public static long getMillisFromDate2(String dateStr){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd@HH:mm:ss:SSS");
		
		Date date = null;
		try{
			date = format.parse(dateStr);
		}catch(Exception e){
			return 0;
		}
		
		Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        
		return calendar.getTime().getTime();
	}
}
