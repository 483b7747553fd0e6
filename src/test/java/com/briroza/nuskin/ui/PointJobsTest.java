/*
 * Robolectric tests that drive the app's points features from end to end against a stub server,
 * both through screens and through direct endpoint calls. Each test first registers a fresh user
 * with register, which also logs the app in. The record helpers (body, meal, sport, journal) earn
 * points on the server, and balance re-reads the user to check the result. Screen steps that
 * finish asynchronously are awaited through the wait helpers, all built on
 * AppTestSupport.waitUntil. List rows are read through the unwrapped adapter, so header rows never
 * shift the positions.
 */
package com.briroza.nuskin.ui;

import static com.briroza.nuskin.AppTestSupport.error;
import static com.briroza.nuskin.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.utils.EncryptUtils;
import com.briroza.common.widget.dialog.RecycleListView;
import com.briroza.nuskin.AppTestSupport;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.manager.CouponManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.activity.CouponActivity;
import com.briroza.nuskin.ui.activity.JifenRuleActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.MineShoppingActivity;
import com.briroza.nuskin.ui.activity.PointsExchangeActivity;
import com.briroza.nuskin.ui.activity.PointsExchangeHistoryActivity;
import com.briroza.nuskin.ui.activity.RankingsActivty;
import com.briroza.nuskin.ui.activity.SelectStoreActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AccountEndpoints;
import stubs.server.NuskinServer;

@RunWith(RobolectricTestRunner.class)
public class PointJobsTest {

