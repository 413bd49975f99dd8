/*
 * Holds shared date-time formatters and one helper that turns a remaining number of seconds into a
 * short English phrase. The phrase gets coarser as the interval grows: exact seconds, then minutes
 * and seconds, then "Less than" a rounded-up count of minutes, hours, days or 31-day months, and
 * finally "Over a year".
 */
package com.obdenia.util;

import java.text.SimpleDateFormat;

public class TimeUtils {
	/**
	 * A shared format; the pattern quotes the literal word "at" so that it is not read as pattern
	 * letters.
	 */
	public static final SimpleDateFormat m_monthDayYearAtHoursMinutesAmPm = new SimpleDateFormat("MM-dd-yyyy 'at' h:mm a");
	public static final SimpleDateFormat m_longMonthDayYearHoursMinutesAtAmPm = new SimpleDateFormat("MMMM d, yyyy h:mm a");
	public static final SimpleDateFormat m_hoursMinutesAmPm = new SimpleDateFormat("h:mm a");
	public static final SimpleDateFormat m_hoursMinutesSecondsAmPmTimeZone = new SimpleDateFormat("h:mm:ss a zzz");
	public static final SimpleDateFormat m_weekdayMonthDayYearHourMinuteAmPmTimeZone = new SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a z");
	public static final SimpleDateFormat m_monthDayYearAtHoursMinutesAmPmTimeZone = new SimpleDateFormat("MM-dd-yyyy 'at' h:mm a z");

	//example: 25 seconds
	//         2 minutes, 45 seconds
	//         Less than 7 hours
	//         Less than 2 months
	public static String timeIntervalAsLessThanString(long timeRemaningSecs) {
		String retval;
		
		// The thresholds use int arithmetic; 365 × 24 × 60 × 60 = 31,536,000 fits in an int, and
		// each test is strictly greater-than.
		if (timeRemaningSecs > 365 * 24 * 60 * 60) {
			retval = "Over a year";
		} else if (timeRemaningSecs > 31 * 24 * 60 * 60) {
			// Truncating and adding 1 rounds the count up. For example, 40 days gives 40/31 = 1,
			// plus 1, so "Less than 2 months".
			long months = (timeRemaningSecs / 60 / 60 / 24 / 31) + 1; 
			if (months == 1) {
				retval = "Less than one month";
			} else {
				retval = String.format("Less than %d months", months);
			}
		} else if (timeRemaningSecs > 24 * 60 * 60) {
			long days = (timeRemaningSecs / 60 / 60 / 24) + 1; 
			if (days == 1) {
				retval = "Less than one day";
			} else {
				retval = String.format("Less than %d days", days);
			}
		} else if (timeRemaningSecs > 60 * 60) {
			// For example, 7000 s gives 7000/3600 = 1, plus 1, so "Less than 2 hours".
			long hours = (timeRemaningSecs / 60 / 60) + 1; 
			if (hours == 1) {
				retval = "Less than one hour";
			} else {
				retval = String.format("Less than %d hours", hours);
			}
		} else if (timeRemaningSecs > 5 * 60) {
			long minutes = (timeRemaningSecs / 60) + 1; 
			if (minutes == 1) {
				retval = "Less than one minute";
			} else {
				retval = String.format("Less than %d minutes", minutes);
			}
		} else if (timeRemaningSecs > 60) {
			// Covers 61 to 300 s. For example, 125 gives "2 minutes, 5 seconds", and 120 gives "2
			// minutes" because zero seconds are left out.
			long minutes = timeRemaningSecs / 60;
			long seconds = timeRemaningSecs % 60;
			retval = new String();
			if (minutes == 1) {
				retval = "One minute";
			} else if (minutes > 1) {
				retval = String.format("%d minutes", minutes);
			}
			if (seconds > 0) {
				if (retval.length() > 0) {
					retval += ", ";
				}
				if (seconds == 1) {
					retval += "1 second"; 
				} else {
					retval += String.format("%d seconds", seconds);
				}
					
			}
		} else if (timeRemaningSecs > 0){
			// Exactly 60 s lands here and reads "60 seconds".
			if (timeRemaningSecs == 1) {
				retval = "One second";
			} else {
				retval = String.format("%d seconds", timeRemaningSecs);
			}
		} else {
			// Zero and negative values read "just a moment".
			retval = "just a moment";
		}
		
		return retval;
	}
}
