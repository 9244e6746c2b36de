/*
 * Formats and converts epoch-millisecond times, and every formatter uses the device's default time
 * zone. "GMT" values here are epoch times shifted back by the zone's raw offset, so formatting one
 * in the local zone shows UTC wall-clock time; getLocalDate applies the opposite shift. When
 * something fails, the formatting methods swallow the exception and return null, and
 * getGMTDateToLocalString returns an empty string.
 */
package com.calritor.skytransceiver.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    public static String getCurrentDateToString() {
        return getCurrentDateToString("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
    }

    public static String getCurrentDateToString(long time) {
        return getCurrentDateToString("yyyy-MM-dd HH:mm:ss", time);
    }

    public static String getCurrentDateToString(String format) {
        return getCurrentDateToString(format, System.currentTimeMillis());
    }

    public static String getCurrentDateToString(String format, long time) {
        String result = null;
        try {
            DateFormat dateFormat = new SimpleDateFormat(format);
            result = dateFormat.format(new Date(time));
        } catch (Exception e) {
        }
        return result;
    }
    
    public static long getCurrentGMT() {
    	/**
    	 * 가. GMT 타임값 구하기
    	 * 1. getDefault() : TimeZone 클래스를 구해오는 메서드로 static 메서드, 디폴트 값을 가져 옴
    	 * 2. getInstance() : 날자 정보들을 처리 하기 위한 객체
    	 * 3. getTimeInMillis() : 밀리 세컨드 세 값을 return 함
    	 * 4. add() : 파라미터로 넘어온 값을 더해주는 메서드
    	 * */
    	
    	TimeZone tz = TimeZone.getDefault();
   	
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	// getRawOffset leaves out daylight-saving time, so only the standard offset is removed;
    	// for a UTC+9 zone that is 32,400,000 ms, and 12:00 local becomes a value that formats as
    	// 03:00.
    	cal.add(Calendar.MILLISECOND, -tz.getRawOffset());
    	
    	return cal.getTimeInMillis();
    }
    
    public static String getCurrentGMTDateToString() {
    	return getCurrentGMTDateToString("yyyy-MM-dd HH:mm:ss");
    }
    
    public static String getCurrentGMTDateToString(String format) {
    	String result = null;
        try {
            DateFormat dateFormat = new SimpleDateFormat(format);
            result = dateFormat.format(getCurrentGMT());
        } catch (Exception e) {
        }
        return result;
    }
    
    public static String getDateToString(long time, String format) {
        String result = null;
        try {
            DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
            result = dateFormat.format(time);
        } catch (Exception e) {
        }
        return result;
    }

    public static long getLocalDate(long gmmTime) {
        
    	TimeZone tz = TimeZone.getDefault();
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(gmmTime);
    	cal.add(Calendar.MILLISECOND, tz.getRawOffset());
    	
    	return cal.getTimeInMillis();
    }
    
    
    public static String getGMTDateToLocalString(String dateStr, String df, String format) {
    	
    	String result = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(df);
			// The input is parsed as local time and then shifted forward by the raw offset; in a
			// UTC+9 zone, "12:00" parsed with df "HH:mm" comes out as "21:00".
			Date date = sdf.parse(dateStr);
			
			result = getDateToString((getLocalDate(date.getTime())), format);
		} catch (Exception e) {
			
		}

		return result;
    }
}
