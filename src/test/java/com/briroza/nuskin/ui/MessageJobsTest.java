/*
 * Drives the message centre and push handling end to end under Robolectric, against the test
 * server that AppTestSupport runs in process. Each message test logs users in and saves profiles
 * that name a follower by phone. It then submits questionnaires or weighings through server calls,
 * switches to the follower with as(), and checks screens, list rows, unread dots and raw server
 * replies. The push tests fake the foreground state through the ActivityManager shadow, send push
 * broadcasts straight to the app, and idle the main looper. That lets receivers, dialogs and
 * started activities be checked in order. The list helpers unwrap header adapters and offset
 * header views, so indexes refer to messages only.
 */
package com.briroza.nuskin.ui;

import static com.briroza.nuskin.AppTestSupport.as;
import static com.briroza.nuskin.AppTestSupport.call;
import static com.briroza.nuskin.AppTestSupport.error;
import static com.briroza.nuskin.AppTestSupport.findList;
import static com.briroza.nuskin.AppTestSupport.nextStarted;
import static com.briroza.nuskin.AppTestSupport.started;
import static com.briroza.nuskin.AppTestSupport.text;
import static com.briroza.nuskin.AppTestSupport.waitForText;
import static com.briroza.nuskin.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.utils.EncryptUtils;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.MessageList;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.activity.AdvisoryDetailActivity;
import com.briroza.nuskin.ui.activity.LoginActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.MessageCenterActivity;
import com.briroza.nuskin.ui.activity.MessageNoActiveActivity;
import com.briroza.nuskin.ui.activity.MessageNoActiveDetailActivity;
import com.briroza.nuskin.ui.activity.MessageQuestionActivity;
import com.briroza.nuskin.ui.activity.MessageQuestionDetailActivity;
import com.briroza.nuskin.ui.activity.PushDialogActivity;
import com.briroza.nuskin.ui.activity.QuestionSurveyAdviceActivity;
import com.briroza.nuskin.ui.activity.SettingsActivity;
import com.briroza.nuskin.ui.activity.SplashActivity;
import com.briroza.nuskin.ui.adapter.MessageListAdapter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 14: the message centre (questionnaire and inactivity messages) and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The long literal keeps products such
     * as 60 * DAY in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Used by the push helpers to reach system services and to send broadcasts.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Each test starts with the server answering; the same call brings it back after
        // serverDown().
        AppTestSupport.server();
    }

    @Test
    public void theMessageCentreOfTheMineTabMarksUnreadKinds() throws Exception {
        // Server calls go out as the user logged in last. So profile and submit below act for the
        // second user until as(coach) switches back to the follower.
        UserMaker coach = AppTestSupport.loginNewUser("13140000001", "Coach");
        AppTestSupport.loginNewUser("13140000002", "Amy");
        // A start date five days back makes the user inactive, so the follower gets an inactivity
        // message as well as the questionnaire one.
        profile("Amy", "13140000001", System.currentTimeMillis() - 5 * DAY);
        submit("11", "21", "31", "41");
        as(coach);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mine).performClick();
        // The unread dot that belongs to the mine tab itself, looked up inside that tab's view.
        final View tabDot = main.findViewById(R.id.mine).findViewById(R.id.common_image_text_prompt);
        waitUntil("the tab's dot", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return tabDot.getVisibility() == View.VISIBLE;
            }
        });
        main.findViewById(R.id.mine_message).performClick();
        // started() hands back the intent that the click above launched, so the screen is built
        // exactly as the app asked for it.
        ActivityController<MessageCenterActivity> controller = Robolectric.buildActivity(MessageCenterActivity.class,
                started(MessageCenterActivity.class)).setup();
        MessageCenterActivity centre = controller.get();
        // Both kinds must show unread before either list is opened.
        waitForVisibility(centre, R.id.iv_question_dot, View.VISIBLE);
        waitForVisibility(centre, R.id.iv_no_active_dot, View.VISIBLE);

        centre.findViewById(R.id.ll_question).performClick();
        ListView questions = list(Robolectric.buildActivity(MessageQuestionActivity.class,
                started(MessageQuestionActivity.class)).setup().get(), 1);
        // Opening a questionnaire message marks it read. Only its own dot should clear, which the
        // next two assertions check.
        click(questions, 0);
        // Pausing and resuming runs the centre's resume path, as on returning from the list, so
        // its dots are fetched again.
        controller.pause().resume();
        waitForVisibility(centre, R.id.iv_question_dot, View.GONE);
        assertEquals(View.VISIBLE, centre.findViewById(R.id.iv_no_active_dot).getVisibility());

        centre.findViewById(R.id.ll_no_active).performClick();
        click(list(Robolectric.buildActivity(MessageNoActiveActivity.class,
                started(MessageNoActiveActivity.class)).setup().get(), 1), 0);
        controller.pause().resume();
        waitForVisibility(centre, R.id.iv_no_active_dot, View.GONE);
    }

    @Test
    public void inactivityMessagesArePagedAndOpenTheirDetail() throws Exception {
        UserMaker coach = AppTestSupport.loginNewUser("13140000011", "Coach");
        UserMaker bea = AppTestSupport.loginNewUser("13140000012", "Bea");
        // Sixty days back leaves room for eleven spells four days apart: the start date plus
        // weighings up to start + 40 days.
        long start = System.currentTimeMillis() - 60 * DAY;
        profile("Bea", "13140000011", start);
        // Bea weighs four days after each reminder: eleven inactive spells, each one message.
        for (int i = 0; i <= 10; i++) {
            // The first pass has no weighing, so the spell runs from the start date. Each later
            // pass weighs at start + 4i days, opening a new spell.
            if (i > 0) {
                as(bea);
                call(Url.getSaveRecord(), "{\"weighingDate\":" + (start + i * 4 * DAY) + ",\"currentWeight\":\"60\",\"fatRatio\":\"25\"}");
            }
            as(coach);
            // Polling as the follower after each weighing is what lets the server record that
            // spell's message. Together the polls make the eleven messages counted below.
            call(Url.getHasNewMessage(), "");
        }

        MessageNoActiveActivity screen = Robolectric.buildActivity(MessageNoActiveActivity.class).setup().get();
        // The first page holds ten messages, newest first. Row 0 is therefore the spell that began
        // at start + 40 days.
        ListView list = list(screen, 10);
        assertEquals("Bea has not weighed since " + day(start + 40 * DAY) + ". A word from you may help to keep going.",
                item(list, 0).getContent());
        // A fresh message shows its unread dot.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.message_list_dot).getVisibility());
        // The wrapping adapter's last position lies past the ten messages. Clicking it asks for
        // the next page, which adds the oldest message, dated from the start day, at index 10.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        list(screen, 11);
        assertEquals("Bea has not weighed since " + day(start) + ". A word from you may help to keep going.",
                item(list, 10).getContent());

        click(list, 1);
        Intent opened = started(MessageNoActiveDetailActivity.class);
        // The inactivity detail receives the message's own id, unlike the questionnaire detail,
        // which receives the result id.
        assertEquals(item(list, 1).getId(), opened.getStringExtra(MessageNoActiveActivity.ID));
        MessageNoActiveDetailActivity detail = Robolectric.buildActivity(MessageNoActiveDetailActivity.class, opened).setup().get();
        waitForText(detail, R.id.tv_name, "Bea");
        // The time line is formatted in the default time zone, while day() formats message text in
        // GMT+08:00.
        assertEquals("Time: " + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(start)),
                text(detail, R.id.tv_time));
        assertEquals(item(list, 1).getContent(), text(detail, R.id.tv_content));

        // A rebuilt screen reloads from the server. Row 1 was opened and now reads as read, while
        // row 0 stays unread.
        screen = Robolectric.buildActivity(MessageNoActiveActivity.class).setup().get();
        list = list(screen, 10);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.message_list_dot).getVisibility());
        // A read row hides its dot with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.message_list_dot).getVisibility());
        // Opened without a network, the screen closes its loading dialog.
        AppTestSupport.serverDown();
        Robolectric.buildActivity(MessageNoActiveActivity.class).setup();
        AppTestSupport.answered();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AppTestSupport.server();

        // A message that is not the reader's: the detail says so and goes back.
        as(bea);
        // The same intent is replayed as the inactive user, who does not own the message.
        Robolectric.buildActivity(MessageNoActiveDetailActivity.class, opened).setup();
        waitForDialog("This message no longer exists");
    }

    @Test
    public void aSubmittedQuestionnaireArrivesAsAQuestionnaireMessage() throws Exception {
        UserMaker coach = AppTestSupport.loginNewUser("13140000021", "Coach");
        AppTestSupport.loginNewUser("13140000022", "Ben");
        // A start date of 0 leaves useProdDate out of the profile, so only the questionnaire
        // produces a message.
        profile("Ben", "13140000021", 0);
        submit("11", "21", "31", "41");
        AppTestSupport.loginNewUser("13140000023", "Cat");
        profile("Cat", "13140000021", 0);
        // Different choices give a different rank: these yield D, while the first set yields A.
        submit("13", "23", "33", "43");
        as(coach);

        MessageQuestionActivity screen = Robolectric.buildActivity(MessageQuestionActivity.class).setup().get();
        ListView list = list(screen, 2);
        // Newest first: the second submission heads the list.
        assertEquals("Cat answered the questionnaire: rank D", item(list, 0).getContent());
        assertEquals("Ben answered the questionnaire: rank A", item(list, 1).getContent());
        // The date column begins with a yyyy-MM-dd date.
        assertTrue(text(row(list, 1), R.id.message_list_date).matches("\\d{4}-\\d{2}-\\d{2}.*"));

        click(list, 0);
        Intent opened = started(MessageQuestionDetailActivity.class);
        // The questionnaire detail is opened with the result id (typeId), not the message id.
        assertEquals(item(list, 0).getTypeId(), opened.getStringExtra("id"));
        MessageQuestionDetailActivity detail = Robolectric.buildActivity(MessageQuestionDetailActivity.class, opened).setup().get();
        ListView answers = (ListView) detail.findViewById(R.id.lv_content);
        // One answer row for each of the four submitted questions.
        waitForCount(answers, 4);
        assertTrue(text(answers.getAdapter().getView(0, null, answers), R.id.tv_answer).contains("I snack all through the day"));
        detail.findViewById(R.id.rl_advice).performClick();
        // The advice button passes the same result id on.
        assertEquals(opened.getStringExtra("id"), started(QuestionSurveyAdviceActivity.class).getStringExtra("id"));

        // The older message opens its detail too.
        click(list, 1);
        detail = Robolectric.buildActivity(MessageQuestionDetailActivity.class,
                started(MessageQuestionDetailActivity.class)).setup().get();
        waitForCount((ListView) detail.findViewById(R.id.lv_content), 4);
        // Opened without a network, the screen closes its loading dialog.
        AppTestSupport.serverDown();
        Robolectric.buildActivity(MessageQuestionActivity.class).setup();
        AppTestSupport.answered();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void messagesFollowWhatTheServerStoresAndStayWithTheirReader() throws Exception {
        UserMaker coach = AppTestSupport.loginNewUser("13140000031", "Coach");
        UserMaker other = AppTestSupport.loginNewUser("13140000032", "Other");
        UserMaker dan = AppTestSupport.loginNewUser("13140000033", "Dan");
        // Started two days ago, or weighed a day ago after a long break: not yet inactive.
        profile("Dan", "13140000031", System.currentTimeMillis() - 2 * DAY);
        AppTestSupport.loginNewUser("13140000034", "Eve");
        profile("Eve", "13140000031", System.currentTimeMillis() - 30 * DAY);
        // A weighing a day ago ends the long break since the thirty-day start.
        call(Url.getSaveRecord(), "{\"weighingDate\":" + (System.currentTimeMillis() - DAY) + ",\"currentWeight\":\"60\",\"fatRatio\":\"25\"}");
        // No start date and never weighed: nothing to remind of.
        AppTestSupport.loginNewUser("13140000035", "Fay");
        profile("Fay", "13140000031", 0);
        as(coach);
        // Exact replies: both unread flags are the string "false", and the inactivity list (type
        // 1) below is empty with lastPage "true".
        assertEquals("{\"investigation\":\"false\",\"noactive\":\"false\"}", call(Url.getHasNewMessage(), ""));
        assertEquals("{\"list\":[],\"lastPage\":\"true\"}", call(Url.getMessageList(), "{\"pageNo\":0,\"pageSize\":10,\"type\":\"1\"}"));

        // A result makes one message for the follower only, however often the list is asked for.
        as(dan);
        submit("12", "22", "32", "42");
        // The result id is read straight from the server's store so that the message's typeId can
        // be matched to it.
        String result = AppTestSupport.server().getStore().findAll("questionResults", "userId", dan.maker().id).get(0).getString("id");
        as(other);
        assertEquals("{\"investigation\":\"false\",\"noactive\":\"false\"}", call(Url.getHasNewMessage(), ""));
        // error() gives the code and message joined by a space, here code 2.
        assertEquals("2 You are not allowed to see this questionnaire result", error(Url.getInvestigationResultById(), id(result)));
        as(coach);
        call(Url.getHasNewMessage(), "");
        // The list is asked for twice. It still holds a single unread message whose typeId is the
        // result.
        JSONObject message = messages("0").getJSONObject(0);
        assertEquals(1, messages("0").size());
        assertEquals(result, message.getString("typeId"));
        assertEquals("0", message.getString("isRead"));
        assertEquals("{\"investigation\":\"true\",\"noactive\":\"false\"}", call(Url.getHasNewMessage(), ""));

        as(other);
        // Reading, or marking read, a message that belongs to someone else fails as if the message
        // did not exist.
        assertEquals("2 This message no longer exists", error(Url.changeReadStatus(), id(message.getString("id"))));
        assertEquals("2 This message no longer exists", error(Url.getNoActiveResultById(), id(message.getString("id"))));
        as(coach);
        // A questionnaire message's id is also rejected by the inactivity detail call.
        assertEquals("2 This message no longer exists", error(Url.getNoActiveResultById(), id(message.getString("id"))));
        assertEquals("2 This message no longer exists", error(Url.changeReadStatus(), id("99999")));
        assertEquals("2 This questionnaire result no longer exists", error(Url.getInvestigationResultById(), id("99999")));
        // Marking it read clears the questionnaire flag.
        call(Url.changeReadStatus(), id(message.getString("id")));
        assertEquals("{\"investigation\":\"false\",\"noactive\":\"false\"}", call(Url.getHasNewMessage(), ""));

        // Dan names another follower: his results and their messages go with him.
        as(dan);
        // Changing followerPhone moves the result and its message to the new follower. The old
        // follower loses both the list entry and access.
        profile("Dan", "13140000032", System.currentTimeMillis() - 2 * DAY);
        as(coach);
        assertEquals(0, messages("0").size());
        assertEquals("2 You are not allowed to see this questionnaire result", error(Url.getInvestigationResultById(), id(result)));
        as(other);
        assertEquals("{\"investigation\":\"true\",\"noactive\":\"false\"}", call(Url.getHasNewMessage(), ""));
        // The new follower can read the result with its four questions.
        assertEquals(4, JSONObject.parseObject(call(Url.getInvestigationResultById(), id(result))).getJSONArray("ques").size());
    }

    /**
     * Returns the first page, ten at most, of the current user's messages of the given type. Type
     * "0" holds the questionnaire messages in these tests.
     */
    private static JSONArray messages(String type) {
        return JSONObject.parseObject(call(Url.getMessageList(), "{\"pageNo\":0,\"pageSize\":10,\"type\":\"" + type + "\"}"))
                .getJSONArray("list");
    }

    @Test
    public void pushAliasAndTagsFollowLoginAreaAndLogOut() throws Exception {
        // The device id goes into the alias, which must equal md5(user id + "device14").
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "device14");
        UserMaker gus = AppTestSupport.loginNewUser("13140000041", "Gus");
        ((NuskinApplication) mApp).removeUser();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil("the area tag", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Before any choice the login screen sets the area tag "1".
                return JPushInterface.getTags().equals(Collections.singleton("1"));
            }
        });
        login.findViewById(R.id.common_top_bar_right).performClick();
        // The area picker is a dialog, and its ListView is found by searching its view tree.
        ListView areas = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Picking position 1 replaces the tag with "2" once the main looper has run.
        areas.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singleton("2"), JPushInterface.getTags());

        logInOnScreen(login, "13140000041");
        started(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // After logging in, the alias is the md5 of the user id joined with the device id.
        assertEquals(EncryptUtils.md5(gus.userinfo.id + "device14"), JPushInterface.getAlias());

        logOutInSettings();
        // Six seconds of looper time let any work posted with a delay after logout run before the
        // alias is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("", JPushInterface.getAlias());
    }

    @Test
    public void aTimedOutTagOrAliasIsNotSetAgainAfterItsRemoval() throws Exception {
        AppTestSupport.loginNewUser("13140000042", "Ada");
        ((NuskinApplication) mApp).removeUser();
        // The push service times out on the login screen's area tag and on the alias of the login.
        JPushInterface.timeOut(2);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logInOnScreen(login, "13140000042");
        logOutInSettings();
        // The splash screen starts, then thirty seconds of looper time give any retry of the
        // timed-out calls its chance. The assertions require that none restores the removed tag or
        // alias.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Collections.<String>emptySet(), JPushInterface.getTags());
        assertEquals("", JPushInterface.getAlias());
    }

    /** Logs in with the phone and "secret1" on the login screen, as a user does. */
    private static void logInOnScreen(final LoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.account)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        // Login counts as done once the screen is finishing.
        login.findViewById(R.id.login).performClick();
        waitUntil("the login", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return login.isFinishing();
            }
        });
    }

    /** Logs out from Settings and confirms. */
    private static void logOutInSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_logout).performClick();
        // Confirms with the positive button of the latest dialog, the logout confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
    }

    @Test
    public void aPushShowsItsDialogWhileTheAppIsOpenAndOpensItsScreenWhenTapped() throws Exception {
        AppTestSupport.loginNewUser("13140000051", "Hal");
        // A single process entry with foreground importance makes the app look open.
        foreground(true);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 7, "{\"type\":\"2\",\"id\":\"3\",\"remind\":\"A new article for you\"}");
        // A push that arrives while the app is open starts the dialog host instead of leaving only
        // a notification.
        Intent first = started(PushDialogActivity.class);
        ActivityController<PushDialogActivity> host = Robolectric.buildActivity(PushDialogActivity.class, first).setup();
        Dialog article = ShadowDialog.getLatestDialog();
        assertEquals("A new article for you", text(article.findViewById(R.id.message)));
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 8, "{\"type\":\"1\",\"remindToEat\":\"Time for lunch\",\"remindEatType\":\"Lunch\"}");
        // A second push is delivered to the host already running through newIntent. The host then
        // holds both dialogs.
        host.newIntent(started(PushDialogActivity.class));
        Dialog meal = ShadowDialog.getLatestDialog();
        assertEquals("Time for lunch", text(meal.findViewById(R.id.remind_to_eat)));
        assertEquals("Lunch", text(meal.findViewById(R.id.remind_eat_type)));

        // Tapping the meal dialog opens the main screen, and the host stays because the article
        // dialog is still open.
        meal.findViewById(R.id.content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(!host.get().isFinishing());
        // Tapping the last dialog opens the article with its journalId and from_notif set, and the
        // host finishes.
        article.findViewById(R.id.content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = started(AdvisoryDetailActivity.class);
        assertEquals("3", opened.getStringExtra("journalId"));
        assertTrue(opened.getBooleanExtra("from_notif", false));
        assertTrue(host.get().isFinishing());

        // A message that is not JSON, or has no type, shows nothing.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 9, "{\"type\":\"2\",");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 9, "{\"remind\":\"no type\"}");
        // Neither broken push started anything.
        assertNull(nextStarted());

        // In the background the notification stands alone; tapping it opens the app or the article.
        foreground(false);
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 10, "{\"type\":\"2\",\"id\":\"4\"}");
        // In the background, receipt alone starts no screen.
        assertNull(nextStarted());
        // Tapped on the lock screen: the phone stays locked.
        KeyguardManager keyguard = (KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode makes the phone look locked.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, 10, "{\"type\":\"2\",\"id\":\"4\"}");
        assertEquals("4", started(AdvisoryDetailActivity.class).getStringExtra("journalId"));
        // Opening from the lock screen must leave the keyguard lock enabled.
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
        // Type 3 opens the main screen while a user is logged in. With no user, type 1 below opens
        // the splash screen instead.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, 11, "{\"type\":\"3\"}");
        started(MainActivity.class);
        ((NuskinApplication) mApp).removeUser();
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, 12, "{\"type\":\"1\"}");
        started(SplashActivity.class);
    }

    @Test
    public void mealRemindersShowTheirDialogWhileTheAppIsOpenAndTheirNotificationOpensTheMainScreen() throws Exception {
        AppTestSupport.loginNewUser("13140000061", "Ivy");
        ((NuskinApplication) mApp).setUser(JSON.parseObject(profile("Ivy", "", System.currentTimeMillis() - 20 * DAY), User.class));
        foreground(true);
        // Each row pairs the alarm's food_type extra with the title and suggestion text its dialog
        // should show.
        String[][] meals = {{"4096", "Time for breakfast", "Suggestion: a TR90 shake, an egg and fruit"},
                {"4098", "Time for dinner", "Suggestion: a light meal with vegetables and lean protein"}};
        for (String[] meal : meals) {
            fireReminder(Integer.parseInt(meal[0]));
            Robolectric.buildActivity(PushDialogActivity.class, started(PushDialogActivity.class)).setup();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(meal[1], text(dialog.findViewById(R.id.remind_to_eat)));
            assertEquals(meal[2], text(dialog.findViewById(R.id.remind_eat_type)));
        }

        foreground(false);
        // The notification is fetched by the same number as the food type fired last. Sending its
        // content intent while in the background opens the main screen.
        shadowOf((android.app.NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(4098).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        started(MainActivity.class);
    }

    /** Rings the meal's daily alarm as the alarm service would. */
    private void fireReminder(int type) {
        // Finds the scheduled alarm whose pending intent carries this food_type. If several match,
        // the last one wins.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm ring = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("food_type", 0) == type) {
                ring = alarm;
            }
        }
        // Fires the alarm, then idles the main looper so the receiver's dialog or notification is
        // in place.
        alarms.fireAlarm(ring);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void foreground(boolean foreground) {
        // The app is reported as its only process: FOREGROUND importance when open, CACHED
        // otherwise.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = mApp.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** What the push service broadcasts for a notification it has shown or the user has tapped. */
    private void push(String action, int notificationId, String extra) {
        // Targeting the app's own package delivers the broadcast to its receivers. Idling then
        // runs them before the test checks what started.
        mApp.sendBroadcast(new Intent(action).setPackage(mApp.getPackageName())
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, notificationId)
                .putExtra(JPushInterface.EXTRA_EXTRA, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the profile form; returns the saved user. */
    private static String profile(String name, String followerPhone, long useProdDate) {
        // Builds the profile JSON with fixed height, sex and birthday. useProdDate is added only
        // when greater than zero, and the server's reply is returned.
        return call(Url.getUpdateUserinfo(), "{\"username\":\"" + name + "\",\"tall\":\"170\",\"sex\":\"1\",\"birthday\":\"0\","
                + "\"followerPhone\":\"" + followerPhone + "\"" + (useProdDate > 0 ? ",\"useProdDate\":" + useProdDate : "") + "}");
    }

    private static void submit(String... chsIds) {
        // For example, submit("11", "21") sends investigation 1 with questions 1 and 2, each
        // holding one choice id: ["11"] and ["21"].
        StringBuilder json = new StringBuilder("{\"investigationId\":\"1\",\"questions\":[");
        for (int i = 0; i < chsIds.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"questionId\":\"").append(i + 1)
                    .append("\",\"chsIds\":[\"").append(chsIds[i]).append("\"]}");
        }
        call(Url.updateInvestigation(), json.append("]}").toString());
    }

    private static String id(String id) {
        // Wraps an id as {"id":"..."} for the by-id calls.
        return "{\"id\":\"" + id + "\"}";
    }

    private static String day(long time) {
        // US locale and GMT+08:00 reproduce the dates written into the inactivity message text,
        // whatever the test machine's zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date(time));
    }

    /** The screen's message list once it holds count messages. */
    private static ListView list(Activity screen, int count) {
        // Waits until the adapter holds exactly count messages, then returns the list.
        ListView list = (ListView) screen.findViewById(R.id.lv_content);
        waitForCount(list, count);
        return list;
    }

    private static void waitForCount(final ListView list, final int count) {
        waitUntil(count + " rows", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // The adapter can be null until the first load, so it is checked before counting.
                return list.getAdapter() != null && adapterCount(list) == count;
            }
        });
    }

    private static int adapterCount(ListView list) {
        // When header or footer views are added, the list wraps its adapter. The inner adapter's
        // count is then used so that only messages count.
        return list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() : list.getAdapter().getCount();
    }

    private static MessageList item(ListView list, int index) {
        // Assumes the list is wrapped and that the inner adapter is the message adapter.
        return ((MessageListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getItem(index);
    }

    private static View row(ListView list, int index) {
        // Shifts past header views so that index 0 is the first message.
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    private static void click(ListView list, int index) {
        int position = index + list.getHeaderViewsCount();
        // The position passed and the id passed are both the adapter position. Idling then lets
        // the click's activity start be recorded.
        list.performItemClick(row(list, index), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the view's visibility reaches the expected value.
     */
    private static void waitForVisibility(final Activity activity, final int id, final int visibility) {
        waitUntil("visibility " + visibility, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return activity.findViewById(id).getVisibility() == visibility;
            }
        });
    }

    private static void waitForDialog(final String message) {
        waitUntil(message, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Matches only a showing alert dialog, the latest one, whose message equals the
                // text exactly.
                return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
            }
        });
    }
}