    /**
     * One day in milliseconds (86,400,000). Because it is a long, daysAgo * DAY in body and meal
     * is computed in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private NuskinServer mServer;
    private NuskinApplication mApp;

    @Before
    public void setUp() throws Exception {
        // The stub server is shared through AppTestSupport; its base URL and verify-code store are
        // used below.
        mServer = AppTestSupport.server();
        mApp = (NuskinApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void giftsAreExchangedAtAChosenStoreForPoints() throws Exception {
        // In area 0, one body record (10 points) and two meals (5 each) give 10 + 5 + 5 = 20, the
        // figure awaited on the mine tab.
        register("13150000101", "Ann Gift", 0);
        body(0);
        meal(1, 0);
        meal(2, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mine).performClick();
        // Runs the work that the tab click posted to the main looper, so the points view gets
        // filled in.
        shadowOf(Looper.getMainLooper()).idle();
        waitText(main.findViewById(R.id.jifen), "20");
        main.findViewById(R.id.jifen).performClick();
        RankingsActivty ranking = open(nextStarted(), RankingsActivty.class);
        ranking.findViewById(R.id.exchange_jifen).performClick();
        PointsExchangeActivity points = open(nextStarted(), PointsExchangeActivity.class);
        ListView list = (ListView) points.findViewById(R.id.list);
        waitRows(list, R.id.title, "[Water bottle, Shaker cup, Yoga mat, Band strap]");
        assertEquals("[Points: 10, Points: 20, Points: 60, Points: 15]", texts(list, R.id.point).toString());

        // The first gift costs 10. Confirming before a store is chosen only shows the select-store
        // prompt.
        row(list, 0).findViewById(R.id.exchange).performClick();
        Dialog exchange = ShadowDialog.getLatestDialog();
        exchange.findViewById(R.id.yes).performClick();
        waitDialog(mApp.getString(R.string.please_select_store));
        // With 20 points, two presses of plus leave the count at 2 and bring up the max-gift
        // message.
        exchange.findViewById(R.id.plus).performClick();
        exchange.findViewById(R.id.plus).performClick();
        waitDialog(mApp.getString(R.string.exchanged_max_gift));
        assertEquals("2", ((TextView) exchange.findViewById(R.id.count)).getText().toString());
        // Area North offers two stores for this gift; position 1 picks Riverside.
        chooseStore(points, exchange, "North", "[North Plaza store, Riverside store]", 1);
        assertEquals("Riverside store", ((TextView) exchange.findViewById(R.id.store)).getText().toString());
        exchange.findViewById(R.id.yes).performClick();
        // Two gifts at 10 points each use all 20 points, so the balance drops to 0.
        waitDialog(mApp.getString(R.string.exchanged_gift_success));
        assertFalse(exchange.isShowing());
        assertEquals(0, balance());

        // The second gift needs 20 points against a balance of 0. The server's refusal arrives as
        // a toast, and the dialog stays open.
        row(list, 1).findViewById(R.id.exchange).performClick();
        exchange = ShadowDialog.getLatestDialog();
        chooseStore(points, exchange, "South", "[South Gate store]", 0);
        exchange.findViewById(R.id.yes).performClick();
        waitToast("Not enough points: this exchange needs 20 points and you have 0");
        assertTrue(exchange.isShowing());
        // A refresh without a network ends its spinner.
        AppTestSupport.serverDown();
        assertEquals(Arrays.asList(mApp.getString(R.string.ui_xlistview_header_hint_normal)), AppTestSupport.pullDown(list));
    }

    @Test
    public void anExchangeIsCancelledForItsPointsOrConfirmedAsCollected() throws Exception {
        // In area 1, earn35 gives 35 points. Gift 2 (Shaker cup, 20 points) leaves 15, then gift 1
        // (Water bottle, 10 points) leaves 5; both are at store 3.
        register("13150000201", "Bob Gift", 1);
        earn35();
        exchange("2", 1, "3");
        exchange("1", 1, "3");
        PointsExchangeActivity points = Robolectric.buildActivity(PointsExchangeActivity.class).setup().get();
        points.findViewById(R.id.common_top_bar_right).performClick();
        PointsExchangeHistoryActivity history = open(nextStarted(), PointsExchangeHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.list);
        // The newest exchange comes first: Water bottle went from 15 to 5, and Shaker cup from 35
        // to 15.
        waitRows(list, R.id.title, "[Water bottle, Shaker cup]");
        assertEquals("[Points before: 15, Points before: 35]", texts(list, R.id.old_point).toString());
        assertEquals("[Points left: 5, Points left: 15]", texts(list, R.id.surplus_point).toString());
        assertEquals("[South Gate store, South Gate store]", texts(list, R.id.store).toString());

        // The receive button of the first row confirms that one as collected; the other stays.
        row(list, 0).findViewById(R.id.get_gift).performClick();
        Dialog receive = ShadowDialog.getLatestDialog();
        receive.findViewById(R.id.yes).performClick();
        waitUntilClosed(receive);
        // Called as if the window regained focus; the rows are then awaited with their new states.
        history.onWindowFocusChanged(true);
        waitRows(list, R.id.state, "[State: Collected, State: Not collected]");
        // A collected row hides its cancel button and shows its pick date.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.cancel_exchange).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.pick_date).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.cancel_exchange).getVisibility());

        // The negative button of the confirm dialog cancels nothing, so both rows remain.
        row(list, 1).findViewById(R.id.cancel_exchange).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.bright.common.R.id.common_dialog_negative).performClick();
        assertEquals(2, adapter(list).getCount());
        // Confirming the cancel removes Shaker cup and refunds its 20 points: 5 + 20 = 25.
        row(list, 1).findViewById(R.id.cancel_exchange).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.bright.common.R.id.common_dialog_positive).performClick();
        waitRows(list, R.id.title, "[Water bottle]");
        assertEquals(25, balance());

        // Collecting the same record a second time is refused by the server and leaves the balance
        // unchanged.
        row(list, 0).findViewById(R.id.get_gift).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitToast("This gift has already been collected");
        assertEquals(25, balance());
        AppTestSupport.serverDown();
        assertEquals(Arrays.asList(mApp.getString(R.string.ui_xlistview_header_hint_normal)), AppTestSupport.pullDown(list));
    }

    @Test
    public void theRulesPageStatesThePointsThatRecordsEarn() throws Exception {
        register("13150000301", "Cat Gift", 0);
        // Opens the rankings screen directly, with the activity_type extra set to 10.
        RankingsActivty ranking = open(new Intent(mApp, RankingsActivty.class).putExtra("activity_type", 10), RankingsActivty.class);
        ranking.findViewById(R.id.common_top_bar_right).performClick();
        JifenRuleActivity rules = open(nextStarted(), JifenRuleActivity.class);
        final WebView web = (WebView) rules.findViewById(R.id.web);
        // The rules page is loaded as data with a base URL, so the test waits until the WebView
        // shadow has recorded that load.
        AppTestSupport.waitUntil("the rules", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<li>Record your body data: 10 points each, for up to 1 a day</li>"));
        assertTrue(page, page.contains("<li>Record a meal: 5 points each, for up to 3 a day</li>"));

        // Saving today's body data again or for another day, a fourth meal, a second sport upload
        // of the day and a second journal earn nothing more.
        body(0);
        // Only the first body record of today counts: 10 points from three saves.
        body(0);
        body(1);
        assertEquals(10, user().totalPoint);
        // Meals earn 5 each up to 3 a day, so three meals bring 15. The fourth meal and the meal
        // from a day ago add nothing, and together with one sport upload and one journal the total
        // reaches 35.
        meal(1, 0);
        meal(1, 0);
        meal(2, 0);
        meal(3, 0);
        meal(3, 1);
        sport();
        sport();
        journal();
        journal();
        assertEquals(35, user().totalPoint);
        // The stored total and the spendable balance agree while nothing has been exchanged.
        assertEquals(35, balance());
    }

    @Test
    public void exchangesKeepToTheGiftsWindowStoresLimitAndOwner() throws Exception {
        register("13150000401", "Eve Gift", 0);
        earn35();
        // count gives all four gifts even though the page holds three; the first entry of this
        // list is Band strap.
        JSONObject page = JSON.parseObject(AppTestSupport.call(Url.getGiftList(), "{\"pageNo\":1,\"pageSize\":3}"));
        assertEquals(4, page.getIntValue("count"));
        assertEquals("Band strap", page.getJSONArray("list").getJSONObject(0).getString("name"));
        // Store lists depend on the gift: in area 1, gift 1 is offered at two stores and gift 3 at
        // one.
        assertEquals("[\"North Plaza store\",\"Riverside store\"]", names(get(Url.getStores() + "?areaId=1&goodsId=1")));
        assertEquals("[\"North Plaza store\"]", names(get(Url.getStores() + "?areaId=1&goodsId=3")));

        // Each rejected exchange is returned by error as its code and message. Gift 4 has not
        // opened yet, gift 5 has closed, store 2 lacks gift 2, and a count of 0 is refused.
        assertEquals("3 This gift can be exchanged from 2090-01-01", error(Url.exchangeGift(), exchangeParam("4", 1, "1")));
        assertEquals("3 The exchange period of this gift has ended", error(Url.exchangeGift(), exchangeParam("5", 1, "1")));
        assertEquals("3 This store does not offer this gift", error(Url.exchangeGift(), exchangeParam("2", 1, "2")));
        assertEquals("3 Please choose how many to exchange", error(Url.exchangeGift(), exchangeParam("1", 0, "1")));
        // One Water bottle at store 2 costs 10 points. Asking for 2 more would pass the limit of
        // 2, so it is refused, and the balance of 35 - 10 = 25 shows that no refused call took
        // points.
        exchange("1", 1, "2");
        assertEquals("3 You can exchange at most 2 of this gift, you have exchanged 1",
                error(Url.exchangeGift(), exchangeParam("1", 2, "2")));
        assertEquals(25, balance());

        // Takes the id of this user's newest exchange record so that a second user can try to use
        // it.
        String recordId = JSON.parseObject(AppTestSupport.call(Url.exchangeGiftHistory(), "{\"pageNo\":0,\"pageSize\":10}"))
                .getJSONArray("list").getJSONObject(0).getString("id");
        // Once another user is logged in, the first user's record is reported as gone, both for
        // cancelling and for collecting.
        register("13150000402", "Fay Gift", 0);
        assertEquals("2 This exchange no longer exists", error(Url.cancelExchange(), "{\"recordId\":\"" + recordId + "\"}"));
        assertEquals("2 This exchange no longer exists", error(Url.receiveGift(), "{\"recordId\":\"" + recordId + "\"}"));
    }

    @Test
    public void couponsOfTheUsersAreaAndTheShopOpenFromMine() throws Exception {
        // The user is in area 2. The coupon manager is updated, then the test waits until its
        // address for key 3 points at the stub server's coupon page.
        register("13150000501", "Gus Gift", 2);
        CouponManager.getInstance(mApp).update();
        final String coupon = mServer.getBaseUrl() + "coupon_3.html";
        AppTestSupport.waitUntil("the coupon address", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return coupon.equals(CouponManager.getInstance(mApp).getCouponAddress("3"));
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every intent the main screen started so far, so the next nextStarted is the one
        // from the coupon click.
        while (nextStarted() != null) {
        }
        main.findViewById(R.id.mine_coupon).performClick();
        // The coupon entry starts an intent whose data is the coupon address itself.
        assertEquals(coupon, nextStarted().getData().toString());
        assertTrue(read(coupon).contains("Taiwan"));

        // The coupon screen, opened on its own, loads that same address in its WebView.
        final WebView couponWeb = (WebView) Robolectric.buildActivity(CouponActivity.class).setup().get().findViewById(R.id.web);
        waitUrl(couponWeb, coupon);

        // The shop entry opens the shop screen, which shows a wait toast and then loads the shop
        // page from the stub server.
        main.findViewById(R.id.mine_shop).performClick();
        MineShoppingActivity shop = open(nextStarted(), MineShoppingActivity.class);
        waitToast("Connecting to Shop, please wait…");
        waitUrl((WebView) shop.findViewById(R.id.web), mServer.getBaseUrl() + "shop.html");

        // An area-1 user gets error code 3 for coupons, and the mine tab then hides its coupon
        // entry.
        register("13150000502", "Hal Gift", 1);
        assertEquals("3 There are no coupons in this area", error(Url.getCoupon(), null));
        MainActivity hongKong = Robolectric.buildActivity(MainActivity.class).setup().get();
        hongKong.findViewById(R.id.mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hongKong.findViewById(R.id.mine_coupon).getVisibility());
    }

    /** Registers a user in the area at that index of the server's areas and logs the app in with it. */
    private UserMaker register(String phone, String name, int areaIndex) {
        // The area is chosen by its index in the server's area list and stored in AreaManager
        // before registering. Its id and phone code go into the request.
        Area area = JSON.parseArray(AppTestSupport.call(Url.getSelectAreas(), ""), Area.class).get(areaIndex);
        AreaManager.getInstance(mApp).setArea(area);
        JSONObject param = new JSONObject();
        param.put("area", area.id);
        param.put("username", name);
        param.put("phone", phone);
        param.put("phoneCode", area.code);
        // The verify code is issued straight from the stub server's store for this phone, so no
        // SMS step is needed.
        param.put("code", mServer.getStore().newVerifyCode(AccountEndpoints.CODE_REGISTER, phone));
        param.put("password", EncryptUtils.md5("secret1"));
        UserMaker maker = JSON.parseObject(AppTestSupport.call(Url.getRegistUrl(), param.toJSONString()), UserMaker.class);
        // Logs the app in with the user built from the registration reply. Callers ignore the
        // returned maker.
        mApp.setUser(maker.maker());
        return maker;
    }

