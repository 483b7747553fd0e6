/*
 * Checks hand-entered sport records, the sport charts and the wristband flows under Robolectric,
 * with each test logging in a new user against the server from AppTestSupport. Data reaches the
 * server either through the screens or directly through AppTestSupport.call, and uploadBandDays
 * sends three days of band data the way the band manager sends them. Wristband tests put a
 * SimulatedBand in range with bandInRange and bind it through the device screens with
 * openScanScreen and bind. They advance the main looper by set durations so that scans,
 * connections and syncs run. Charts are read through waitForChart and values, and list rows
 * through rowText, which flattens a row's text views.
 */
package com.briroza.nuskin.ui;

import static com.briroza.nuskin.AppTestSupport.dialogMessage;
import static com.briroza.nuskin.AppTestSupport.error;
import static com.briroza.nuskin.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.WristbandManager;
import com.briroza.nuskin.model.ListWristbandData;
import com.briroza.nuskin.model.Privacy;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.model.WristbandData;
import com.briroza.nuskin.model.exchanged.FriendParamMaker;
import com.briroza.nuskin.ui.activity.BatteryDialogActivity;
import com.briroza.nuskin.ui.activity.DevicesCateActivity;
import com.briroza.nuskin.ui.activity.InputSportRecordActivity;
import com.briroza.nuskin.ui.activity.LoginActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.MineSportActivity;
import com.briroza.nuskin.ui.activity.SportRecordActivity;
import com.briroza.nuskin.ui.activity.WristbandDeviceScanActivity;
import com.briroza.nuskin.ui.service.InitService;
import com.briroza.nuskin.ui.widget.pickview.DateTimePickerDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.yc.peddemo.sdk.BLEServiceOperate;
import com.yc.peddemo.sdk.BluetoothLeService;
import com.yc.peddemo.sdk.DataProcessing;
import com.yc.peddemo.sdk.SimulatedBand;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 12: sport records by hand, the sport charts, and the wristband. */
@RunWith(RobolectricTestRunner.class)
public class SportJobsTest {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        // Every test starts with Bluetooth LE reported as present and the default adapter switched
        // on; the bind test switches it off itself near its end.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void recordTwoSportsByHandWithTheRuler() throws Exception {
        AppTestSupport.loginNewUser("13120000001", "Walker");
        // Stores a weight before the input screen is built; the kcal figures asserted below are
        // the ones expected at that weight.
        prefs().edit().putString("key_current_weight", "60").commit();
        InputSportRecordActivity input = Robolectric.buildActivity(InputSportRecordActivity.class).setup().get();
        idle();
        pickDuration(input, 1, 30);
        pickDuration(input, 2, 20);
        ListView list = (ListView) input.findViewById(R.id.list);
        // The checks use contains for both minutes and kcal, so they hold whatever else the row
        // prints.
        assertTrue(rowText(list, 1).contains("30 min") && rowText(list, 1).contains("165 kcal"));
        assertTrue(rowText(list, 2).contains("20 min") && rowText(list, 2).contains("254 kcal"));
        // The top bar's right button saves the day's record.
        input.findViewById(R.id.common_top_bar_right).performClick();
        waitForDialog("Your sport record has been saved.");

