/*
 * Tests the body-data flows end to end against the in-process server: saving records, the home and
 * record tabs, manual entry, the history list and calendar, indicator pages and two kinds of
 * Bluetooth scale. Each test logs in a fresh user with a complete profile and seeds records
 * through the app's own HTTP layer. It builds screens with Robolectric and uses
 * AppTestSupport.waitUntil until views, dialogs or the server reach the expected state. The
 * default zone is UTC+8 during each test. Scales are driven through SimulatedScale or by calling
 * GATT callbacks directly.
 */
package com.briroza.nuskin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.BodyIndicators;
import com.briroza.nuskin.model.HistoryData;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.activity.BodyIndicatorsSyncActivity;
import com.briroza.nuskin.ui.activity.FatPlatformActivity;
import com.briroza.nuskin.ui.activity.HistoricalDataActivity;
import com.briroza.nuskin.ui.activity.IndicatorInfoActivity;
import com.briroza.nuskin.ui.activity.InputHealthDataActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.TwBodyIndicatorsSyncActivity;
import com.briroza.nuskin.ui.activity.WeightDeviceSelectActivity;
import com.briroza.nuskin.ui.widget.BodyIndicatorsView;
import com.briroza.nuskin.ui.widget.PersonInfoItem;
import com.briroza.nuskin.ui.widget.calendar.CalendarDialog;
import com.briroza.nuskin.ui.widget.calendar.CalendarHistory;
import com.briroza.nuskin.ui.widget.calendar.GridItemBean;
import com.briroza.nuskin.ui.widget.pickview.DateTimePickerDialog;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.synonor.comm.ble.SimulatedScale;
import jp.co.synonor.comm.ble.TNTMeasurementInformation;

@RunWith(RobolectricTestRunner.class)
public class BodyDataJobsTest {

    /**
     * DAY is a long, so products such as 366 * DAY or 65 * 366 * DAY are computed in long
     * arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * The JVM's default zone from before setUp; tearDown puts it back, so later test classes keep
     * their own zone.
     */
    private TimeZone mZone;

