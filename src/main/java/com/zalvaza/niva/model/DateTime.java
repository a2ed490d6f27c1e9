package com.zalvaza.niva.model;

/**
 * A date and time of day as its parts; month counts from 0 as in Calendar.
 */
public class DateTime {

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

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
