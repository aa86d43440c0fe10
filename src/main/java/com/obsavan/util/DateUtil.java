/*
 * Turns the date operands of query functions into Date values, accepting either a strict
 * yyyy/MM/dd day or a relative duration such as "-1w 2d" measured from the current time.
 * isRelativeDuration decides which form a string has. isValidateDate checks it, getDate converts
 * it, and getMinutes turns a duration's space-separated tokens into a signed count of minutes.
 */
package com.obsavan.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DateUtils;

/**
 * Utilities for date of obsavan functions
 *
 */
public class DateUtil {
    private static final String endOfPrefix = "endOf";
    private static final String startOfPrefix = "startOf";
    private static final String yearUnit = "y";
    private static final String weekUnit = "w";
    private static final String dayUnit  = "d";
    private static final String hourUnit = "h";
    private static final String minuteUnit = "m";

	/**
	 * A duration is accepted with no further checks. Any other string must parse strictly, so an
	 * out-of-range field such as month 13 is rejected instead of rolled over. An empty string is
	 * not a duration and fails to parse, so it gives false.
	 */
	public static boolean isValidateDate(final String stringDate) {
        if (!isRelativeDuration(stringDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat(JQLConstants.YYYY_MM_DD);
            sdf.setLenient(false);
            try {
                sdf.parse(stringDate);
            } catch(ParseException pe) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the date for a yyyy/MM/dd string or for a relative duration from now
     */
    public static Date getDate(final String date) throws ParseException {
        Date result;
        if (isRelativeDuration(date)) {
            // If given date is a relative duration, then offset from now
            int min = getMinutes(date);
            result = DateUtils.addMinutes(new Date(), min);
        } else {
            // Else simply parse the date
            SimpleDateFormat sdf = new SimpleDateFormat(JQLConstants.YYYY_MM_DD);
            // This parser keeps SimpleDateFormat's default leniency, so out-of-range fields roll
            // over here, while isValidateDate rejects them.
            result = sdf.parse(date);
        }
        return result;
    }


	private static boolean isStartOrEndOf (final String value) {
		return (value.startsWith(startOfPrefix) || value.startsWith(endOfPrefix));
	}

    /** Convert duration such as 1y 1w 2d 3h 4m to minutes
     *
     * @param date date string specified
     * @return minutes
     */
    public static int getMinutes(String date) {
        boolean negative = false;
        if (date.startsWith("-")) {
            negative = true;
            date = date.substring(1);
        }
        int result = 0;
        String[] ds = date.split(" ");
        for (String d : ds) {
            // Each token is matched against the units in the order year, week, day, hour, minute,
            // and the digits before the letter are its count; a year counts as 365 days. Example:
            // "-1w 2d 3h" gives 10080 + 2880 + 180 = 13140, returned as -13140.
            if (d.contains(yearUnit)) {
                int end = d.indexOf(yearUnit);
                int y = Integer.parseInt(d.substring(0, end));
                result += (y*365*24*60);
            } else if (d.contains(weekUnit)) {
                int end = d.indexOf(weekUnit);
                int w = Integer.parseInt(d.substring(0, end));
                result += (w*7*24*60);
            } else if (d.contains(dayUnit)) {
                int end = d.indexOf(dayUnit);
                int da = Integer.parseInt(d.substring(0, end));
                result += (da*24*60);
            } else if (d.contains(hourUnit)) {
                int end = d.indexOf(hourUnit);
                int h = Integer.parseInt(d.substring(0, end));
                result += (h*60);
            } else if (d.contains(minuteUnit)) {
                int end = d.indexOf(minuteUnit);
                int min = Integer.parseInt(d.substring(0, end));
                result += min;
            }
        }
        return negative ? -result : result;
    }

    /**
     * Check if the given date is a relative duration or specific date
     */
    private static boolean isRelativeDuration(String date) {
        if (date.startsWith("-")) {
            date = date.substring(1);
        }
        String[] ds = date.split(" ");
        for (String d : ds) {
            // Every space-separated token must be digits followed by a single unit letter. A
            // doubled space yields an empty token, which makes the whole string not a duration.
            if (!Pattern.matches("[0-9]+y", d) && !Pattern.matches("[0-9]+w", d) &&
                !Pattern.matches("[0-9]+d", d) && !Pattern.matches("[0-9]+h", d) &&
                !Pattern.matches("[0-9]+m", d)) {
                return false;
            }
        }
        return true;
    }
}
