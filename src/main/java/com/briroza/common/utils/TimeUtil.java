/*
 * Formats epoch milliseconds with SimpleDateFormat patterns. Days are compared by reducing both
 * times to the local midnight that starts their day; isToday and getCurrentDate do the same
 * against the current clock.
 */
package com.briroza.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times are epoch milliseconds, read in the device's time zone.
 */
public class TimeUtil {

    public static final String Format4 = "yyyy-MM-dd";
    public static final String FORMAT_TIME = "yyyy-MM-dd HH:mm";
    private static final String FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss";

    public static String format(long millis, String pattern) {
        // A new formatter is built for each call because SimpleDateFormat instances hold mutable
        // state and cannot be shared across threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String format(long millis) {
        return format(millis, FORMAT_DEFAULT);
    }

    public static boolean isToday(long millis) {
        return isSameDay(millis, System.currentTimeMillis());
    }

    public static boolean isSameDay(long first, long second) {
        // The same day means equal midnights, e.g. 23:59 and 00:01 of the next day are two minutes
        // apart yet give different midnights.
        return removeDms(first) == removeDms(second);
    }

    /**
     * @return the midnight that starts the day of millis
     */
    public static long removeDms(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * @return the midnight that started today
     */
    public static long getCurrentDate() {
        return removeDms(System.currentTimeMillis());
    }
}
