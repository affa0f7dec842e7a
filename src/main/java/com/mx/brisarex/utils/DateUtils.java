package com.mx.brisarex.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Current time and date formatting, all in milliseconds and the device's time zone.
 */
public class DateUtils {

    private static final String PATTERN_DATE = "yyyy-MM-dd";

    /**
     * The current time in milliseconds since the epoch.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Today as "yyyy-MM-dd".
     */
    public static String getCurrentDate() {
        return format(PATTERN_DATE, getCurrentTime());
    }

    /**
     * The day of a time as "yyyy-MM-dd".
     */
    public static String formatDate(long time) {
        return format(PATTERN_DATE, time);
    }

    /**
     * A time written with a SimpleDateFormat pattern such as "HH:mm".
     */
    public static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Midnight at the start of the day that holds the given time.
     */
    public static long getStartOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
