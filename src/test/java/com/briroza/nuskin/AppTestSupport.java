package com.briroza.nuskin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.utils.EncryptUtils;
import com.briroza.common.utils.http.okhttp.OkHttpUtils;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.database.DatabaseHelper;
import com.briroza.nuskin.manager.AdvisoryManager;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.manager.CouponManager;
import com.briroza.nuskin.manager.DownloadManager;
import com.briroza.nuskin.manager.LanguageManager;
import com.briroza.nuskin.manager.MeasureManager;
import com.briroza.nuskin.manager.NotificationManager;
import com.briroza.nuskin.manager.ShareManager;
import com.briroza.nuskin.manager.WristbandManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.jpush.JPushUtils;
import com.yc.peddemo.sdk.BLEServiceOperate;
import com.yc.peddemo.sdk.BluetoothLeService;
import com.yc.peddemo.sdk.DataProcessing;
import com.yc.peddemo.sdk.SimulatedBand;
import com.yc.peddemo.sdk.WriteCommandToBLE;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import jp.co.synonor.comm.ble.SimulatedScale;
import okhttp3.Dispatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AccountEndpoints;
import stubs.server.NuskinServer;

/**
 * Starts the replacement server once per test class loader, points the app at it, and runs the
 * main looper while real HTTP calls are answered.
 */
public class AppTestSupport {

    private static NuskinServer sServer;
    private static Application sApp;

    public interface Condition {
        boolean holds();
    }

