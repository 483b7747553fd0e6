package com.briroza.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class AndroidInfo {

    private static final String KEY_DEVICE_ID = "common_device_id";

    /**
     * A stable id of this device: ANDROID_ID, or where the system has none, a random id made
     * once and kept in the default preferences.
     */
    public static String deviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        id = preferences.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * The OS version, e.g. "9 (API 28)".
     */
    public static String version() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The device maker and model.
     */
    public static String modom() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