    /**
     * Posts the current token to the login URL and builds the user from the reply. Each call
     * therefore reads fresh totals from the server, not the app's cached user.
     */
    private com.briroza.nuskin.model.User user() {
        JSONObject param = new JSONObject();
        param.put("token", mApp.getCurrentUser().token);
        return JSON.parseObject(AppTestSupport.call(Url.getLoginUrl(), param.toJSONString()), UserMaker.class).maker();
    }

    private int balance() {
        return user().getPoint();
    }

    private void body(int daysAgo) {
        // Sends the body record with a weighing date daysAgo days before now. Whether it earns
        // points is decided by the server from that date.
        AppTestSupport.call(Url.getSaveRecord(), "{\"weighingDate\":" + (System.currentTimeMillis() - daysAgo * DAY)
                + ",\"currentWeight\":70,\"fatRatio\":25}");
    }

    private void meal(int timeType, int daysAgo) {
        // timeType picks the meal slot (1 to 3 in these tests); the date is shifted back by
        // daysAgo days, as in body.
        AppTestSupport.call(Url.updateFood(), "{\"createDate\":" + (System.currentTimeMillis() - daysAgo * DAY)
                + ",\"timeType\":" + timeType + ",\"corn\":2}");
    }

    private void sport() {
        AppTestSupport.call(Url.uploadSport(), "{\"day\":" + System.currentTimeMillis()
                + ",\"list\":[{\"sportsType\":1,\"timeContinued\":30,\"calorie\":120}]}");
    }

