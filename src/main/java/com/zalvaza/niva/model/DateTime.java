package com.zalvaza.niva.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date and time of day as its parts; month counts from 0 as in Calendar.
 */
public class DateTime {

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    /**
     * The parts of a "yyyy-MM-dd HH:mm[:ss]" text, the form the chart sends a date-time in; null
     * for any other text.
     */
    public static DateTime parse(String text) {
        Matcher m = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2})(:\\d{2})?").matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        DateTime dateTime = new DateTime();
        dateTime.year = Integer.parseInt(m.group(1));
        dateTime.month = Integer.parseInt(m.group(2)) - 1;
        dateTime.day = Integer.parseInt(m.group(3));
        dateTime.hour = Integer.parseInt(m.group(4));
        dateTime.minute = Integer.parseInt(m.group(5));
        return dateTime;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
