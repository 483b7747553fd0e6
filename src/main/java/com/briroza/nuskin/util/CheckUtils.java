/*
 * Keeps two independent "do not remind me again" flags in the given SharedPreferences. Each ignore
 * method stores true, each is method reads the flag with false as the default, and each remove
 * method deletes the key. Removing the key brings the read back to false. Writes go through
 * apply(), so the value is visible in memory at once while the disk write happens in the
 * background.
 */
package com.briroza.nuskin.util;

import android.content.SharedPreferences;

/**
 * "Do not remind me again" flags of the home screen's weight-target and TR90 prompts.
 */
public class CheckUtils {

    private static final String KEY_IGNORE_WEIGHT_TARGET = "key_ignore_weight_target";
    private static final String KEY_IGNORE_TR90_TARGET = "key_ignore_tr90_target";

    public static void ignoreWeightTarget(SharedPreferences preferences) {
        preferences.edit().putBoolean(KEY_IGNORE_WEIGHT_TARGET, true).apply();
    }

    public static boolean isIgnoreWeightTarget(SharedPreferences preferences) {
        return preferences.getBoolean(KEY_IGNORE_WEIGHT_TARGET, false);
    }

    /**
     * Removing the key rather than storing false gives the same read result, because
     * isIgnoreWeightTarget falls back to false.
     */
    public static void removeWeightTargetFlag(SharedPreferences preferences) {
        preferences.edit().remove(KEY_IGNORE_WEIGHT_TARGET).apply();
    }

    public static void ignoreTR90Target(SharedPreferences preferences) {
        preferences.edit().putBoolean(KEY_IGNORE_TR90_TARGET, true).apply();
    }

    public static boolean isIgnoreTR90Target(SharedPreferences preferences) {
        return preferences.getBoolean(KEY_IGNORE_TR90_TARGET, false);
    }

    public static void removeTR90TargetFlag(SharedPreferences preferences) {
        preferences.edit().remove(KEY_IGNORE_TR90_TARGET).apply();
    }
}