    @Before
    public void setUp() throws Exception {
        // The areas' days are UTC+8, as the server counts them.
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // Runs after the zone change and before every test, so each test's new application gets
        // fresh static state and points at the server.
        AppTestSupport.server();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    /** A new user whose profile is complete (male, born 1990, 170 cm, TR90 started 10 days ago). */
    private static void login(String phone) throws Exception {
        // maker() gives the logged-in User, which is merged with the profile below.
        User user = AppTestSupport.loginNewUser(phone, "Body " + phone).maker();
        // The profile goes both into the server's stored user and into the app's current user, so
        // both sides use the same height, sex and birthday.
        JSONObject profile = JSON.parseObject("{\"tall\":\"170\",\"sex\":\"1\",\"birthday\":\"642902400000\","
                + "\"initialWeigth\":\"80\",\"targetWeight\":\"70\",\"intialFatRatio\":\"30\",\"targetFatRatio\":\"20\"}");
        // The programme start is ten days back, so the home tab is expected to read "Day 11", with
        // today counted as the eleventh day.
        profile.put("useProdDate", System.currentTimeMillis() - 10 * DAY);
        AppTestSupport.server().getStore().find("users", "phone", phone).putAll(profile);
        // toJSON followed by putAll lays the profile's fields over the logged-in user's fields and
        // keeps the rest, such as the token, before converting back to a User.
        JSONObject merged = (JSONObject) JSON.toJSON(user);
        merged.putAll(profile);
        ((NuskinApplication) RuntimeEnvironment.getApplication()).setUser(merged.toJavaObject(User.class));
    }

    /**
     * Saves one record with the time in milliseconds, all values sent as strings and isAuto 1.
     * call fails the test if the server refuses the record.
     */
    private static void save(long time, String weight, String fat, String lactone, String bmi) {
        AppTestSupport.call(Url.getSaveRecord(), String.format("{\"weighingDate\":%d,\"currentWeight\":\"%s\","
                + "\"fatRatio\":\"%s\",\"lactone\":\"%s\",\"bmi\":\"%s\",\"isAuto\":1}", time, weight, fat, lactone, bmi));
    }

    private static String get(String url) {
        return request(url, null);
    }

    /** A GET (json null) or POST through the app's NuskinHttp: the data, or "error CODE: MSG". */
    private static String request(String url, String json) {
        // A single slot holds both outcomes. An error is returned as text the tests compare
        // directly, and the wait stops on either outcome.
        final String[] result = new String[1];
        HttpCallBack callBack = new HttpCallBack(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(String data) {
                result[0] = data;
            }

            @Override
            public boolean onError(String message, int errorCode, Exception e) {
                result[0] = "error " + errorCode + ": " + message;
                return true;
            }
        };
        // Only null selects GET; any string, even an empty one, is sent as a POST body.
        if (json == null) {
            NuskinHttp.get(url, callBack);
        } else {
            NuskinHttp.post(url, json, callBack);
        }
        // waitUntil also waits until every other app call is answered, so nothing arrives late
        // into the next step.
        AppTestSupport.waitUntil(url, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    /**
     * Reads the status label of the BodyIndicatorsView with this id inside a home row, such as
     * "High" or "Normal".
     */
    private static String status(View row, int id) {
        return ((BodyIndicatorsView) row.findViewById(id)).mStatus.getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is no longer showing, so a
        // dismissed dialog's text is never read.
        return dialog == null || !dialog.isShowing() ? null : text(dialog.getWindow().getDecorView());
    }

    /** The texts of the view and its children, each followed by "|". */
    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static String nextStarted() {
        // Consumes the next started activity and keeps only the simple class name; the greedy
        // pattern removes everything up to the last dot.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName()
                .replaceAll(".*\\.", "");
    }

    private static View waitForRow(final ListView list, final double weight) {
        AppTestSupport.waitUntil("a row of " + weight + " kg", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Compares the first item's weight exactly, so the wait ends only once the list
                // shows the record with this weight.
                return list.getAdapter().getCount() > 0
                        && ((BodyIndicators) list.getAdapter().getItem(0)).currentWeight == weight;
            }
        });
        // Builds the row with the adapter's getView, so the returned view shows that record even
        // when the list has not laid it out.
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void homeTabShowsTheLatestIndicatorsWithTheirLevelsAndTheProgramme() throws Exception {
        login("13800080001");
        long now = System.currentTimeMillis();
        // Records at ten, three and zero days ago. The home list shows only the latest, while the
        // chart keeps one point per record.
        save(now - 10 * DAY, "80", "28", "120", "27.7");
        save(now - 3 * DAY, "77", "26", "110", "26.6");
        save(now, "75.5", "22.5", "85", "26.1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list);
        View row = waitForRow(list, 75.5);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("22.5", ((BodyIndicatorsView) row.findViewById(R.id.fatrate)).mValue.getText().toString());
        // The levels come from the server's judgement of the latest record for this profile. Fat
        // 22.5 and BMI 26.1 are expected to read "High", and visceral 85 "Normal".
        assertEquals("High", status(row, R.id.fatrate));
        assertEquals("Normal", status(row, R.id.organs));
        assertEquals("High", status(row, R.id.bmi));
        assertEquals("Day 11|", text(main.findViewById(R.id.alread_time)));
        LineData chart = ((LineChart) main.findViewById(R.id.chart)).getData();
        // The x labels are day offsets from the first record: records at -10, -3 and 0 days give
        // 0, 7 and 10.
        assertEquals("[0, 7, 10]", chart.getXVals().toString());
        assertEquals(3, chart.getDataSets().get(1).getEntryCount());
        // The second data set is body fat, so its third entry is today's 22.5.
        assertEquals(22.5f, chart.getDataSets().get(1).getEntryForIndex(2).getVal(), 0.01f);

        // Each tap only starts an activity. nextStarted consumes it, so the second check sees only
        // the history screen.
        main.findViewById(R.id.measure).performClick();
        assertEquals("WeightDeviceSelectActivity", nextStarted());
        main.findViewById(R.id.detail_records).performClick();
        assertEquals("HistoricalDataActivity", nextStarted());
    }

    /** Waits for a chart of points labels, entries values and the last value. */
    private static LineData waitForChart(Activity activity, final int points, final int entries, final float last) {
        final LineChart chart = (LineChart) activity.findViewById(R.id.chart);
        AppTestSupport.waitUntil(points + " chart points", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // The count and last value of the first data set are compared exactly. Values such
                // as 8.5 and 9.75 are exact in binary floats, so the equality can hold.
                return chart.getData() != null && chart.getData().getXVals().size() == points
                        && chart.getData().getDataSets().get(0).getEntryCount() == entries
                        && chart.getData().getDataSets().get(0).getEntryForIndex(entries - 1).getVal() == last;
            }
        });
        return chart.getData();
    }

    private static DateTimePickerDialog pick(View opener, long time) {
        // Opens the picker by clicking the opener, sets the time directly on the dialog, confirms
        // it, and waits for the request that the new date triggers.
        opener.performClick();
        // The latest dialog is the picker that the opener's click just showed.
        DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        picker.setDate(time);
        picker.findViewById(R.id.date_time_picker_ok).performClick();
        loaded();
        return picker;
    }

    /** Waits until the loading dialog of a request has closed. */
    private static void loaded() {
        AppTestSupport.waitUntil("the loading dialog to close", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Holds when no loading dialog is on top or it has closed, so a later dialog of
                // another kind, such as an error, also ends the wait.
                return !(ShadowDialog.getLatestDialog() instanceof LoadingDialog) || !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    @Test
    public void recordTabDrawsEachPeriodAndIndicatorAndShowsTheAdvice() throws Exception {
        login("13800080002");
        long now = System.currentTimeMillis();
        // Records at 60, 20, 2 and 0 days ago, so each period holds a different number of them.
        save(now - 60 * DAY, "80", "28", "120", "27.7");
        save(now - 20 * DAY, "79", "27", "115", "27.3");
        save(now - 2 * DAY, "77", "26", "110", "26.6");
        save(now, "75.5", "22.5", "85", "26.1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switching tabs posts a fragment transaction; idling commits it, so the record fragment
        // starts its requests.
        main.setSelectedFragment(R.id.record);
        shadowOf(Looper.getMainLooper()).idle();
        // The week chart has seven day points and holds the two records of the last seven days.
        // Today's record sits at x index 6.
        LineData week = waitForChart(main, 7, 2, 75.5f);
        assertEquals(6, week.getDataSets().get(0).getEntryForIndex(1).getXIndex());
        // Builds the first advice row from the adapter. The change is taken between the two latest
        // records: 75.5 - 77 = -1.5 kg and 22.5 - 26 = -3.5 %.
        String advice = text(((ListView) main.findViewById(R.id.suggests)).getAdapter().getView(0, null, null));
        assertTrue(advice, advice.startsWith("Well done. Since your record of"));
        assertTrue(advice, advice.contains("by -1.5 kg and your body fat by -3.5%"));
        assertTrue(text(main.findViewById(R.id.status)).contains("Good"));

        main.findViewById(R.id.month).performClick();
        // The month chart has 30 points and now also includes the record from 20 days ago.
        waitForChart(main, 30, 3, 75.5f);
        // Ids inside the selector are R.id.child plus an index. Index 2 picks the indicator whose
        // saved "85" is drawn as 8.5.
        main.findViewById(R.id.indicator_selector).findViewById(R.id.child + 2).performClick();
        waitForChart(main, 30, 3, 8.5f);
        main.findViewById(R.id.season).performClick();
        // The season chart has 13 points. Its last value, 9.75, is the mean of 11.0 and 8.5, so
        // the records from two days ago and today share one point.
        waitForChart(main, 13, 3, 9.75f);

        main.findViewById(R.id.custom).performClick();
        // The custom period opens with 8 points that hold the two latest records.
        waitForChart(main, 8, 2, 8.5f);
        // Moving the start to 70 days ago widens the chart to 11 points and all four records.
        pick(main.findViewById(R.id.start_date), now - 70 * DAY);
        LineData custom = waitForChart(main, 11, 4, 8.5f);
        // The first point is the record from 60 days ago, whose saved "120" is drawn as 12.0.
        assertEquals(12.0f, custom.getDataSets().get(0).getEntryForIndex(0).getVal(), 0.01f);

        // A start after the end is refused with the screen's message.
        pick(main.findViewById(R.id.start_date), now + DAY);
        assertTrue(dialogText().contains("The start date must be before the end date."));
    }

    private static void type(Activity activity, int item, String value) {
        ((PersonInfoItem) activity.findViewById(item)).setInputText(value);
    }

    private static String input(Activity activity, int item) {
        return ((PersonInfoItem) activity.findViewById(item)).getInputText();
    }

    private static void enter(Activity form, String weight, String fat, String lactone, String bmi) {
        // Fills all four fields, taps the save button in the top bar, waits for the confirmation,
        // then dismisses it so that later dialogText calls do not see it.
        type(form, R.id.weight, weight);
        type(form, R.id.fat_rate, fat);
        type(form, R.id.organs, lactone);
        type(form, R.id.bmi, bmi);
        form.findViewById(R.id.common_top_bar_right).performClick();
        AppTestSupport.waitUntil("the record saved", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return dialogText() != null && dialogText().contains("Your data has been recorded.");
            }
        });
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void manualEntrySavesEachDayOnceAndTheHomeTabShowsTheServersLevels() throws Exception {
        login("13800080003");
        Activity select = Robolectric.buildActivity(WeightDeviceSelectActivity.class).setup().get();
        // The top-bar button of the device choice screen leads to manual entry.
        select.findViewById(R.id.common_top_bar_right).performClick();
        assertEquals("InputHealthDataActivity", nextStarted());
        Activity form = Robolectric.buildActivity(InputHealthDataActivity.class).setup().get();
        // Waits for the form's opening request, shown under a loading dialog, before typing.
        loaded();

        // The weight is missing.
        type(form, R.id.fat_rate, "24");
        form.findViewById(R.id.common_top_bar_right).performClick();
        // Only the fat rate was filled, so the form refuses with the weight message and saves
        // nothing.
        assertTrue(dialogText().contains("Please enter your current weight."));
        ShadowDialog.getLatestDialog().dismiss();

        long yesterday = System.currentTimeMillis() - DAY;
        // The date is chosen through the picker opened by the input view of the date item.
        pick(form.findViewById(R.id.select_date).findViewById(R.id.person_item_input), yesterday);
        enter(form, "78", "27", "12.5", "27");
        // The same day again replaces its record; today gets a second one.
        final Activity again = Robolectric.buildActivity(InputHealthDataActivity.class).setup().get();
        pick(again.findViewById(R.id.select_date).findViewById(R.id.person_item_input), yesterday);
        AppTestSupport.waitUntil("yesterday's values in the form", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Choosing yesterday again loads that day's saved record into the form, shown as
                // the server returns it: "78.0" and "12.5".
                return "78.0".equals(input(again, R.id.weight)) && "12.5".equals(input(again, R.id.organs));
            }
        });
        // Saving the same day again replaces that day's record instead of adding one.
        enter(again, "77.5", "26.5", "12.5", "26.8");
        Activity today = Robolectric.buildActivity(InputHealthDataActivity.class).setup().get();
        loaded();
        // Today's form needs no date pick, so this record lands on a second day.
        enter(today, "76", "19", "9", "26.3");
        HistoryData all = JSON.parseObject(get(Url.getHistoryData() + "?pageNo=0&pageSize=10"), HistoryData.class);
        // Two days and not three, because the second save for yesterday replaced the first one.
        assertEquals(2, all.countModuleIndicatorsDay);
        assertEquals(77.5, all.lstModuleIndicatorsDay.get(1).currentWeight, 0.001);
        // The list is newest first, so index 1 is yesterday. Its visceral value, entered as 12.5,
        // is stored as 125.
        assertEquals(125, all.lstModuleIndicatorsDay.get(1).lactone, 0.001);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home row shows today's entry as judged by the server: fat 19 and visceral 9 read
        // "Normal", BMI 26.3 reads "High".
        View row = waitForRow((ListView) main.findViewById(R.id.list), 76);
        assertEquals("Normal", status(row, R.id.fatrate));
        assertEquals("Normal", status(row, R.id.organs));
        assertEquals("High", status(row, R.id.bmi));
    }

    private static void waitFor(String what, final Activity activity, final int id) {
        AppTestSupport.waitUntil(what, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Waits until the view with this id is visible, which is how the scale screen
                // shows the state it has reached.
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Waits for a dialog whose content has the view id and clicks that view. */
    private static void clickInDialog(final int id) {
        AppTestSupport.waitUntil("a dialog with " + id, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Looks the id up through the dialog's window, so any dialog that contains the
                // view will do, but only while it is showing.
                return dialog != null && dialog.isShowing() && dialog.getWindow().findViewById(id) != null;
            }
        });
        // Clicks the view found in the showing dialog, such as the yes button when the app asks
        // about the scale.
        ShadowDialog.getLatestDialog().getWindow().findViewById(id).performClick();
    }

    @Test
    public void aScaleMeasurementIsTakenForTheUsersSlotAndSaved() throws Exception {
        login("13800080004");
        // With the adapter enabled, the sync screen does not first ask to turn Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // addScale also makes the phone's bond with this address succeed.
        final SimulatedScale scale = AppTestSupport.addScale("00:11:22:33:44:08", "BC-08");
        scale.setPairing(true);

        Activity select = Robolectric.buildActivity(WeightDeviceSelectActivity.class).setup().get();
        select.findViewById(R.id.rl_synonor).performClick();
        assertEquals("BodyIndicatorsSyncActivity", nextStarted());
        BodyIndicatorsSyncActivity sync = Robolectric.buildActivity(BodyIndicatorsSyncActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the screen's first search, which is expected to end with this toast before
        // connect is pressed.
        assertEquals("No scale was found.", ShadowToast.getTextOfLatestToast());
        sync.findViewById(R.id.btn_connect).performClick();
        // The scale's slot 1 is free: the app asks before writing the user into it.
        clickInDialog(R.id.tv_yes);
        waitFor("the connected scale", sync, R.id.btn_measure);
        // The profile is written into the scale's first user: height "170", and the profile's sex
        // "1" as gender 0.
        assertEquals("170", scale.getUser(0).getHeight());
        assertEquals(0, scale.getUser(0).getGender());

        sync.findViewById(R.id.btn_measure).performClick();
        waitFor("the measuring state", sync, R.id.tv_on_device);
        // The request reaches the scale from the SDK's own thread.
        AppTestSupport.waitUntil("the scale's measuring", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return scale.isMeasuring();
            }
        });
        // Stepping on the scale delivers the measurement. The screen then saves it and starts
        // MainActivity.
        scale.stepOn(new TNTMeasurementInformation("74.2", "21.3", "7.5", "3.1", "55.2", "1650", "25.7", "55.0", 33));
        BodyIndicators saved = savedThenHome();
        assertEquals(74.2, saved.currentWeight, 0.001);
        // The scale's visceral reading of "7.5" is stored as 75, ten times the reading, as the
        // form's values are.
        assertEquals(75, saved.lactone, 0.001);
        assertEquals(1650, saved.metabolism, 0.001);
        assertEquals(33, saved.bodyAge);

        // A later visit reconnects to the saved scale by its address, without a scan, in the user's slot.
        scale.setPairing(false);
        // Drains every activity started so far, so the next nextStarted sees only what the second
        // visit starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        Robolectric.buildActivity(WeightDeviceSelectActivity.class).setup().get().findViewById(R.id.rl_synonor).performClick();
        assertEquals("BodyIndicatorsSyncActivity", nextStarted());
        BodyIndicatorsSyncActivity again = Robolectric.buildActivity(BodyIndicatorsSyncActivity.class).setup().get();
        // Pairing is now off, so reaching the measure button shows that the screen used the scale
        // it saved before.
        waitFor("the reconnected scale", again, R.id.btn_measure);
        again.findViewById(R.id.btn_measure).performClick();
        AppTestSupport.waitUntil("the scale's second measuring", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return scale.isMeasuring();
            }
        });
        scale.stepOn(new TNTMeasurementInformation("73.6", "21.0", "7.4", "3.1", "55.3", "1648", "25.5", "55.1", 33));
        assertEquals(73.6, savedThenHome().currentWeight, 0.001);
        // The scale's second user stays empty, so the second measurement reused the first user
        // instead of writing the user again.
        assertNull("the user keeps slot 1", scale.getUser(1));
    }

    @Test
    public void aScaleWhoseAdvertisementHasNoNameIsPairedByItsDeviceName() throws Exception {
        login("13800080014");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SimulatedScale scale = AppTestSupport.addScale("00:11:22:33:44:18", "BC-18");
        scale.setPairing(true);
        // The scale advertises no name, so the app can match it only by the name set on the device
        // below.
        scale.setNameAdvertised(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:18")).setName("TNT_PAIR");
        Robolectric.buildActivity(WeightDeviceSelectActivity.class).setup().get().findViewById(R.id.rl_synonor).performClick();
        assertEquals("BodyIndicatorsSyncActivity", nextStarted());
        BodyIndicatorsSyncActivity sync = Robolectric.buildActivity(BodyIndicatorsSyncActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        sync.findViewById(R.id.btn_connect).performClick();
        clickInDialog(R.id.tv_yes);
        waitFor("the connected scale", sync, R.id.btn_measure);
        assertEquals("170", scale.getUser(0).getHeight());
    }

    @Test
    public void theScaleScreenEndsWhatTheUserEndsAndDoesNotWaitForAManagerThatIsNotReady() throws Exception {
        login("13800080009");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, the screen asks the system to enable it through
        // startActivityForResult.
        shadowOf(adapter).setEnabled(false);
        BodyIndicatorsSyncActivity sync = Robolectric.buildActivity(BodyIndicatorsSyncActivity.class).setup().get();
        Intent ask = shadowOf(sync).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Bluetooth is on before the scale manager hears of it: the contact dialog does not stay up.
        shadowOf(adapter).setEnabled(true);
        // The result arrives before the state-change broadcast, so the scale manager does not yet
        // know that Bluetooth is on.
        shadowOf(sync).receiveResult(ask, Activity.RESULT_OK, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The broadcast follows, and idling delivers it to the app's receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();

        final SimulatedScale scale = AppTestSupport.addScale("00:11:22:33:44:0A", "BC-08");
        scale.setPairing(true);
        sync.findViewById(R.id.btn_connect).performClick();
        clickInDialog(R.id.tv_yes);
        waitFor("the connected scale", sync, R.id.btn_measure);
        // Disconnecting saves the app's UUID on the scale first, and starts no measurement.
        sync.findViewById(R.id.btn_connect).performClick();
        AppTestSupport.waitUntil("the scale disconnected", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Polls the peripheral that the screen holds in a static field until its state
                // reads 0.
                return BodyIndicatorsSyncActivity.mPeripheral.getState() == 0;
            }
        });
        // Pressing connect while connected must not start a measurement on the scale.
        assertFalse(scale.isMeasuring());

        // A search that fails ends there: no "No scale was found." 15 s later.
        scale.setPairing(false);
        // Clears earlier toasts, so the final null check sees only toasts shown after the failed
        // search.
        ShadowToast.reset();
        sync.findViewById(R.id.btn_connect).performClick();
        // The search starts on the scale manager's own thread, so the clock moves until it fails.
        AppTestSupport.waitUntil("the failed search", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Each poll moves the simulated clock by 500 ms, so the manager's timers can run
                // out while its thread works in real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return "The scale connection failed, please try again.".equals(AppTestSupport.dialogMessage());
            }
        });
        // Ten more simulated seconds pass; a search timer still running would show the not-found
        // toast now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static int rows(ListView list) {
        // The wrapped adapter's count leaves out the list's header and footer views.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static void waitForRows(final ListView list, final int count, final double firstWeight) {
        AppTestSupport.waitUntil(count + " rows", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Position 0 of the full adapter is the header, so item 1 is the first record.
                return rows(list) == count && ((BodyIndicators) list.getAdapter().getItem(1)).currentWeight == firstWeight;
            }
        });
    }

    @Test
    public void historyPagesTheListAndTheCalendarOpensTheDaysWithRecords() throws Exception {
        login("13800080005");
        // The calendar history is static, so it is cleared to drop marks left by an earlier test.
        CalendarHistory.getCalendarHistory().clear();
        long now = System.currentTimeMillis();
        // Twelve records, one per day back from today, each weighing 70 + i kg: the newest weighs
        // 70 and the oldest 81.
        for (int i = 0; i < 12; i++) {
            save(now - i * DAY, String.valueOf(70 + i), "25", "90", "24");
        }
        HistoricalDataActivity history = Robolectric.buildActivity(HistoricalDataActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.list);
        // The first page holds 10 rows, newest first.
        waitForRows(list, 10, 70);
        // The footer loads the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        waitForRows(list, 12, 70);
        // Item 12 is the twelfth row after the header, the oldest record at 81 kg.
        assertEquals(81, ((BodyIndicators) list.getAdapter().getItem(12)).currentWeight, 0.001);

        history.findViewById(R.id.calendar).performClick();
        final CalendarDialog calendar = (CalendarDialog) ShadowDialog.getLatestDialog();
        final GridView grid = (GridView) calendar.findViewById(R.id.cardGrid);
        // Today in the UTC+8 default zone, which is the month the calendar opens on.
        final Calendar day = Calendar.getInstance();
        AppTestSupport.waitUntil("today marked", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return cell(grid, day.get(Calendar.DAY_OF_MONTH)) >= 0;
            }
        });
        // Counts the marked days and keeps the first enabled but unmarked cell for the click on a
        // day without records.
        int free = -1;
        int marked = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            GridItemBean bean = (GridItemBean) grid.getAdapter().getItem(i);
            marked += bean.isEnabled() && bean.isSelect() ? 1 : 0;
            free = free < 0 && bean.isEnabled() && !bean.isSelect() ? i : free;
        }
        // Records cover today and the 11 days before it, and only days of the shown month count:
        // on the 5th five days are marked, and from the 12th on, twelve.
        assertEquals(Math.min(12, day.get(Calendar.DAY_OF_MONTH)), marked);
        // A day without records opens nothing.
        grid.performItemClick(null, free, free);
        assertTrue(calendar.isShowing());
        // Two days back when that stays inside the month; on the 1st or 2nd, today is used
        // instead.
        if (day.get(Calendar.DAY_OF_MONTH) > 2) {
            day.add(Calendar.DAY_OF_MONTH, -2);
        }
        // Clicking a marked day closes the calendar and reloads the list with that day only.
        int target = cell(grid, day.get(Calendar.DAY_OF_MONTH));
        grid.performItemClick(null, target, target);
        assertFalse(calendar.isShowing());
        // day keeps the current clock time, so now minus day is whole days plus the milliseconds
        // since. Adding half a day before dividing rounds the result: two days back gives (2 DAY +
        // ms + DAY / 2) / DAY = 2, so the weight is 72 kg.
        double weight = 70 + (System.currentTimeMillis() - day.getTimeInMillis() + DAY / 2) / DAY;
        // The reloaded list holds exactly that one record.
        waitForRows(list, 1, weight);
    }

    /** The grid position of the marked day of the shown month, or -1. */
    private static int cell(GridView grid, int dayOfMonth) {
        // Walks every cell, including other months' filler cells; only an enabled, marked cell
        // with this day number matches.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            GridItemBean bean = (GridItemBean) grid.getAdapter().getItem(i);
            if (bean.isEnabled() && bean.isSelect() && bean.getDayOfMonth() == dayOfMonth) {
                return i;
            }
        }
        return -1;
    }

    private static String page(final WebView web) {
        AppTestSupport.waitUntil("a page", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Waits until the WebView has either HTML data loaded with a base URL or a loaded
                // URL.
                return shadowOf(web).getLastLoadDataWithBaseURL() != null || shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        // Returns the HTML when data was loaded with a base URL, and otherwise the last loaded
        // URL.
        return shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data
                : shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void indicatorPagesExplainTheChosenIndicatorAndTheFatPlatformOpensTheAreaPage() throws Exception {
        login("13800080006");
        save(System.currentTimeMillis(), "75.5", "22.5", "85", "26.1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View row = waitForRow((ListView) main.findViewById(R.id.list), 75.5);
        row.findViewById(R.id.organs).performClick();
        // Each intent is taken right after its click, so organs and bmi each hold the intent that
        // their own tap started.
        Intent organs = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        row.findViewById(R.id.bmi).performClick();
        Intent bmi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Each indicator page is rendered from the intent its row tap started.
        IndicatorInfoActivity info = Robolectric.buildActivity(IndicatorInfoActivity.class, organs).setup().get();
        assertTrue(page((WebView) info.findViewById(R.id.content)).contains("<h3>Visceral fat</h3>"));
        info = Robolectric.buildActivity(IndicatorInfoActivity.class, bmi).setup().get();
        assertTrue(page((WebView) info.findViewById(R.id.content)).contains("<h3>BMI</h3>"));

        FatPlatformActivity platform = Robolectric.buildActivity(FatPlatformActivity.class).setup().get();
        // The fat platform screen loads a page by URL under the server's base URL instead of
        // loading HTML data.
        assertEquals(AppTestSupport.server().getBaseUrl() + "fat_platform.html", page((WebView) platform.findViewById(R.id.web)));
    }

    private static String levels(String fat, String lactone, String bmi) {
        long now = System.currentTimeMillis();
        // Saves a record now and reads the same day back by seachTime.
        save(now, "70", fat, lactone, bmi);
        JSONObject levels = JSON.parseObject(get(Url.getHistoryData() + "?seachTime=" + now))
                .getJSONArray("lstModuleIndicatorsDay").getJSONObject(0).getJSONObject("indicators");
        // Joins the server's levels for fat, visceral and BMI with slashes, such as "0/1/0".
        return levels.getString("fatRatio") + "/" + levels.getString("lactone") + "/" + levels.getString("bmi");
    }

    @Test
    public void theServerJudgesLevelsBySexAndAgeAndRefusesWhatItCannotDo() throws Exception {
        login("13800080007");
        // Nothing recorded yet: no programme chart without a start, no advice, no level.
        AppTestSupport.server().getStore().find("users", "phone", "13800080007").remove("useProdDate");
        // With useProdDate removed and no records, the home answer has usedDay 0, no fatRatio and
        // null indicators.
        JSONObject home = JSON.parseObject(get(Url.getHome()));
        assertEquals(0, home.getIntValue("usedDay"));
        assertFalse(home.containsKey("fatRatio"));
        assertEquals(null, home.get("indicators"));
        // No records yet, so good is 0 and the advice text asks for records on two days.
        JSONObject advice = JSON.parseObject(get(Url.getAdvice()));
        assertEquals(0, advice.getIntValue("good"));
        assertTrue(advice.getString("advice").startsWith("Record your body data on two days"));

        // A man under 40: fat 8/20/25 bounds, visceral fat 10/15, BMI 18.5/24/28.
        assertEquals("-1/0/-1", levels("7.9", "95", "18.4"));
        // Against the bounds above: fat 7.9 and BMI 18.4 lie under the lower bounds and give -1.
        // Fat 19.9 and BMI 23.9 lie just under the next bounds and give 0. Fat 25 and BMI 28 equal
        // the top bounds and already give 2.
        assertEquals("0/1/0", levels("19.9", "100", "23.9"));
        assertEquals("2/2/2", levels("25", "150", "28"));
        // The same body fat is normal for a woman of 65.
        JSONObject user = AppTestSupport.server().getStore().find("users", "phone", "13800080007");
        user.put("sex", "0");
        // 65 spans of 366 days are longer than 65 calendar years, so the age is at least 65
        // however the leap days fall.
        user.put("birthday", System.currentTimeMillis() - 65 * 366 * DAY);
        // For her only the fat level changes, from 2 to 0; visceral and BMI keep their levels.
        assertEquals("0/2/2", levels("25", "150", "28"));
        // Every record in this test was saved today, so the month list holds only today's day
        // number, as a string.
        assertEquals("[\"" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "\"]",
                get(Url.calendarList() + "?month=" + new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date())));

        long now = System.currentTimeMillis();
        // Code 3 carries the server's message for a missing or non-numeric field.
        assertEquals("error 3: Missing parameter: fatRatio",
                request(Url.getSaveRecord(), "{\"weighingDate\":" + now + ",\"currentWeight\":\"70\"}"));
        assertEquals("error 3: Not a number: currentWeight",
                request(Url.getSaveRecord(), "{\"weighingDate\":" + now + ",\"currentWeight\":\"x\",\"fatRatio\":\"20\"}"));
        // 366 days is beyond the one-year limit on the custom range. The next request puts the
        // start one day after the end.
        assertEquals("error 3: The period can be one year at most", get(Url.getCustomRecord()
                + "?indicator=1&startTime=" + (now - 366 * DAY) + "&endTime=" + now));
        assertEquals("error 3: The start date is after the end date", get(Url.getCustomRecord()
                + "?indicator=1&startTime=" + (now + DAY) + "&endTime=" + now));
        assertEquals("error 3: Unknown indicator: 10", get(Url.getWeekRecord() + "?indicator=10"));
        assertEquals("error 3: There is no information about this indicator", request(Url.getIndicatorInfo(), "{\"indicatoCode\":0}"));
        // Replacing the token header makes the server treat the login as expired, which it reports
        // with code 1.
        NuskinHttp.headers.put("token", "gone");
        assertEquals("error 1: Your login has expired, please log in again", get(Url.getHome()));
    }

    @Test
    public void theStandardScaleTypeIsReadFromItsBluetoothPacketsAndSaved() throws Exception {
        login("13800080008");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity tw = Robolectric.buildActivity(TwBodyIndicatorsSyncActivity.class).setup().get();
        tw.findViewById(R.id.tw_connect).performClick();
        // The device at this address is only what the scan result reports; no SimulatedScale is
        // involved in this test.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:09");
        // Calls the scan callback that the screen registered with a result for the device, which
        // makes the screen connect its GATT.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The app's GATT callback is called directly with a feature read and measurement
        // notifications.
        BluetoothGattCallback scale = shadowOf(gatt).getGattCallback();
        // Weight resolution 0.005 kg with BMI and height; then a cut packet, which is ignored, and a full one.
        scale.onCharacteristicRead(gatt, characteristic(0x2A9E, (byte) 0xBC, 0, 0, 0), BluetoothGatt.GATT_SUCCESS);
        // This six-byte notification is one byte short and is ignored, so saving stays disabled;
        // the seven-byte one that follows is accepted.
        scale.onCharacteristicChanged(gatt, characteristic(0x2A9D, 0x08, 0xB0, 0x36, 235, 0, 175));
        assertFalse(tw.findViewById(R.id.tw_save).isEnabled());
        scale.onCharacteristicChanged(gatt, characteristic(0x2A9D, 0x08, 0xB0, 0x36, 235, 0, 175, 0));
        assertTrue(text(tw.findViewById(R.id.tw_result)).contains("70.0"));
        tw.findViewById(R.id.tw_save).performClick();
        BodyIndicators saved = savedThenHome();
        assertEquals(70.0, saved.currentWeight, 0.001);
        // The saved BMI is the one carried by the full packet, 23.5.
        assertEquals(23.5, saved.bmi, 0.001);
    }

    private static BluetoothGattCharacteristic characteristic(int uuid, int... bytes) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid)), 0, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Ints above 127, such as 0xB0 or 235, keep their low eight bits and become negative
            // Java bytes.
            value[i] = (byte) bytes[i];
        }
        c.setValue(value);
        return c;
    }

    /** Waits until the screen goes back home after saving, and returns the latest record. */
    private static BodyIndicators savedThenHome() {
        AppTestSupport.waitUntil("the measurement saved", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // peek leaves the intent in place; the wait ends once the screen has started
                // MainActivity after saving.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().endsWith("MainActivity");
            }
        });
        // The latest record of the first history page, as the server stored it.
        return JSON.parseObject(get(Url.getHistoryData() + "?pageNo=0&pageSize=10"), HistoryData.class).getBodyIndicators();
    }
}
