/*
 * Turns a meal-reminder broadcast into a user notification. onReceive reads the cached user from
 * default shared preferences, works out which day of product use today is, and hands the meal type
 * to one of three notify methods. Each notify method picks its meal's strings and icon. It lets
 * makePushMessage build a PushMessage whose text depends on whether that meal is recorded and on
 * the day range, then passes it to notifiy. notifiy first sends the message to the app's own
 * package as a JPush "notification received" broadcast, then posts a system notification whose tap
 * fires a JPush "notification opened" broadcast.
 */
package com.briroza.nuskin.ui.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.TimeUtil;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.FoodReminder;
import com.briroza.nuskin.model.PushMessage;
import com.briroza.nuskin.model.User;

/**
 * 吃饭提醒的监听器.
 */

public class FoodReminderRecreiver extends BroadcastReceiver {

    private static final String TAG = "FoodReminderRecreiver";
    /**
     * The same id is used when building the notification and when creating the channel, so the two
     * must match for the notification to appear on Android 8 and up.
     */
    private static final String CHANNEL_ID = "food_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, and a type matching no case in the switch below posts nothing.
        int type = intent.getIntExtra(FoodReminder.Key.TYPE, 0);
        Log.i(TAG, "onReceive: type = " + type);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(User.Key.KEY_USER_CACHE, null);

        // Without a cached user there is no use date or meal record to build the message from, so
        // nothing is posted.
        if (TextUtils.isEmpty(json)) {
            Log.i(TAG, "notifyBreakfast:  user is null");
            return;
        }

        User user = JSON.parseObject(json, User.class);
        long nowDay = TimeUtil.removeDms(System.currentTimeMillis());// 当前天数
        long useDay = TimeUtil.removeDms(user.useProdDate);// 使用产品天数
        // Both times pass through TimeUtil.removeDms first, and the +1 makes the start day itself
        // day 1. The same day gives 0 + 1 = 1, and a use date two whole days back gives 172800000
        // / 86400000 + 1 = 3.
        long day = (nowDay - useDay) / 1000/*s*/ / 60/*min*/ / 60/*h*/ / 24/*d*/ + 1;
        Log.d(TAG, "onReceive: now day = " + TimeUtil.format(nowDay));
        Log.d(TAG, "onReceive: use day = " + TimeUtil.format(useDay));
        // Integer division truncates toward zero, so a use date one day ahead still yields day 0
        // and passes, while two days ahead yields -1 and stops here.
        if (day < 0) {
            Log.i(TAG, "onReceive:  day < 0");
            return;
        }

        Log.i(TAG, "onReceive: day = " + day);