        // A new screen reloads the saved day from the server; row 2 is waited on until the saved
        // value shows, and row 3, never set, reads 0 min.
        InputSportRecordActivity again = Robolectric.buildActivity(InputSportRecordActivity.class).setup().get();
        final ListView reloaded = (ListView) again.findViewById(R.id.list);
        AppTestSupport.waitUntil("the saved day", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return rowText(reloaded, 2).contains("20 min");
            }
        });
        assertTrue(rowText(reloaded, 1).contains("30 min") && rowText(reloaded, 3).contains("0 min"));

        // Picking a date three days ahead is refused with a dialog.
        again.findViewById(R.id.select_date).findViewById(R.id.person_item_input).performClick();
        DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        picker.setDate(System.currentTimeMillis() + 3 * DAY);
        picker.findViewById(R.id.date_time_picker_ok).performClick();
        assertEquals("You cannot record data for a future date.", dialogMessage());
    }

    @Test
    public void sportChartsShowMyWeekMonthSeasonAndCustomRange() throws Exception {
        AppTestSupport.loginNewUser("13120000002", "Charts");
        // Uploads 8000 steps for today, 6000 for yesterday and 4000 for the day before; the week
        // chart lists them oldest first, hence 4000, 6000, 8000.
        uploadBandDays(8000, 6000, 4000);
        SportRecordActivity activity = Robolectric.buildActivity(SportRecordActivity.class).setup().get();
        LineData week = waitForChart(activity, 7);
        assertEquals(Arrays.asList(4000f, 6000f, 8000f), values(week, 0));

        // In the sleep chart, set 0 is light sleep and set 1 is deep sleep, in hours: light 300,
        // 330 and 360 minutes give 5, 5.5 and 6, and deep 60, 90 and 120 minutes give 1, 1.5 and
        // 2.
        LineData sleep = chartAfterClick(activity, R.id.child + 3, 7);
        assertEquals(Arrays.asList(5f, 5.5f, 6f), values(sleep, 0));
        assertEquals(Arrays.asList(1f, 1.5f, 2f), values(sleep, 1));

        // Goes back to the first chart before the period buttons; the month chart spans 30 x
        // values and the season chart 13, and the season chart holds a single entry.
        chartAfterClick(activity, R.id.child, 7);
        assertEquals(Arrays.asList(4000f, 6000f, 8000f), values(chartAfterClick(activity, R.id.month, 30), 0));
        assertEquals(1, values(chartAfterClick(activity, R.id.season, 13), 0).size());
        chartAfterClick(activity, R.id.child + 1, 13);
        // 6000 steps of a 170 cm stride (the user gave no height)
        assertEquals(4.233f, values(chartAfterClick(activity, R.id.custom, 8), 0).get(1), 0.001f);

        // The end date picker refuses a date two days ahead.
        activity.findViewById(R.id.end_date).performClick();
        DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        picker.setDate(System.currentTimeMillis() + 2 * DAY);
        picker.findViewById(R.id.date_time_picker_ok).performClick();
        assertEquals("The end date cannot be in the future.", dialogMessage());
        // The custom range starts a week ago: an end before that is refused too.
        activity.findViewById(R.id.end_date).performClick();
        picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        picker.setDate(System.currentTimeMillis() - 9 * DAY);
        picker.findViewById(R.id.date_time_picker_ok).performClick();
        assertEquals("The start date must be before the end date.", dialogMessage());
    }

    @Test
    public void mineSportShowsTodaysStepsSleepAndSports() throws Exception {
        AppTestSupport.loginNewUser("13120000003", "Today");
        uploadBandDays(8000, 6000, 4000);
        // Besides the band days, two sports are uploaded for today, and the screen lists them as
        // two rows.
        AppTestSupport.call(Url.uploadSport(), "{\"day\":" + System.currentTimeMillis()
                + ",\"list\":[{\"sportsType\":6,\"timeContinued\":\"45\",\"calorie\":\"360\"},"
                + "{\"sportsType\":9,\"timeContinued\":\"30\",\"calorie\":\"510\"}]}");
        final MineSportActivity activity = Robolectric.buildActivity(MineSportActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        AppTestSupport.waitUntil("today's sports", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // Today's band row shows 8000 steps, and 360 and 120 minutes of sleep shown as 6 and 2
        // hours.
        assertTrue(texts(activity.findViewById(R.id.steps)).contains("8000"));
        assertTrue(texts(activity.findViewById(R.id.sleep_light)).contains("6"));
        assertTrue(texts(activity.findViewById(R.id.sleep_deep)).contains("2"));
        assertTrue(rowText(list, 0).contains("45 min") && rowText(list, 0).contains("360 kcal"));
        assertTrue(rowText(list, 1).contains("30 min") && rowText(list, 1).contains("510 kcal"));
    }

    @Test
    public void aBandDroppingWhileMineSportLoadsLeavesNoLoadingDialog() throws Exception {
        AppTestSupport.loginNewUser("13120000015", "Dropped");
        SimulatedBand band = bandInRange("12:00:00:00:12:01");
        bind("M6(1201)");
        // The band goes out of range as the screen opens: its end of sync loads the screen again.
        int shown = loadingDialogs(false);
        int showing = loadingDialogs(true);
        // The band drops before the screen is built.
        band.disconnect();
        Robolectric.buildActivity(MineSportActivity.class).setup();
        AppTestSupport.waitUntil("the screen's answers", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        });
        // Exactly two more loading dialogs were shown, and the number still showing is unchanged,
        // so each of them was closed again.
        assertEquals(shown + 2, loadingDialogs(false));
        assertEquals(showing, loadingDialogs(true));
    }

    /** How many loading dialogs were shown, or of them are showing still. */
    private static int loadingDialogs(boolean showing) {
        // A dialog counts when it is a LoadingDialog and, if showing is true, is still on screen;
        // ShadowDialog keeps the dialogs shown so far.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog instanceof LoadingDialog && (!showing || dialog.isShowing()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aFriendsSportChartsFollowTheFriendsPrivacy() throws Exception {
        User open = AppTestSupport.loginNewUser("13120000004", "Open").maker();
        // Open uploads its band days while logged in, Hidden uploads none, and Me logs in last and
        // befriends both.
        uploadBandDays(7000, 5000, 3000);
        User hidden = AppTestSupport.loginNewUser("13120000005", "Hidden").maker();
        User me = AppTestSupport.loginNewUser("13120000006", "Me").maker();
        // Open lets me see its sport records with 1, and Hidden withholds them with 0.
        befriend(me, open, 1);
        befriend(me, hidden, 0);

        // friendIntent opens the chart in friend mode; Open's days are charted, while the request
        // for Hidden is refused with a dialog.
        SportRecordActivity friend = Robolectric.buildActivity(SportRecordActivity.class, friendIntent(open)).setup().get();
        assertEquals(Arrays.asList(3000f, 5000f, 7000f), values(waitForChart(friend, 7), 0));
        Robolectric.buildActivity(SportRecordActivity.class, friendIntent(hidden)).setup();
        waitForDialog("This friend does not share sport records with you");
    }

    @Test
    public void bindAWristbandFromTheDeviceScreenAndReconnectAtTheNextStart() throws Exception {
        AppTestSupport.loginNewUser("13120000007", "Binder");
        // Two bands are in range; the scan screen lists each as M6 followed by the last two
        // address bytes, so 12:00:00:00:07:01 appears as M6(0701).
        SimulatedBand first = bandInRange("12:00:00:00:07:01");
        SimulatedBand second = bandInRange("12:00:00:00:07:02");
        WristbandDeviceScanActivity scan = openScanScreen();
        ListView list = (ListView) scan.findViewById(R.id.list);
        int row = rowOf(list, "M6(0701)");
        assertTrue(row >= 0 && rowOf(list, "M6(0702)") >= 0);

        // The search has ended when the user connects, and searches again while it connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        list.performItemClick(null, rowOf(list, "M6(0702)"), 0);
        // Clicking a row asks for confirmation before connecting.
        assertEquals("Connect to M6(0702)?", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        assertTrue(rowText(list, rowOf(list, "M6(0702)")).contains("Connecting"));
        scan.findViewById(R.id.tip).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three more seconds, the connected band leads the list, with Connected as its only
        // other text.
        assertEquals("Connected", rowText(list, 0).replace("M6(0702)", "").trim());
        // Clicking the other band asks again; dismissing the dialog keeps the link to the second
        // band.
        list.performItemClick(null, rowOf(list, "M6(0701)"), 0);
        assertEquals("Connect to M6(0701)?", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Connecting made the second band vibrate once, and its address is kept as the last one.
        assertTrue(second.isLinked() && !first.isLinked());
        assertEquals(1, second.getVibrations());
        assertEquals("12:00:00:00:07:02", WristbandManager.getInstance(scan).getLastAddress());

        // After a simulated restart, starting InitService and then MainActivity reconnects to the
        // last band, which vibrates a second time.
        newProcess();
        Robolectric.buildService(InitService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(second.isLinked());
        assertEquals(2, second.getVibrations());

        // With Bluetooth off, the scan screen requests ACTION_REQUEST_ENABLE; other intents
        // started for a result are skipped until that one, and cancelling it finishes the screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        WristbandDeviceScanActivity off = Robolectric.buildActivity(WristbandDeviceScanActivity.class).setup().get();
        Intent ask = shadowOf(off).getNextStartedActivityForResult().intent;
        while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(ask.getAction())) {
            ask = shadowOf(off).getNextStartedActivityForResult().intent;
        }
        shadowOf(off).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(off.isFinishing());
        // The home tab's calls are answered here, not in the next test's new application.
        AppTestSupport.answered();
    }

    @Test
    public void aSyncedBandUploadsTodayAndTheSixDaysBefore() throws Exception {
        AppTestSupport.loginNewUser("13120000008", "Syncer");
        SimulatedBand band = bandInRange("12:00:00:00:08:01");
        // Steps are set for two days ago, yesterday and today, with offsets counted from today;
        // the sleep of day 0 is checked below as 4.5 hours light and 2.5 hours deep, which are 270
        // and 150 minutes.
        band.setSteps(-2, 3500);
        band.setSteps(-1, 5200);
        band.setSteps(9100);
        band.setSleep(-1, 60, 360);
        band.setSleep(0, 150, 270);
        bind("M6(0801)");
        // Thirteen seconds of main-looper time let the band connect and sync; the wait then polls
        // the server until the oldest day's 3500 steps arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        AppTestSupport.waitUntil("the band's week on the server", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return AppTestSupport.call(Url.getSportWeekRecord() + "?flag=1", "").contains("3500");
            }
        });

        final MineSportActivity mine = Robolectric.buildActivity(MineSportActivity.class).setup().get();
        AppTestSupport.waitUntil("today's steps", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return texts(mine.findViewById(R.id.steps)).contains("9100");
            }
        });
        assertTrue(texts(mine.findViewById(R.id.sleep_light)).contains("4.5"));
        assertTrue(texts(mine.findViewById(R.id.sleep_deep)).contains("2.5"));
        SportRecordActivity chart = Robolectric.buildActivity(SportRecordActivity.class).setup().get();
        // The week chart shows all three synced days, oldest first.
        assertEquals(Arrays.asList(3500f, 5200f, 9100f), values(waitForChart(chart, 7), 0));
    }

    @Test
    public void aLowBatteryReadingOpensTheWarning() throws Exception {
        AppTestSupport.loginNewUser("13120000009", "Battery");
        SimulatedBand band = bandInRange("12:00:00:00:09:01");
        bind("M6(0901)");
        // The band reports 15% battery after the bind.
        band.setBattery(15);
        idle();
        Intent warning = null;
        // Drains every activity the application started and keeps the last one, which is expected
        // to be the battery warning.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            warning = next;
        }
        assertEquals(BatteryDialogActivity.class.getName(), warning.getComponent().getClassName());
        // Built from that intent, the warning shows the reported percentage and OK finishes it;
        // built with a plain intent, it finishes at once.
        BatteryDialogActivity activity = Robolectric.buildActivity(BatteryDialogActivity.class, warning).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The wristband battery is at 15%. Please charge it.",
                ((TextView) dialog.findViewById(R.id.battery_warn_message)).getText().toString());
        dialog.findViewById(R.id.battery_warn_ok).performClick();
        idle();
        assertTrue(activity.isFinishing());

        BatteryDialogActivity empty = Robolectric.buildActivity(BatteryDialogActivity.class).setup().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void aRingingPhoneMakesTheBoundBandBeep() throws Exception {
        AppTestSupport.loginNewUser("13120000010", "Caller");
        SimulatedBand band = bandInRange("12:00:00:00:10:01");
        bind("M6(1001)");
        // Connecting vibrates the band once.
        assertEquals(1, band.getVibrations());
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Application.TELEPHONY_SERVICE);
        // With READ_PHONE_STATE granted, a ringing call adds nine vibrations, from 1 to 10, and
        // going off hook adds none.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        assertEquals(10, band.getVibrations());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        assertEquals(10, band.getVibrations());
    }

    @Test
    public void unbindingOrLoggingOutForgetsTheBand() throws Exception {
        AppTestSupport.loginNewUser("13120000011", "Unbinder");
        SimulatedBand band = bandInRange("12:00:00:00:11:01");
        WristbandDeviceScanActivity scan = bind("M6(1101)");
        // Unbinding from the scan screen's top bar, once confirmed, drops the link and forgets the
        // last address.
        scan.findViewById(R.id.common_top_bar_right).performClick();
        assertEquals("Unbind the wristband?", dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        idle();
        assertFalse(band.isLinked());
        assertFalse(WristbandManager.getInstance(scan).isConnected());
        assertEquals("", WristbandManager.getInstance(scan).getLastAddress());

        bind("M6(1101)");
        assertTrue(band.isLinked());
        // Opening the login screen after a new bind also unlinks the band and forgets its address.
        Robolectric.buildActivity(LoginActivity.class).setup();
        idle();
        assertFalse(band.isLinked());
        assertEquals("", WristbandManager.getInstance(app()).getLastAddress());
    }

    @Test
    public void theServerKeepsOneSportListAndOneBandRowADay() throws Exception {
        AppTestSupport.loginNewUser("13120000012", "Rules");
        long now = System.currentTimeMillis();
        // Two lists are uploaded for the same day; the second replaces the first, and of its three
        // entries only the one with minutes, type 2 at 25 minutes, comes back, as the single
        // element.
        AppTestSupport.call(Url.uploadSport(), "{\"day\":" + now + ",\"list\":[{\"sportsType\":1,\"timeContinued\":\"10\",\"calorie\":\"55\"},"
                + "{\"sportsType\":2,\"timeContinued\":\"15\",\"calorie\":\"190\"}]}");
        AppTestSupport.call(Url.uploadSport(), "{\"day\":" + now + ",\"list\":[{\"sportsType\":100,\"timeContinued\":\"0\"},"
                + "{\"sportsType\":2,\"timeContinued\":\"25\",\"calorie\":\"318\"},{\"sportsType\":3,\"timeContinued\":\"0\"}]}");
        String day = AppTestSupport.call(Url.getSportData(), "{\"day\":" + now + "}");
        assertEquals(1, JSON.parseArray(day).size());
        assertTrue(day.contains("\"timeContinued\":\"25\""));
        // The day before has no sport list at all.
        assertEquals("[]", AppTestSupport.call(Url.getSportData(), "{\"day\":" + (now - DAY) + "}"));

        // Two band uploads for today with no earlier days; the flag 3 summary is compared only at
        // its last item.
        uploadBandDays(1000, 0, 0);
        uploadBandDays(1200, 0, 0);
        assertTrue(AppTestSupport.call(Url.getSportWeekRecord() + "?flag=3", "").endsWith("\"itemValue\":\"366\"}]"));

        // Negative steps and a start date after the end date are refused with code 3; Nosy, logged
        // in last, is refused with code 2 for the week chart of Stranger, who is not a friend.
        assertEquals("3 Steps and sleep cannot be negative",
                error(Url.uploadSportRecord(), "{\"stepNum\":-5,\"synchroDate\":" + now + "}"));
        assertEquals("3 The start date is after the end date", error(Url.getSportCustomRecord()
                + "?flag=1&startTime=" + now + "&endTime=" + (now - 3 * DAY), ""));
        User stranger = AppTestSupport.loginNewUser("13120000013", "Stranger").maker();
        AppTestSupport.loginNewUser("13120000014", "Nosy");
        assertEquals("2 This friend does not share sport records with you",
                error(Url.getFriendSportWeekRecord() + "?flag=1&friendId=" + stranger.id, ""));
    }

    // ---- helpers ----

    /** The app's process restarted within a test: no wristband singletons and no link to the band. */
    private static void newProcess() throws Exception {
        // Sets the static sInstance field of each of the three singleton classes to null by
        // reflection, so the code that runs next finds no instance left from before.
        for (Class<?> type : new Class<?>[]{WristbandManager.class, BLEServiceOperate.class, DataProcessing.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Also clears SimulatedBand's static sLinked and the service's static mBluetoothGatt;
        // nothing here touches stored preferences, so the last address survives the simulated
        // restart.
        Field linked = SimulatedBand.class.getDeclaredField("sLinked");
        linked.setAccessible(true);
        linked.set(null, null);
        BluetoothLeService.mBluetoothGatt = null;
        // Calls AppTestSupport.server() again, as setUp does at the start of each test.
        AppTestSupport.server();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static void idle() {
        // Advances the main looper by 100 ms, running whatever falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A band "M6" advertising as an LE device at that address. */
    private static SimulatedBand bandInRange(String address) {
        // SimulatedBand.add registers the band at that address; the shadowed BluetoothDevice is
        // then made an LE device named M6.
        SimulatedBand band = SimulatedBand.add(address, -60);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setName("M6");
        return band;
    }

    private static WristbandDeviceScanActivity openScanScreen() {
        // Clicking the wristband entry only records the next started activity; that activity is
        // checked to be the scan screen and is built from the same Intent a second later.
        DevicesCateActivity cate = Robolectric.buildActivity(DevicesCateActivity.class).setup().get();
        cate.findViewById(R.id.devices_cate_wristband).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(WristbandDeviceScanActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WristbandDeviceScanActivity scan = Robolectric.buildActivity(WristbandDeviceScanActivity.class, next).setup().get();
        // the wristband service is bound a second after the manager starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return scan;
    }

    /** Binds the band listed under that name on the scan screen and lets it connect. */
    private static WristbandDeviceScanActivity bind(String name) {
        WristbandDeviceScanActivity scan = openScanScreen();
        ListView list = (ListView) scan.findViewById(R.id.list);
        // Picks the row containing name, confirms the connect dialog and gives the connection
        // three seconds of looper time; rowOf returns -1 when no row matches.
        list.performItemClick(null, rowOf(list, name), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return scan;
    }

    /** Drags the ruler of the sport at row by minutes and confirms the dialog. */
    private static void pickDuration(InputSportRecordActivity activity, int row, int minutes) {
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, row, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ruler = dialog.findViewById(R.id.ruler);
        // The drag is 10 density-independent pixels per minute, leftwards from x = 400; for
        // example, 30 minutes at density 1 is a 300 px drag ending at x = 100.
        float distance = minutes * 10 * activity.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // The down, move and up events span two seconds, and the dialog's top-bar right button
        // then confirms.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 400 - distance, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 400 - distance, 10, 0));
        dialog.findViewById(R.id.common_top_bar_right).performClick();
    }

    /** Today and the two days before, sent as the band manager sends them. */
    private static void uploadBandDays(int today, int yesterday, int dayBefore) {
        long now = System.currentTimeMillis();
        // Today goes to uploadSportRecord with 360 minutes of light sleep and 120 of deep sleep;
        // earlier days go as one list to uploadMultiSportRecord.
        AppTestSupport.call(Url.uploadSportRecord(), "{\"stepNum\":" + today
                + ",\"lightTime\":360,\"deepTime\":120,\"synchroDate\":" + now + "}");
        ListWristbandData data = new ListWristbandData();
        data.list = new ArrayList<>();
        // Day i, where 1 is yesterday and 2 the day before, gets 360 - 30i light and 120 - 30i
        // deep minutes, so 330/90 and 300/60; when yesterday is 0 the list is sent empty and
        // dayBefore is ignored.
        for (int i = 1; i <= 2 && yesterday > 0; i++) {
            WristbandData day = new WristbandData();
            day.synchroDate = now - i * DAY;
            day.stepNum = i == 1 ? yesterday : dayBefore;
            day.lightTime = 360 - i * 30;
            day.deepTime = 120 - i * 30;
            data.list.add(day);
        }
        AppTestSupport.call(Url.uploadMultiSportRecord(), JSON.toJSONString(data));
    }

    /** me applies to friend showing all; friend accepts, letting me see its sport records or not. */
    private static void befriend(User me, User friend, int sport) {
        // Applies as me to friend with all four privacy types set to 1, then answers as friend
        // with the sport-record privacy set to sport, and finally leaves me as the current user.
        NuskinApplication app = (NuskinApplication) app();
        FriendParamMaker apply = new FriendParamMaker();
        apply.friendUserId = friend.id;
        apply.state = 1;
        apply.groupIds = "";
        apply.lstPrivacyVO = new ArrayList<>();
        for (int type = 0; type < 4; type++) {
            apply.lstPrivacyVO.add(new Privacy(type, 1));
        }
        app.setUser(me);
        AppTestSupport.call(Url.addFriend(), JSON.toJSONString(apply));
        apply.friendUserId = me.id;
        // Replaces the entry by list index, which relies on TYPE_SPOTR_RECORD matching its
        // position, since the types were added as 0 to 3 in order.
        apply.lstPrivacyVO.set(Privacy.Configure.TYPE_SPOTR_RECORD, new Privacy(Privacy.Configure.TYPE_SPOTR_RECORD, sport));
        app.setUser(friend);
        AppTestSupport.call(Url.acceptOrRejectFriend(), JSON.toJSONString(apply));
        app.setUser(me);
    }

    private static Intent friendIntent(User friend) {
        // Opens SportRecordActivity in friend mode for that friend's id.
        return new Intent(app(), SportRecordActivity.class).putExtra("activity_type", SportRecordActivity.TYPE_FRIEND)
                .putExtra("friendUserId", friend.id);
    }

    private static LineData chartAfterClick(Activity activity, int id, int days) {
        ((LineChart) activity.findViewById(R.id.chart)).clear();
        activity.findViewById(id).performClick();
        return waitForChart(activity, days);
    }

    private static LineData waitForChart(Activity activity, final int days) {
        final LineChart chart = (LineChart) activity.findViewById(R.id.chart);
        // Holds once the chart has data with exactly days x values; that data is then returned for
        // values to read.
        AppTestSupport.waitUntil("a chart of " + days, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return chart.getData() != null && chart.getData().getXVals().size() == days;
            }
        });
        return chart.getData();
    }

    private static List<Float> values(LineData data, int set) {
        // Collects the y values of one data set in entry order.
        ILineDataSet dataSet = data.getDataSets().get(set);
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            values.add(dataSet.getEntryForIndex(i).getVal());
        }
        return values;
    }

    private static int rowOf(ListView list, String text) {
        // Returns the index of the first row whose text contains text, or -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static String rowText(ListView list, int row) {
        // Builds the row afresh from the adapter and flattens it with texts.
        return texts(list.getAdapter().getView(row, null, list));
    }

    private static String texts(View view) {
        // Works depth-first: a TextView yields its text and a space, a ViewGroup yields its
        // children's texts in order, and other views yield nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