    /**
     * The in-process server; the app's base URL is set to it (call after the app is created).
     * Also does the host's part that Robolectric leaves out: binding the app's own BLE service,
     * and, for each test's new application, starting the app's static state afresh.
     */
    public static synchronized NuskinServer server() throws IOException {
        if (sServer == null) {
            sServer = NuskinServer.start(0);
        }
        Application app = RuntimeEnvironment.getApplication();
        if (app != sApp) {
            sApp = app;
            newProcess(app);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        Area area = new Area();
        area.url = sServer.getBaseUrl();
        Url.setServerUrl(area);
        return sServer;
    }

    /**
     * Robolectric gives each test a new application in the same JVM, while the app's static
     * singletons would keep the first one and an earlier test's state. This clears them as a new
     * process starts (the calls still running for the earlier application are cancelled, the
     * request headers are empty, the push service has no alias or tags for the new registration)
     * and redoes the part of NuskinApplication.onCreate that met an earlier instance. The app's
     * HTTP client takes one call at a time, so the server answers in the order the app asks.
     */
    private static void newProcess(Application app) {
        OkHttpUtils.getInstance().getOkHttpClient().dispatcher().cancelAll();
        try {
            for (Class<?> type : new Class<?>[]{OkHttpUtils.class, AreaManager.class, LanguageManager.class,
                    NotificationManager.class, WristbandManager.class, MeasureManager.class, AdvisoryManager.class,
                    CouponManager.class, ShareManager.class, DownloadManager.class, DatabaseHelper.class,
                    JPushUtils.class, BLEServiceOperate.class, DataProcessing.class}) {
                set(type, "sInstance", null);
            }
            set(WristbandManager.class, "mActivityContext", null);
            set(SimulatedBand.class, "sLinked", null);
            set(WriteCommandToBLE.class, "sGatt", null);
            set(JPushInterface.class, "sAlias", "");
            set(JPushInterface.class, "sTags", Collections.<String>emptySet());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        BluetoothLeService.mBluetoothGatt = null;
        NuskinHttp.headers.clear();
        LanguageManager.init(app);
        OkHttpUtils.getInstance().getOkHttpClient().dispatcher().setMaxRequests(1);
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Adds a simulated scale whose pairing the phone lets succeed, as a user accepting it would. */
    public static SimulatedScale addScale(String address, String model) {
        SimulatedScale scale = SimulatedScale.add(address, model);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setCreatedBond(true);
        return scale;
    }

    /**
     * Runs the main looper until the condition holds, then until the app's HTTP calls are answered
     * (so that no earlier answer arrives after the test's next step); fails after 10 s.
     */
    public static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        Dispatcher http = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        boolean held = false;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            held = held || condition.holds();
            if (held && http.runningCallsCount() + http.queuedCallsCount() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                if (http.runningCallsCount() + http.queuedCallsCount() == 0) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Registers a new user on the server with password "secret1" in the server's first area, and
     * logs the app in with it the way LoginActivity does on success (area, user, token header, blob).
     */
    public static UserMaker loginNewUser(String phone, String name) throws IOException {
        NuskinServer server = server();
        NuskinApplication app = (NuskinApplication) RuntimeEnvironment.getApplication();
        AreaManager.getInstance(app).setArea(JSON.parseArray(call(Url.getSelectAreas(), ""), Area.class).get(0));
        JSONObject param = new JSONObject();
        param.put("area", "1");
        param.put("username", name);
        param.put("phone", phone);
        param.put("phoneCode", "86");
        param.put("code", server.getStore().newVerifyCode(AccountEndpoints.CODE_REGISTER, phone));
        param.put("password", EncryptUtils.md5("secret1"));
        param.put("deviceType", "android");
        String data = call(Url.getRegistUrl(), param.toJSONString());
        UserMaker maker = JSON.parseObject(data, UserMaker.class);
        app.setUser(maker.maker());
        DatabaseHelper.getInstance(app).upateBlob(maker.getBlob());
        // setUser's own calls (the meal reminders) are answered before the test goes on.
        waitUntil("the login's calls", new Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        });
        return maker;
    }

    /** Posts through the app's NuskinHttp and returns onSuccess's data; fails on onError. */
    public static String call(String url, String json) {
        String[] result = post(url, json);
        if (result[1] != null) {
            throw new AssertionError(url + " failed: " + result[1]);
        }
        return result[0];
    }

    /** "code message" of a call that must fail; fails if it succeeds. */
    public static String error(String url, String json) {
        String[] result = post(url, json == null ? "" : json);
        if (result[1] == null) {
            throw new AssertionError(url + " did not fail");
        }
        return result[1];
    }

    /** {data, null} or {null, "code message"} of a post through the app's NuskinHttp. */
    public static String[] post(String url, String json) {
        final String[] result = new String[2];
        NuskinHttp.post(url, json, new HttpCallBack(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(String data) {
                result[0] = data;
            }

            @Override
            public boolean onError(String message, int errorCode, Exception e) {
                result[1] = errorCode + " " + message;
                return true;
            }
        });
        waitUntil(url, new Condition() {
            @Override
            public boolean holds() {
                return result[0] != null || result[1] != null;
            }
        });
        return result;
    }

    /** Makes the user the app's current user (token header included). */
    public static void as(UserMaker user) {
        ((NuskinApplication) RuntimeEnvironment.getApplication()).setUser(user.maker());
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next started activity of the type, skipping others (no waiting); fails if there is none. */
    public static Intent started(Class<? extends Activity> type) {
        Intent intent = nextStarted();
        while (intent != null && (intent.getComponent() == null
                || !type.getName().equals(intent.getComponent().getClassName()))) {
            intent = nextStarted();
        }
        if (intent == null) {
            throw new AssertionError(type.getSimpleName() + " was not started");
        }
        return intent;
    }

    /** The text of a TextView. */
    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of the TextView with the id inside the view, screen or dialog. */
    public static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    public static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    /** The texts of the view and of the text views inside it, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Waits until the TextView with the id on the screen reads the text. */
    public static void waitForText(final Activity activity, final int id, final String text) {
        waitUntil(text, new Condition() {
            @Override
            public boolean holds() {
                return text.equals(text(activity, id));
            }
        });
    }

    /** The first ListView in the view tree, or null. */
    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Points the app at a port where nothing listens, so that its calls fail as without a network;
     * server() points it back.
     */
    public static void serverDown() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        Area area = new Area();
        area.url = "http://localhost:" + socket.getLocalPort() + "/";
        socket.close();
        Url.setServerUrl(area);
    }

    /**
     * Pulls the list's header down and lets it go, as a user asks for a refresh; returns the
     * header's texts once the app's calls are answered.
     */
    public static List<String> pullDown(ListView list) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            list.onTouchEvent(MotionEvent.obtain(now, now, actions[i], 10, i == 0 ? 0 : 400, 0));
        }
        answered();
        return texts(list.getAdapter().getView(0, null, list));
    }

    /** Taps the list's footer as a user asks for more; returns its texts once the calls are answered. */
    public static List<String> loadMore(ListView list) {
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        answered();
        return texts(footer);
    }

    /** Runs the main looper until the app's HTTP calls are answered. */
    public static void answered() {
        waitUntil("the app's calls", new Condition() {
            @Override
            public boolean holds() {
                return true;
            }
        });
    }

    /** The message of the latest dialog (the common dialog's, else an AlertDialog's), or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.common_dialog_message);
        if (dialog != null && message == null) {
            message = (TextView) dialog.findViewById(android.R.id.message);
        }
        return message == null ? null : message.getText().toString();
    }

    /** Waits until the latest dialog's message is the text. */
    public static void waitForDialog(final String message) {
        waitUntil("the dialog " + message, new Condition() {
            @Override
            public boolean holds() {
                return message.equals(dialogMessage());
            }
        });
    }

    /** Taps the positive button of the latest (common) dialog and runs what it posts. */
    public static void clickDialogYes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