        // 4096 早餐, 4097 午餐, 4098 晚餐
        switch (type) {
            case FoodReminder.Key.TYPE_BREAKFAST:
                notifyBreakfast(context, user, day);
                break;
            case FoodReminder.Key.TYPE_LUNCH:
                notifyLunch(context, user, day);
                break;
            case FoodReminder.Key.TYPE_DINNER:
                notifyDinner(context, user, day);
                break;
        }

    }

    /**
     * 发送通知
     *
     * @param user
     * @param day  使用产品的天数
     */
    private void notifyBreakfast(Context context, User user, long day) {
        String remindToEat = context.getString(R.string.breakfast_food_reminder_to_eat);
        String food1 = context.getString(R.string.breakfast_food_reminder_food_0_15);
        String food2 = context.getString(R.string.breakfast_food_reminder_food_15_90);
        PushMessage pushMessage = makePushMessage(context, user.isEatingBreakfast(), day, R.string.breakfast_food_reminder_notify_not_eat, R.string.breakfast_food_reminder_notify_have_eat, food1, food2, remindToEat);
        notifiy(context, R.drawable.icon_food_record_breakfast_nor, FoodReminder.Key.TYPE_BREAKFAST, FoodReminder.Key.TYPE_OPEN_BREAKFAST, pushMessage);
    }

    private void notifyLunch(Context context, User user, long day) {
        String remindToEat = context.getString(R.string.lunch_food_reminder_to_eat);
        String food1 = context.getString(R.string.lunch_food_reminder_food_0_15);
        String food2 = context.getString(R.string.lunch_food_reminder_food_15_90);
        PushMessage pushMessage = makePushMessage(context, user.isEatingLunch(), day, R.string.lunch_food_reminder_notify_not_eat, R.string.lunch_food_reminder_notify_have_eat, food1, food2, remindToEat);
        notifiy(context, R.drawable.icon_food_record_lunch_nor, FoodReminder.Key.TYPE_LUNCH, FoodReminder.Key.TYPE_OPEN_LUNCH, pushMessage);
    }

    private void notifyDinner(Context context, User user, long day) {
        String remindToEat = context.getString(R.string.dinner_food_reminder_to_eat);
        String food1 = context.getString(R.string.dinner_food_reminder_food_0_15);
        String food2 = context.getString(R.string.dinner_food_reminder_food_15_90);
        PushMessage pushMessage = makePushMessage(context, user.isEatingDinner(), day, R.string.dinner_food_reminder_notify_not_eat, R.string.dinner_food_reminder_notify_have_eat, food1, food2, remindToEat);
        notifiy(context, R.drawable.icon_food_record_dinner_nor, FoodReminder.Key.TYPE_DINNER, FoodReminder.Key.TYPE_OPEN_DINNER, pushMessage);
    }

    private PushMessage makePushMessage(Context context, boolean isEating, long day, @StringRes int notEatRes, @StringRes int haveEatRes, String food1, String food2, String remindToEat) {
        PushMessage pushMessage = new PushMessage();
        // "1" is the type JPushReceiver routes to the main screen, or to the splash screen when
        // logged out, when this notification is opened with the app in the background.
        pushMessage.setType("1");
        if (isEating) {
            // A meal already recorded needs no call to eat, so remindToEat is emptied; the else
            // branch carries the meal's reminder line instead.
            pushMessage.remindToEat = "";
            //已记录
            if (day <= 15) {
                pushMessage.remindEatType = context.getString(R.string.food_reminder_tip, food1);
                pushMessage.notificationContent = context.getString(haveEatRes, food1);
            } else if (day <= 90) {
                pushMessage.remindEatType = context.getString(R.string.food_reminder_tip, food2);
                pushMessage.notificationContent = context.getString(haveEatRes, food2);
            }
        } else {
            pushMessage.remindToEat = remindToEat;
            if (day <= 15) {
                pushMessage.remindEatType = context.getString(R.string.food_reminder_tip, food1);
                pushMessage.notificationContent = context.getString(notEatRes, food1);
            } else if (day <= 90) {
                pushMessage.remindEatType = context.getString(R.string.food_reminder_tip, food2);
                pushMessage.notificationContent = context.getString(notEatRes, food2);
            }
        }

        return pushMessage;
    }

    private void notifiy(Context context, int iconRes, int notificationId, int rc, PushMessage pushMessage) {

        // Empty content means makePushMessage matched no day range, so neither the broadcast nor
        // the notification is sent.
        if (TextUtils.isEmpty(pushMessage.getNotificationContent())) {
            Log.i(TAG, "notifiy: content is null");
            return;
        }

        Intent intent = new Intent();
        // Only this app's receivers get the broadcast. JPushReceiver's "received" branch reads
        // exactly the extra and id set below and, with the app in the foreground, opens the push
        // dialog.
        intent.setPackage(context.getPackageName());

        intent.setAction(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        // The message travels as JSON text, which JPushReceiver validates and parses back into a
        // PushMessage.
        intent.putExtra(JPushInterface.EXTRA_EXTRA, JSON.toJSONString(pushMessage));
        intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, notificationId);
        context.sendBroadcast(new Intent(intent));

        // The broadcast has its own copy, so it keeps the received action while this Intent is
        // switched to the opened one for the PendingIntent.
        intent.setAction(JPushInterface.ACTION_NOTIFICATION_OPENED);
        // rc differs per meal (4099–4101) so the three PendingIntents stay distinct. Without an
        // update flag, an existing matching PendingIntent is returned unchanged; Android 12 requires
        // the mutability flag.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, rc, intent, PendingIntent.FLAG_IMMUTABLE);
        // The title comes from getRemind and the text from the content checked above; auto-cancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(pushMessage.getRemind())
                .setContentText(pushMessage.getNotificationContent())
                .setSmallIcon(iconRes)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since Android 8 a notification is shown only on a channel the app has created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same values does nothing, so
            // repeating this on every reminder changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.settings_notification), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = mBuilder.build();
        // notificationId is the meal type passed in, so each meal keeps one slot and a new
        // reminder replaces that meal's previous one.
        manager.notify(notificationId, notification);
    }
}
