/*
 * Wraps the reminder settings response. NotificationManager parses the cached JSON into it and
 * reads modulePushSetting.
 */
package com.briroza.nuskin.model.exchanged;

import com.briroza.nuskin.model.FoodReminder;

public class FoodReminderMaker {
    public FoodReminder modulePushSetting;

    public FoodReminder getModulePushSetting() {
        return modulePushSetting;
    }
}
