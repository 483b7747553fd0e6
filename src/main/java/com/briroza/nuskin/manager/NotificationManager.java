/*
 * Schedules three daily wake-up alarms, one per meal type, that broadcast to the reminder
 * receiver, and can cancel them all. A lazily created singleton keeps the application context and
 * the alarm service. The no-argument startFoodReminder reads settings from the default shared
 * preferences, or fetches and caches them when none are stored, and then start either schedules
 * them or, when the close flag is set, stops every alarm. Each alarm is keyed by its meal type
 * through makeIntent, so scheduling and cancelling address the same PendingIntent.
 */
package com.briroza.nuskin.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.FoodReminder;
import com.briroza.nuskin.model.exchanged.FoodReminderMaker;
import com.briroza.nuskin.ui.receiver.FoodReminderRecreiver;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * Local meal reminders: one daily alarm per meal, delivered to FoodReminderRecreiver with the
 * meal type under FoodReminder.Key.TYPE.
 */
public class NotificationManager {

    private static final String TAG = "NotificationManager";

    /**
     * Order matters: schedule pairs TYPES[i] with times[i], breakfast first, dinner last.
     */
    private static final int[] TYPES = {FoodReminder.Key.TYPE_BREAKFAST, FoodReminder.Key.TYPE_LUNCH,
            FoodReminder.Key.TYPE_DINNER};

    private static NotificationManager sInstance;

    private Context mContext;
    private AlarmManager mAlarmManager;

    private NotificationManager(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static NotificationManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NotificationManager.class) {
                if (sInstance == null) {
                    // The application context is stored so the singleton does not keep an activity
                    // alive.
                    sInstance = new NotificationManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Reminders are only scheduled while the app may post notifications.
     */
    public static boolean isFoodReminderEnable() {
        // Returns false until getInstance has run once, because it reads the context through
        // sInstance.
        return sInstance != null && NotificationManagerCompat.from(sInstance.mContext).areNotificationsEnabled();
    }

    /**
     * Restarts the reminders from the cached settings. Nothing is cached after a login, so the
     * user's settings are fetched and cached first; without them the defaults (on, 9:00, 12:00,
     * 18:00) apply.
     */
    public void startFoodReminder() {
        if (!isFoodReminderEnable()) {
            Log.i(TAG, "startFoodReminder: notifications disabled");
            return;
        }
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The cache holds the raw settings response as JSON text, parsed again by start on each
        // call.
        String cache = preferences.getString(FoodReminder.Key.CACHE, null);
        if (!TextUtils.isEmpty(cache)) {
            start(cache);
            return;
        }
        NuskinHttp.post(Url.getNotifyInfo(), "", new HttpCallBack(mContext) {
            @Override
            public void onSuccess(String data) {
                // Saved before scheduling, so later calls take the cached branch and skip the
                // request.
                preferences.edit().putString(FoodReminder.Key.CACHE, data).apply();
                start(data);
            }

            @Override
            public boolean onError(String message, int errorCode, Exception e) {
                Log.i(TAG, "startFoodReminder: settings not loaded, code = " + errorCode);
                // Code 1: the login is gone, so there is nobody to remind.
                if (errorCode != 1) {
                    // start(null) falls back to a new FoodReminder, so its initial values are
                    // scheduled.
                    start(null);
                }
                return true;
            }
        });
    }

    /**
     * An empty cache, a null parse result or a missing modulePushSetting all end in a new
     * FoodReminder, so some reminder is always either scheduled or stopped.
     */
    private void start(String cache) {
        FoodReminder reminder = null;
        if (!TextUtils.isEmpty(cache)) {
            FoodReminderMaker maker = JSON.parseObject(cache, FoodReminderMaker.class);
            if (maker != null) {
                reminder = maker.getModulePushSetting();
            }
        }
        if (reminder == null) {
            reminder = new FoodReminder();
        }
        if (reminder.isClose == FoodReminder.Key.CLOSE) {
            stopFoodReminder();
            return;
        }
        schedule(reminder);
    }

    /**
     * Only the hour and minute of each time are used; each alarm first rings at the next such
     * moment and then every day.
     */
    public void startFoodReminder(long breakfast, long lunch, long dinner) {
        // Unlike the no-argument overload, this checks neither notification permission nor the
        // close flag and always schedules.
        FoodReminder reminder = new FoodReminder();
        reminder.breakfastTime = breakfast;
        reminder.lunchTime = lunch;
        reminder.dinnerTime = dinner;
        schedule(reminder);
    }

    public void stopFoodReminder() {
        for (int type : TYPES) {
            // makeIntent rebuilds the same PendingIntent used by schedule. Cancelling it in
            // AlarmManager removes the alarm, and cancelling the PendingIntent itself drops it
            // from the system.
            PendingIntent pendingIntent = makeIntent(type);
            mAlarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        Log.i(TAG, "stopFoodReminder");
    }

    private void schedule(FoodReminder reminder) {
        long[] times = {reminder.getBreakfastTime(), reminder.getLunchTime(), reminder.getDinnerTime()};
        for (int i = 0; i < TYPES.length; i++) {
            // setRepeating first cancels any alarm with an equal PendingIntent, so calling
            // schedule again replaces the three alarms instead of adding more. A trigger time
            // already past fires at once.
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, times[i], AlarmManager.INTERVAL_DAY, makeIntent(TYPES[i]));
            Log.i(TAG, "schedule: type = " + TYPES[i] + ", at = " + times[i]);
        }
    }

    private PendingIntent makeIntent(int type) {
        Intent intent = new Intent(mContext, FoodReminderRecreiver.class);
        intent.putExtra(FoodReminder.Key.TYPE, type);
        // The meal type as request code keeps the three PendingIntents apart, because intent
        // extras are ignored when matching. FLAG_UPDATE_CURRENT refreshes the extra on reuse.
        return PendingIntent.getBroadcast(mContext, type, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
