/*
 * Robolectric tests drive the food record screens, the food history list, a friend's view of it
 * and the meal reminder settings against the stub server, and also call its endpoints directly
 * through AppTestSupport.call and error to check the rules it enforces. Meals are built as JSON by
 * meal(), which gives all four foods the same amount and cook type "1", and are posted to
 * Url.updateFood; a single meal is read back from Url.uploadFood with a date and a timeType.
 * Screen tests build an activity, wait until the loading dialog is gone or an expected text shows,
 * pick values from choice dialogs and save, which ends in a FoodRecordAdviceDialog. mApp.setUser
 * switches who the next calls act for, so friend tests alternate users between calls. Reminder
 * checks read the scheduled alarms and the posted notifications through Robolectric shadows.
 */
package com.briroza.nuskin.ui.activity;

import static com.briroza.nuskin.AppTestSupport.error;
import static com.briroza.nuskin.AppTestSupport.findList;
import static com.briroza.nuskin.AppTestSupport.text;
import static com.briroza.nuskin.AppTestSupport.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.utils.EncryptUtils;
import com.briroza.common.utils.TimeUtil;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.widget.dialog.FoodRecordAdviceDialog;
import com.briroza.nuskin.ui.widget.dialog.FoodRecordTipDialog;
import com.briroza.nuskin.ui.widget.pickview.DateTimePickerDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FoodJobsTest {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86,400,000; the long factor makes the product a
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Typed as NuskinApplication for getCurrentUser and setUser.
     */
    private NuskinApplication mApp;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        mApp = (NuskinApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void recordTwoMealsWithTipsAndAdviceThenReadThemBack() throws Exception {
        AppTestSupport.loginNewUser("13110000001", "Meal One");
        InputFoodRecordActivity screen = openFoodScreen();
        // A day with no record shows this toast on opening, and every amount starts at "0
        // portion".
        assertEquals("This meal has not been recorded yet", ShadowToast.getTextOfLatestToast());
        assertEquals("0 portion", text(screen, R.id.tv_rice));

        screen.findViewById(R.id.iv_fruit_tip).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FoodRecordTipDialog);
        // texts() collects every text under the dialog, so the check finds the tip anywhere in its
        // layout.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("One portion of fruit"));

        // A day in the future is refused and the shown day stays.
        String today = text(screen, R.id.select_date);
        screen.findViewById(R.id.select_date).performClick();
        // Two days ahead is refused with a dialog, and the date shown before the pick stays.
        pickDate(System.currentTimeMillis() + 2 * DAY);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Please pick a time that is not in the future."));
        assertEquals(today, text(screen, R.id.select_date));

        // The choice list positions map to the labels checked below: position 3 of the rice list
        // reads "1.5 portion" and position 7 of the meat list reads "3+ bowl".
        choose(screen, R.id.tv_rice, 3);
        choose(screen, R.id.tv_rice_type, 1);
        choose(screen, R.id.tv_fruit, 2);
        choose(screen, R.id.tv_egg, 2);
        choose(screen, R.id.tv_meat, 7);
        assertEquals("1.5 portion", text(screen, R.id.tv_rice));
        assertEquals("Boiled", text(screen, R.id.tv_rice_type));
        assertEquals("3+ bowl", text(screen, R.id.tv_meat));
        // This is the only meal recorded in the last seven days and it has too much meat, so one
        // of one meal gives 100% red.
        Dialog advice = save(screen);
        assertEquals("Just right", text(advice, R.id.tv_rice));
        assertEquals("Too much", text(advice, R.id.tv_meat));
        assertEquals("Meals with too much of something in the last 7 days", text(advice, R.id.tv_red));
        assertEquals("100%", text(advice, R.id.tv_red_num));
        // Saving marks the current user as having eaten breakfast.
        assertTrue(mApp.getCurrentUser().isEatingBreakfast());
        advice.findViewById(R.id.btn_commit).performClick();
        assertTrue(screen.isFinishing());

        InputFoodRecordActivity lunch = openFoodScreen();
        // tv_launch switches the screen to the lunch, which loads behind a dialog before values
        // can be picked.
        lunch.findViewById(R.id.tv_launch).performClick();
        waitForLoad();
        for (int id : new int[]{R.id.tv_rice, R.id.tv_fruit, R.id.tv_egg, R.id.tv_meat}) {
            choose(lunch, id, 2);
        }
        ((RadioGroup) lunch.findViewById(R.id.sign)).check(R.id.deny);
        advice = save(lunch);
        assertEquals("Just right", text(advice, R.id.tv_meat));
        // Two meals now count: the breakfast with too much and this lunch just right, so each
        // share is one of two, 50%.
        assertEquals("50%", text(advice, R.id.tv_green_num));
        assertEquals("50%", text(advice, R.id.tv_red_num));

        // Read back: the breakfast first, then the lunch.
        final InputFoodRecordActivity again = openFoodScreen();
        waitForText(again, R.id.tv_rice, "1.5 portion");
        assertEquals("Boiled", text(again, R.id.tv_rice_type));
        assertEquals("3+ bowl", text(again, R.id.tv_meat));
        again.findViewById(R.id.tv_launch).performClick();
        waitForText(again, R.id.tv_rice, "1.0 portion");
        assertEquals("1.0 bowl", text(again, R.id.tv_meat));
        assertEquals(R.id.deny, ((RadioGroup) again.findViewById(R.id.sign)).getCheckedRadioButtonId());

        // The login reports the meals recorded today.
        JSONObject info = tokenLogin().getJSONObject("userinfo");
        assertEquals(1, info.getIntValue("isEatBreakfast"));
        assertEquals(1, info.getIntValue("isEatLunch"));
        assertEquals(0, info.getIntValue("isEatDinner"));
    }

    @Test
    public void aMealWithoutARecordIsSavedFromItsDefaultsAfterARecordedOne() throws Exception {
        AppTestSupport.loginNewUser("13110000007", "Meal Switch");
        JSONObject breakfast = JSON.parseObject(meal(TimeUtil.getCurrentDate(), 1, 4));
        // The breakfast is saved unsigned, so the lunch check below shows that its signed flag
        // does not carry over.
        breakfast.put("isSigned", 0);
        AppTestSupport.call(Url.updateFood(), breakfast.toJSONString());
        InputFoodRecordActivity screen = openFoodScreen();
        waitForText(screen, R.id.tv_rice, "2.0 portion");
        // A picture picked for the breakfast, then the lunch, not recorded yet, is saved as shown.
        screen.findViewById(R.id.ll_upload_photo).performClick();
        // Position 1 of the photo dialog's list starts a picker for a result; receiveResult hands
        // that request back a file URI to an 8 by 6 PNG written to the cache directory.
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        File picture = new File(mApp.getCacheDir(), "meal.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        screen.findViewById(R.id.tv_launch).performClick();
        waitForLoad();
        // The lunch has no record yet, so it shows zero amounts and not the breakfast's.
        assertEquals("0 portion", text(screen, R.id.tv_rice));
        save(screen);
        JSONObject query = new JSONObject();
        query.put("createDate", TimeUtil.getCurrentDate());
        query.put("timeType", 2);
        // The saved lunch has amount 0, is signed, and has an empty imgUrl, so the picture picked
        // for the breakfast was not attached to it.
        JSONObject lunch = JSON.parseObject(AppTestSupport.call(Url.uploadFood(), query.toJSONString()));
        assertEquals(0, lunch.getIntValue("corn"));
        assertEquals(1, lunch.getIntValue("isSigned"));
        assertEquals("", lunch.getString("imgUrl"));
    }

    @Test
    public void historyPagesByDayAndAFriendSeesItOnlyWhileShared() throws Exception {
        UserMaker owner = AppTestSupport.loginNewUser("13110000002", "Meal Owner");
        for (int day = 0; day < 11; day++) {
            // Eleven breakfasts, one per day back from today, with amounts day % 7 (0 to 6), so
            // today's breakfast has 0 and three days ago has 3, shown as "1.5".
            AppTestSupport.call(Url.updateFood(), meal(TimeUtil.getCurrentDate() - day * DAY, 1, day % 7));
        }
        // A dinner with amount 8 today, shown in the first row as "3+".
        AppTestSupport.call(Url.updateFood(), meal(TimeUtil.getCurrentDate(), 3, 8));
        MyFoodRecordActivity mine = Robolectric.buildActivity(MyFoodRecordActivity.class).setup().get();
        ListView list = (ListView) mine.findViewById(R.id.lv_content);
        // Ten days make the first page; the eleventh day waits behind the footer.
        waitForRows(list, 10);
        View first = row(list, 0);
        assertEquals(TimeUtil.format(System.currentTimeMillis(), "yyyy-MM-dd"), texts(first.findViewById(R.id.tv_date)).trim());
        assertEquals("0", text(first, R.id.tv_breakfast_rice_num));
        assertEquals("3+", text(first, R.id.tv_dinner_rice_num));
        // Cook type "1" from meal() is shown as "Steamed".
        assertEquals("Steamed", text(first, R.id.tv_dinner_rice_type));
        assertEquals("1.5", text(row(list, 3), R.id.tv_breakfast_rice_num));
        // The list footer loads the next page: the last day.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        waitForRows(list, 11);
        // A refresh without a network ends its spinner.
        AppTestSupport.serverDown();
        assertEquals(Arrays.asList(mApp.getString(R.string.ui_xlistview_header_hint_normal)), AppTestSupport.pullDown(list));
        AppTestSupport.server();

        UserMaker friend = AppTestSupport.loginNewUser("13110000003", "Meal Friend");
        String ownerId = owner.userinfo.id;
        String friendId = friend.userinfo.id;
        // The friend asks the owner with privacyValue 0 for privacyType 3, and the owner accepts
        // with value 1 for the same type; each call is made while the matching user is set.
        AppTestSupport.call(Url.addFriend() + "?friendUserId=" + ownerId, privacy(3, 0));
        mApp.setUser(owner.userinfo);
        AppTestSupport.call(Url.acceptOrRejectFriend() + "?state=1&friendUserId=" + friendId, privacy(3, 1));
        mApp.setUser(friend.userinfo);

        Intent home = new Intent(mApp, FriendCircleHomeActivity.class).putExtra("friendUserId", ownerId);
        final FriendCircleHomeActivity circle = Robolectric.buildActivity(FriendCircleHomeActivity.class, home).setup().get();
        AppTestSupport.waitUntil("the shared food records", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // The meal entry gets a click listener only once the circle screen has loaded, so
                // this is the sign that it is ready.
                return circle.findViewById(R.id.view_meal).hasOnClickListeners();
            }
        });
        circle.findViewById(R.id.view_meal).performClick();
        // The intent is kept, so it can be replayed after the owner changes the setting.
        Intent meals = shadowOf(mApp).getNextStartedActivity();
        MyFoodRecordActivity theirs = Robolectric.buildActivity(MyFoodRecordActivity.class, meals).setup().get();
        ListView theirList = (ListView) theirs.findViewById(R.id.lv_content);
        waitForRows(theirList, 10);
        assertEquals("3+", text(row(theirList, 0), R.id.tv_dinner_rice_num));

        // Once the owner hides them again, the friend's screen says so.
        mApp.setUser(owner.userinfo);
        // The owner sets the value for type 3 back to 0, and a new screen built from the same
        // intent then shows the refusal dialog.
        AppTestSupport.call(Url.savePrivacyToFriend() + "?friendUserId=" + friendId, privacy(3, 0));
        mApp.setUser(friend.userinfo);
        Robolectric.buildActivity(MyFoodRecordActivity.class, meals).setup();
        AppTestSupport.waitUntil("the refusal", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && texts(dialog).contains("This friend does not share food records with you");
            }
        });
    }

    @Test
    public void remindersFollowTheSettingsTheLoginAndTheLogout() throws Exception {
        AppTestSupport.loginNewUser("13110000004", "Meal Reminder");
        // A new user starts with daily alarms at 9, 12 and 18 o'clock.
        waitForAlarms("9 12 18");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        NotificationSettings screen = openReminderSettings(settings);
        assertTrue(texts(screen.findViewById(R.id.breakfast)).contains("09:00"));
        screen.findViewById(R.id.breakfast).performClick();
        pickDate(todayAt(7, 30));
        screen.findViewById(R.id.launch).performClick();
        // A lunch time of 15:00 is outside the allowed range, so the save is refused with a toast
        // and the screen stays open.
        pickDate(todayAt(15, 0));
        screen.findViewById(R.id.common_top_bar_right).performClick();
        AppTestSupport.waitUntil("the refusal", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return "Lunch reminders can be set between 10:00 and 14:00".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.launch).performClick();
        pickDate(todayAt(12, 30));
        saveReminders(screen);
        // Only the hours are compared; the 7:30 breakfast shows as 7 and the 12:30 lunch as 12.
        assertEquals("7 12 18", alarmHours());

        // When the alarms ring: breakfast is not recorded yet, lunch is (the login says so).
        AppTestSupport.call(Url.updateFood(), meal(TimeUtil.getCurrentDate(), 2, 2));
        User user = JSON.parseObject(tokenLogin().toJSONString(), UserMaker.class).maker();
        // useProdDate is set three days back before the alarms fire.
        user.useProdDate = System.currentTimeMillis() - 3 * DAY;
        mApp.setUser(user);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Sending each alarm's PendingIntent stands for the alarm ringing; three alarms are
            // expected to give three notifications.
            alarm.operation.send();
        }
        AppTestSupport.waitUntil("the reminders", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return notifications().size() == 3;
            }
        });
        String shown = "";
        for (Notification notification : notifications()) {
            shown += notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n";
        }
        assertTrue(shown, shown.contains("Time for breakfast: have a TR90 shake with fruit and record it."));
        assertTrue(shown, shown.contains("Lunch is recorded. Today's suggestion was a balanced meal with vegetables and lean protein."));

        // Log-out stops the alarms; the login screen forgets the settings, the next login fetches them.
        settings.findViewById(R.id.settings_logout).performClick();
        // Confirms the logout in the app's dialog, which is expected to cancel every alarm.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        assertEquals("", alarmHours());
        Robolectric.buildActivity(LoginActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        JSONObject login = new JSONObject();
        login.put("username", "13110000004");
        login.put("password", EncryptUtils.md5("secret1"));
        login.put("deviceType", "android");
        // A login with name and password, not the token, is expected to fetch the saved times
        // again, giving 7, 12 and 18.
        mApp.setUser(JSON.parseObject(AppTestSupport.call(Url.getLoginUrl(), login.toJSONString()), UserMaker.class).maker());
        waitForAlarms("7 12 18");

        screen = openReminderSettings(settings);
        // Turning the switch off hides the time rows; saving then removes every alarm and the
        // server records isClose as 1.
        findSwitch(screen.findViewById(R.id.notify_switch)).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.breakfast).getVisibility());
        saveReminders(screen);
        assertEquals("", alarmHours());
        assertEquals(1, JSON.parseObject(AppTestSupport.call(Url.getNotifyInfo(), ""))
                .getJSONObject("modulePushSetting").getIntValue("isClose"));
    }

    @Test
    public void aMealIsKeptOncePerDayWithKnownValuesAndOnlyTodayCountsAsEaten() throws Exception {
        UserMaker me = AppTestSupport.loginNewUser("13110000005", "Meal Rules");
        long time = TimeUtil.getCurrentDate();
        // error() returns a number, a space and the server's message; amount 7 for corn is refused
        // while 2 and 4 are accepted.
        assertEquals("3 Unknown amount for corn: 7", error(Url.updateFood(), meal(time, 1, 7)));
        assertEquals("3 A meal cannot be recorded in the future", error(Url.updateFood(), meal(time + DAY, 1, 2)));
        assertEquals("3 Unknown meal: 4", error(Url.updateFood(), meal(time, 4, 2)));
        JSONObject unknownCook = JSON.parseObject(meal(time, 1, 2));
        unknownCook.put("fruitCook", "9");
        assertEquals("3 Unknown cooking type: 9", error(Url.updateFood(), unknownCook.toJSONString()));

        AppTestSupport.call(Url.updateFood(), meal(time, 1, 2));
        JSONObject withPhoto = JSON.parseObject(meal(time, 1, 4));
        withPhoto.put("imgUrl", "meal1.jpg");
        // A second breakfast on the same day replaces the first, so the read-back shows amount 4
        // and the picture.
        AppTestSupport.call(Url.updateFood(), withPhoto.toJSONString());
        AppTestSupport.call(Url.updateFood(), meal(time - DAY, 3, 2));
        JSONObject query = new JSONObject();
        query.put("createDate", time);
        query.put("timeType", 1);
        JSONObject breakfast = JSON.parseObject(AppTestSupport.call(Url.uploadFood(), query.toJSONString()));
        assertEquals(4, breakfast.getIntValue("corn"));
        // The stored picture name comes back prefixed with the server's base URL.
        assertEquals(Url.getBaseUrl() + "meal1.jpg", breakfast.getString("imgUrl"));
        // Saved again from the screen, the picture still opens at its full address.
        InputFoodRecordActivity screen = openFoodScreen();
        waitForText(screen, R.id.tv_rice, "2.0 portion");
        save(screen);
        screen.findViewById(R.id.iv_pic).performClick();
        assertEquals(Url.getBaseUrl() + "meal1.jpg",
                AppTestSupport.started(ShowPhotoActivity.class).getStringArrayExtra("photo_url")[0]);
        // Today's breakfast and yesterday's dinner give a total of 2, not 3, because the second
        // breakfast replaced the first.
        assertEquals("2", JSON.parseObject(AppTestSupport.call(Url.getFoodRecord() + "?pageNo=0&pageSize=10", "")).getString("total"));
        JSONObject info = tokenLogin().getJSONObject("userinfo");
        assertEquals(1, info.getIntValue("isEatBreakfast"));
        // Yesterday's dinner does not count, so dinner is reported as not eaten today.
        assertEquals(0, info.getIntValue("isEatDinner"));

        AppTestSupport.loginNewUser("13110000006", "Meal Stranger");
        // A user who is not a friend gets number 2 and the refusal message for the owner's
        // records.
        assertEquals("2 This friend does not share food records with you",
                error(Url.getFriendFoodRecord() + "?pageNo=0&pageSize=10&moduleUserId=" + me.userinfo.id, ""));
    }

    /**
     * Opens the record screen and waits until its loading dialog has closed and the cook type text
     * is filled in.
     */
    private InputFoodRecordActivity openFoodScreen() {
        final InputFoodRecordActivity screen = Robolectric.buildActivity(InputFoodRecordActivity.class).setup().get();
        AppTestSupport.waitUntil("the cook types and the day's record", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // getLatestDialog is dereferenced without a null test, so this wait expects the
                // screen to have shown its loading dialog.
                return !ShadowDialog.getLatestDialog().isShowing() && text(screen, R.id.tv_rice_type).length() > 0;
            }
        });
        return screen;
    }

    private static void waitForLoad() {
        AppTestSupport.waitUntil("the loading to end", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /**
     * The top bar's right button saves the meal; the latest dialog becomes a
     * FoodRecordAdviceDialog once the save has gone through.
     */
    private static Dialog save(Activity screen) {
        screen.findViewById(R.id.common_top_bar_right).performClick();
        AppTestSupport.waitUntil("the advice", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof FoodRecordAdviceDialog;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the field and picks the item at position in the choice list. */
    private static void choose(Activity screen, int id, int position) {
        screen.findViewById(id).performClick();
        // The choice dialog's list is found inside its decor view; the position is also passed as
        // the item id.
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        items.performItemClick(null, position, position);
    }

    private static void pickDate(long time) {
        // Expects the date picker to be the latest dialog; setDate fills it in and the OK button
        // applies it.
        DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        picker.setDate(time);
        picker.findViewById(R.id.date_time_picker_ok).performClick();
    }

    private NotificationSettings openReminderSettings(SettingsActivity settings) {
        settings.findViewById(R.id.settings_notification).performClick();
        // The settings screen only records the start request, so its intent is replayed into a
        // NotificationSettings built here, which is then awaited until its loading dialog closes.
        Intent open = shadowOf(mApp).getNextStartedActivity();
        NotificationSettings screen = Robolectric.buildActivity(NotificationSettings.class, open).setup().get();
        AppTestSupport.waitUntil("the stored settings", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return screen;
    }

    private static void saveReminders(final NotificationSettings screen) {
        screen.findViewById(R.id.common_top_bar_right).performClick();
        AppTestSupport.waitUntil("the saved settings", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // A refused save keeps the screen open, so this wait is meant only for times that
                // are accepted.
                return screen.isFinishing();
            }
        });
    }

    private void waitForAlarms(final String hours) {
        AppTestSupport.waitUntil("alarms at " + hours, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return hours.equals(alarmHours());
            }
        });
    }

    private static void waitForRows(final ListView list, final int rows) {
        AppTestSupport.waitUntil(rows + " days", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // The list has a header and a footer.
                return list.getAdapter() != null && list.getAdapter().getCount() == rows + 2;
            }
        });
    }

    private static View row(ListView list, int position) {
        // The offset of one skips the header row.
        return list.getAdapter().getView(position + 1, null, list);
    }

    /**
     * Builds a signed meal with no picture in which corn, fruit, nonMeat and meat all get the same
     * amount and cook type "1"; timeType 1, 2 and 3 are the breakfast, lunch and dinner as the
     * tests use them.
     */
    private static String meal(long createDate, int timeType, int amount) {
        JSONObject meal = new JSONObject();
        meal.put("createDate", createDate);
        meal.put("timeType", timeType);
        for (String food : new String[]{"corn", "fruit", "nonMeat", "meat"}) {
            meal.put(food, amount);
            meal.put(food + "Cook", "1");
        }
        meal.put("isSigned", 1);
        meal.put("imgUrl", "");
        return meal.toJSONString();
    }

    private static String privacy(int type, int value) {
        JSONObject privacy = new JSONObject();
        privacy.put("privacyType", type);
        privacy.put("privacyValue", value);
        JSONObject body = new JSONObject();
        // The body holds a list with a single privacy entry.
        body.put("lstPrivacyVO", new JSONArray().fluentAdd(privacy));
        return body.toJSONString();
    }

    /**
     * Logs in again with the current user's token and returns the whole response, whose "userinfo"
     * holds the meal flags.
     */
    private JSONObject tokenLogin() {
        JSONObject param = new JSONObject();
        param.put("token", mApp.getCurrentUser().token);
        param.put("deviceType", "android");
        return JSON.parseObject(AppTestSupport.call(Url.getLoginUrl(), param.toJSONString()));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    /** The hours of the scheduled daily alarms, in time-of-day order. */
    private String alarmHours() {
        // Each alarm must repeat daily; the hours are sorted, so the order of scheduling does not
        // matter.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        int[] hours = new int[scheduled.size()];
        for (int i = 0; i < hours.length; i++) {
            assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(i).interval);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(scheduled.get(i).triggerAtTime);
            hours[i] = calendar.get(Calendar.HOUR_OF_DAY);
        }
        Arrays.sort(hours);
        // Arrays.toString gives "[7, 12, 18]", and removing brackets and commas leaves "7 12 18";
        // no alarms gives "".
        return Arrays.toString(hours).replaceAll("[\\[\\],]", "");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Only hour and minute are set, so seconds and milliseconds keep the current time's values.
     */
    private static long todayAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    private static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** Every text shown under the view, one per line. */
    private static String texts(View view) {
        // Buttons are TextViews too, so their labels are collected; any other leaf view adds
        // nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static Switch findSwitch(View view) {
        // Depth-first search that returns the first Switch found, or null when the view holds
        // none.
        if (view instanceof Switch) {
            return (Switch) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Switch found = findSwitch(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
