package com.taltalia.eye.utils;

import com.Player.Source.TVideoFile;

import java.util.Calendar;

/**
 * The start and end of a recorded file as new Calendars (the file's months run 1-12).
 */
public class VideoTimeUtils {

    public static Calendar getStartCalendar(TVideoFile file) {
        return getCalendar(file.syear, file.smonth, file.sday, file.shour, file.sminute, file.ssecond);
    }

    public static Calendar getEndCalendar(TVideoFile file) {
        return getCalendar(file.eyear, file.emonth, file.eday, file.ehour, file.eminute, file.esecond);
    }

    /** The file's length in ms. */
    public static long getDuration(TVideoFile file) {
        return getEndCalendar(file).getTimeInMillis() - getStartCalendar(file).getTimeInMillis();
    }

    private static Calendar getCalendar(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar;
    }
}