    private void journal() {
        AppTestSupport.call(Url.postDailyRecrod(), "{\"content\":\"A walk by the river\",\"range\":0}");
    }

    /**
     * Body data (10) plus three meals (15) gives 25; the sport upload and the journal bring the
     * remaining 10 for a total of 35.
     */
    private void earn35() {
        body(0);
        meal(1, 0);
        meal(2, 0);
        meal(3, 0);
        sport();
        journal();
    }

    private void exchange(String goodsId, int num, String storeId) {
        // The reply is discarded. The tests check the effect afterwards through balance or the
        // history.
        AppTestSupport.call(Url.exchangeGift(), exchangeParam(goodsId, num, storeId));
    }

    private static String exchangeParam(String goodsId, int num, String storeId) {
        // num is sent as a JSON string, not a number. For example, ("1", 2, "2") gives
        // {"goodsId":"1","num":"2","storeId":"2"}.
        return "{\"goodsId\":\"" + goodsId + "\",\"num\":\"" + num + "\",\"storeId\":\"" + storeId + "\"}";
    }

    private static String get(String url) {
        return AppTestSupport.call(url, "");
    }

    private static String names(String stores) {
        // Reduces a store array to a JSON array string of its names, such as ["North Plaza
        // store"], so it can be compared as one string.
        JSONArray names = new JSONArray();
        for (Object store : JSON.parseArray(stores)) {
            names.add(((JSONObject) store).getString("name"));
        }
        return names.toJSONString();
    }

