/*
 * Measures wall-clock intervals in milliseconds, prints them as hours, minutes, seconds and
 * milliseconds, and formats dates as text. The constructor calls start; each check then prints the
 * time since the previous check, or since start for the first one, and stop prints the total since
 * start. The static getTime overloads format the current or a given date, defaulting to
 * yyyyMMddHHmmss.
 */
package com.sg.welleza.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	
	protected long startTime;	// 시작 시간
	protected long stopTime;	// 종료 시간
	/**
	 * Zero means check has not run yet.
	 */
	protected long midTime;	// 이전 Check 종료시간
	
	/**
	 * 생성자
	 */
	public TimeUtil() {
		start();
	}
	
	/**
	 * 시작
	 */
	public void start() {
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * 포인트
	 */
	public void check() {
		stopTime = System.currentTimeMillis();
		// On the first check, measure from startTime, because no earlier check time exists.
		if (midTime == 0) {
			midTime = startTime;
		}
		print(midTime, stopTime, "   Elapsed Time");
		midTime = stopTime;		
	}
	
	/**
	 * 정지
	 */
	public void stop() {
		// Setting midTime here makes a later check measure from this stop.
		stopTime = midTime = System.currentTimeMillis();
		print(startTime, midTime, "Total Elapsed Time");		
		System.out.println(">>>>>>>>>>>  TimeUtil Finished !  >>>>>>>>>>>>>>>");
	}
	
	public void stop (String title) {
		stopTime = midTime = System.currentTimeMillis();
		print(startTime, midTime, title);		
	}
	
	/**
	 * 시간 출력
	 * @param startTime		시작
	 * @param stopTime		종료
	 * @param title			제목
	 */
	protected void print(long startTime, long stopTime, String title) {
		
		StringBuffer buffer = new StringBuffer();
		
        // 시간 차이 구하기
        long resultTime = ((stopTime - startTime));
        
        long resultTmp = 0;
        long hour = 0;
        long min = 0;
        long second = 0;
        long msec = 0;
        // Whole hours first, then each remainder feeds the next unit; for example, 3,725,500 ms
        // gives 1 hour, 2 min, 5 sec and 500 msec.
        resultTmp = resultTime / (3600000);
        hour = resultTmp;
        
        resultTmp = resultTime % (3600000);
        min =  (resultTmp / 60000);
        
        resultTmp = resultTmp % 60000;
        second = (resultTmp / 1000);
        
        msec = resultTmp  % 1000;
        
        buffer.append(title).append("  :  ")
        .append(hour).append("hour ")
        .append(min).append("min ")
        .append(second).append("sec ")
        .append(msec).append("msec ");
        
        // 출력
        System.out.println( buffer.toString());
	}

	// 현재 시간을 구한다.
	public static String getTime() {
		return getTime("yyyyMMddHHmmss");
	}
	
	public static String getTime(String formatStr) {
		return getTime(new Date(), formatStr);
	}
	
	public static String getTime(Date date) {
		return getTime(date, "yyyyMMddHHmmss");
	}
	
	public static String getTime(Date date, String formatStr) {
		SimpleDateFormat format = new SimpleDateFormat(formatStr);
		return format.format(date);
	}
	
	public static String getTime(String dateStr, String formatStr) {
		
		String time = null;
		// Only a 14-character yyyyMMddHHmmss string is parsed; any other length returns null.
		if(dateStr.length() == 14) {
			
			int year = Integer.parseInt(dateStr.substring(0, 4));
			// Calendar months start at 0, so "01" becomes 0.
			int month = Integer.parseInt(dateStr.substring(4, 6)) - 1;
			int date = Integer.parseInt(dateStr.substring(6, 8));
			int hour = Integer.parseInt(dateStr.substring(8, 10));
			int min = Integer.parseInt(dateStr.substring(10, 12));
			int sec = Integer.parseInt(dateStr.substring(12));

			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month, date, hour, min, sec);
			
			time = new SimpleDateFormat(formatStr).format(calendar.getTime());
		}

		return time;
	}
}
