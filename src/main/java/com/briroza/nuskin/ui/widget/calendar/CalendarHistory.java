package com.briroza.nuskin.ui.widget.calendar;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;

/**
 * Process-wide cache of the days with history data, by month ("yyyyMM"), as the server sent them.
 */
public class CalendarHistory {

    private static CalendarHistory sCalendarHistory;

    private HashMap<String, JSONArray> mHistoryDays = new HashMap<String, JSONArray>();

    public static synchronized CalendarHistory getCalendarHistory() {
        if (sCalendarHistory == null) {
            sCalendarHistory = new CalendarHistory();
        }
        return sCalendarHistory;
    }

    public HashMap<String, JSONArray> getHistoryDays() {
        return mHistoryDays;
    }

    public void clear() {
        mHistoryDays.clear();
    }
}
