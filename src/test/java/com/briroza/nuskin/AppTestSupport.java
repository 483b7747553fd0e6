package com.briroza.nuskin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.utils.EncryptUtils;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.database.DatabaseHelper;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.yc.peddemo.sdk.BluetoothLeService;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AccountEndpoints;
import stubs.server.NuskinServer;

/**
 * Starts the replacement server once per test class loader, points the app at it, and runs the
 * main looper while real HTTP calls are answered.
 */
public class AppTestSupport {

    private static NuskinServer sServer;

    public interface Condition {
        boolean holds();
    }

    /**
     * The in-process server; the app's base URL is set to it (call after the app is created).
     * Also does the host's part that Robolectric leaves out: binding the app's own BLE service.
     */
    public static synchronized NuskinServer server() throws IOException {
        if (sServer == null) {
            sServer = NuskinServer.start(0);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        Area area = new Area();
        area.url = sServer.getBaseUrl();
        Url.setServerUrl(area);
        return sServer;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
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
        return maker;
    }

    /** Posts through the app's NuskinHttp and returns onSuccess's data; fails on onError. */
    public static String call(String url, String json) {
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
        if (result[1] != null) {
            throw new AssertionError(url + " failed: " + result[1]);
        }
        return result[0];
    }
}