    private static String read(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            // The \A delimiter makes the whole stream a single token. An empty stream makes next()
            // throw NoSuchElementException, and the stream is closed in either case.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /**
     * Taps the store field of the exchange dialog, picks the store area and the store (by its
     * position) on the store screen, and hands its result back as Android does.
     */
    private void chooseStore(PointsExchangeActivity points, Dialog exchange, String area, String stores, int position) {
        exchange.findViewById(R.id.store).performClick();
        // The store field must start the store screen for a result with the store request code, or
        // the result could not be delivered back below.
        ShadowActivity.IntentForResult request = shadowOf(points).getNextStartedActivityForResult();
        assertEquals(PointsExchangeActivity.REQUEST_SELECT_STORE, request.requestCode);
        SelectStoreActivity select = open(request.intent, SelectStoreActivity.class);
        // The store screen shows its area choices in a dialog. The test waits until a showing
        // dialog holds a RecycleListView.
        AppTestSupport.waitUntil("the store areas", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView()) != null;
            }
        });
        RecycleListView areas = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<String> names = new ArrayList<>();
        // Collects the first text of each area row. If the area name is missing, indexOf returns
        // -1 and that is the position clicked.
        for (int i = 0; i < areas.getAdapter().getCount(); i++) {
            names.add(AppTestSupport.texts(areas.getAdapter().getView(i, null, areas)).get(0));
        }
        areas.performItemClick(null, names.indexOf(area), 0);
        ListView list = (ListView) select.findViewById(R.id.store_list);
        waitRows(list, android.R.id.text1, stores);
        // Picking a store must finish the store screen. Its result code and intent are then handed
        // to the exchange screen through the shadow, as the framework would do.
        list.performItemClick(null, position, position);
        assertTrue(select.isFinishing());
        shadowOf(points).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    private static RecycleListView find(View view) {
        // Depth-first search that returns the first RecycleListView in child order, or null if the
        // tree has none.
        if (view instanceof RecycleListView) {
            return (RecycleListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecycleListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails unless the intent targets the expected activity class; a null intent from
        // nextStarted ends in a NullPointerException. The activity is then built from that intent
        // and taken through setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Adapter adapter(AbsListView list) {
        Adapter adapter = list.getAdapter();
        // A list with header views wraps its adapter in a HeaderViewListAdapter, whose positions
        // count the headers too. Unwrapping keeps position 0 on the first data row.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static View row(AbsListView list, int position) {
        // Binds a new row view from the adapter instead of taking one from the laid-out list. It
        // shows the adapter's current data even before a layout pass, and clicks go to whatever
        // listeners getView attached.
        return adapter(list).getView(position, null, list);
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // A list without an adapter yields an empty list, which prints as [].
        for (int i = 0; adapter(list) != null && i < adapter(list).getCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void waitRows(final ListView list, final int id, final String expected) {
        AppTestSupport.waitUntil("rows " + expected, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Compares the List's toString form, such as [Water bottle, Shaker cup], so both
                // order and count must match.
                return texts(list, id).toString().equals(expected);
            }
        });
    }

    private static void waitText(final View view, final String text) {
        AppTestSupport.waitUntil("the text " + text, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Matches when any text inside the view equals the given text exactly.
                return AppTestSupport.texts(view).contains(text);
            }
        });
    }

    private static void waitDialog(final String text) {
        AppTestSupport.waitUntil("a dialog saying " + text, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only the most recent dialog is checked, and it must still be showing.
                return dialog != null && dialog.isShowing() && AppTestSupport.texts(dialog.getWindow().getDecorView()).contains(text);
            }
        });
    }

    private static void waitToast(final String text) {
        AppTestSupport.waitUntil("a toast saying " + text, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Compares against the latest toast only, so a later toast hides an earlier one.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void waitUntilClosed(final Dialog dialog) {
        AppTestSupport.waitUntil("the dialog closing", new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                return !dialog.isShowing();
            }
        });
    }

    private static void waitUrl(final WebView web, final String url) {
        AppTestSupport.waitUntil("the page " + url, new AppTestSupport.Condition() {
            @Override
            public boolean holds() {
                // Matches only the last URL loaded into the WebView through its shadow.
                return url.equals(shadowOf(web).getLastLoadedUrl());
            }
        });
    }
}
