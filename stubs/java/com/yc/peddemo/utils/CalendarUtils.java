// Stand-in for the wristband SDK's com.yc.peddemo.utils.CalendarUtils.
package com.yc.peddemo.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarUtils {
    /** The day dayOffset days from today as yyyyMMdd (the SDK's key for a day's records). */
    public static String getCalendar(int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(c.getTime());
    }
}
