/*
 * Stateless static helpers: a reverse lookup in a string map, a foreground check of this app's
 * process, a millisecond-to-date formatter and a key sort that orders numeric keys by value. No
 * method depends on another; each works only on its arguments and on the system services it
 * queries.
 */
package com.briroza.nuskin.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class HelpUtils {

    private static final String TAG = "HelpUtils";

    /**
     * The first key whose value equals the given value, or null when none does.
     */
    public static String getKeyByValue(String value, Map<String, String> map) {
        // A null map gives null instead of throwing, the same result as a value that is not found.
        if (map == null) {
            return null;
        }
        // When several keys share the value, the map's iteration order decides which one is
        // returned. TextUtils.equals treats two nulls as equal, so a null value matches an entry
        // holding null.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (TextUtils.equals(entry.getValue(), value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * True when no process of this app runs in the foreground.
     */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list from ActivityManager is read as "in background".
        if (processes == null) {
            return true;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name is matched. A process with a
            // different name, for example one with a ":" suffix, is skipped.
            if (process.processName.equals(packageName)) {
                boolean background = process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                Log.d(TAG, "importance = " + process.importance);
                return background;
            }
        }
        // If no process of this package is listed, the app counts as in background.
        return true;
    }

    /**
     * Milliseconds as text to "yyyy-MM-dd"; text that is not a number is returned unchanged.
     */
    public static String long2Date(String time) {
        try {
            // trim() lets surrounding spaces through, so " 0 " parses as 0.
            long millis = Long.parseLong(time.trim());
            // Formats in the default locale and the device's default time zone, so the same millis
            // can give a different day on another device.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
        } catch (NumberFormatException e) {
            Log.w(TAG, "long2Date: not a time " + time);
            return time;
        }
    }

    /**
     * A copy sorted by key; numeric keys compare by value ("2" before "10").
     */
    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        Map<String, String> sorted = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                try {
                    // Both keys must parse for the numeric order: "2" vs "10" compares 2 with 10
                    // and gives "2" first. If either key fails to parse, plain string order
                    // applies, e.g. "10" vs "a". Keys such as "01" and "1" compare as equal, so
                    // the TreeMap keeps only one entry for them.
                    return Long.valueOf(a).compareTo(Long.valueOf(b));
                } catch (NumberFormatException e) {
                    return a.compareTo(b);
                }
            }
        });
        sorted.putAll(map);
        return sorted;
    }
}
