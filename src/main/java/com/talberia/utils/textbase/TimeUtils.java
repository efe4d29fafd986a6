/*
 * Formats millisecond spans as text and builds dates truncated to midnight in the default time
 * zone.
 */
package com.talberia.utils.textbase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtils {
    public static String getDurations(long end, long start) {
	long ms = end - start;
	// The span is made absolute, so argument order does not matter.
	if (ms < 0)
	    ms = -ms;
	long s = ms / 1000;
	// This is a count of ten-second units: 125000 ms gives [125000ms,125s,12ds,2m].
	long ds = ms / 10000;
	long m = ms / 60000;
	String temp = "[" + ms + "ms," + s + "s," + ds + "ds," + m + "m]";
	return temp;
    }

    public static String getDescSeconds(long ms) {
	long s = ms / 1000;
	long ds = ms / 10000;
	long m = ms / 60000;
	String temp = "[" + ms + "ms," + s + "s," + ds + "ds," + m + "m]";
	return temp;
    }

    public static Date getDay() {
	Calendar c = Calendar.getInstance();
	// Rebuilding from year, month and day drops the time of day.
	Date d = new GregorianCalendar(c.get(Calendar.YEAR), c
		.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).getTime();
	return d;
    }
    
    public static Date addDay(Date date,int addDay){
	Calendar c = Calendar.getInstance();
	c.setTime(date);
	// The add call rolls across month and year ends, and a negative count goes back.
	c.add(Calendar.DAY_OF_MONTH, addDay);
	Date d = new GregorianCalendar(c.get(Calendar.YEAR), c
		.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).getTime();
	return d;
    }
}
