/*
 * Stores the three meal reminder times as epoch-millisecond timestamps, plus an on/off flag, and
 * computes from each the next moment the reminder should fire. Only the hour and minute of a
 * stored timestamp matter. Each getter rebuilds that time on today's date, or on tomorrow's once
 * it has passed, and uses a default hour when nothing is stored. The format methods show that
 * computed moment with the time_format resource.
 */
package com.briroza.nuskin.model;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;
import com.briroza.common.utils.TimeUtil;
import com.briroza.nuskin.R;

import java.util.Calendar;

/**
 * 饮食提醒设置
 */
public class FoodReminder {
    public static final class Key {
        public static final int TYPE_BREAKFAST = 0x1000;
        public static final int TYPE_LUNCH = 0x1001;
        public static final int TYPE_DINNER = 0x1002;
        public static final int TYPE_OPEN_BREAKFAST = 0x1003;
        public static final int TYPE_OPEN_LUNCH = 0x1004;
        public static final int TYPE_OPEN_DINNER = 0x1005;

        public static final String TYPE = "food_type";

        public static final String CACHE = "key_food_reminder_cache";
        public static final String IS_CLOSE = "isClose";

        /**
         * Values for isClose: 1 means reminders are off and 0 means on, which is also the int
         * default.
         */
        public static final int CLOSE = 1;
        public static final int OPEN = 0;

        public static final String BREAKFAST_TIME = "breakfastTime";
        public static final String LUNCH_TIME = "lunchTime";
        public static final String DINNER_TIME = "dinnerTime";

        public static final int DEFAULT_BREAKFAST_HOUR = 9;
        public static final int DEFAULT_LUNCH_HOUR = 12;
        public static final int DEFAULT_DINNER_HOUR = 18;

        public static final int BREAKFAST_MAX_HOUR = 10;
        public static final int BREAKFAST_MIN_HOUR = 6;

        public static final int LUNCH_MAX_HOUR = 14;
        public static final int LUNCH_MIN_HOUR = 10;

        public static final int DINNER_MAX_HOUR = 20;
        public static final int DINNER_MIN_HOUR = 16;

    }

    public int isClose;

    /**
     * 字段值是时间戳
     */
    public long breakfastTime;
    public long lunchTime;
    public long dinnerTime;

    /**
     * Left out of fastjson serialization, so the raw breakfastTime field is written out rather
     * than this computed next occurrence.
     */
    @JSONField(serialize = false)
    public long getBreakfastTime() {
        int hour = Key.DEFAULT_BREAKFAST_HOUR;
        int minute = 0;
        // Zero or negative means unset, so 09:00 is used; otherwise the stored date is dropped and
        // only its local hour and minute are kept.
        if (breakfastTime > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(breakfastTime);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        return getTime(hour,minute);
    }

    @JSONField(serialize = false)
    public long getLunchTime() {
        int hour = Key.DEFAULT_LUNCH_HOUR;
        int minute = 0;
        if (lunchTime > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lunchTime);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        return getTime(hour,minute);
    }

    @JSONField(serialize = false)
    public long getDinnerTime() {
        int hour = Key.DEFAULT_DINNER_HOUR;
        int minute = 0;
        if (dinnerTime > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dinnerTime);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        return getTime(hour,minute);
    }

    /**
     * Builds today at hour:minute with zero seconds and milliseconds, and moves it one day ahead
     * if that moment has already passed. Example: at 10:15 a 09:00 reminder returns tomorrow at
     * 09:00, while a 12:00 one returns today at 12:00.
     */
    private long getTime(int hour,int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        /**
         * 时间已经过去时，提醒要定到第二天
         */
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Formats the next occurrence from getBreakfastTime with the pattern in R.string.time_format;
     * the lunch and dinner formatters below do the same.
     */
    public String getFormatBreakfastTime(Context context) {
        long time = getBreakfastTime();
        String value = TimeUtil.format(time, context.getString(R.string.time_format));
        return value;
    }

    public String getFormatLunchTime(Context context) {
        long time = getLunchTime();
        String value = TimeUtil.format(time, context.getString(R.string.time_format));
        return value;
    }

    public String getFormatDinnerTime(Context context) {
        long time = getDinnerTime();
        String value = TimeUtil.format(time, context.getString(R.string.time_format));
        return value;
    }
}
