/*
 * Starts app-wide setup in the background and decides whether an update prompt is due. onCreate
 * initialises the language once per service instance. Each start request then initialises the
 * area, posts the current version name to the update URL, initialises the wristband and refreshes
 * coupons. The update reply is kept in default SharedPreferences under "key_detail" and summarised
 * in the static mVersionUpdate flag, which other code reads through isVersionUpdate.
 */
package com.briroza.nuskin.ui.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.PackagesUtils;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.manager.CouponManager;
import com.briroza.nuskin.manager.LanguageManager;
import com.briroza.nuskin.manager.WristbandManager;
import com.briroza.nuskin.model.Version;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class InitService extends Service {
    /**
     * Static, so it is shared by every instance and outlives the service. It is set only by the
     * update-check callback or setVersionUpdate.
     */
    private static boolean mVersionUpdate;
    public static final int HANDLER_RETRY_UPDATE = 1;
    public static final int HANDLER_RETRY_GET_COUPON = 2;
    public static final String TAG = InitService.class.getSimpleName();
    /**
     * Only HANDLER_RETRY_UPDATE is acted on, by rerunning checkUpdateVersion on this handler's
     * thread. Any other what value, including HANDLER_RETRY_GET_COUPON, passes through the switch
     * with no action.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case HANDLER_RETRY_UPDATE:
                    checkUpdateVersion();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        initLanguage();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, so repeated startService calls repeat all four steps,
        // unlike initLanguage in onCreate.
        AreaManager.init(this);
        checkUpdateVersion();
        initWristband();
        getCoupon();
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is reached only through start
        // requests.
        return null;
    }

    private void initLanguage() {
        LanguageManager.init(getApplicationContext()).update();
    }

    public static boolean isVersionUpdate() {
        return mVersionUpdate;
    }

    public static void setVersionUpdate(boolean versionUpdate) {
        mVersionUpdate = versionUpdate;
    }

    /**
     * 检查是否需要更新新的版本
     */
    private void checkUpdateVersion() {
        String versionName = PackagesUtils.getVersionName(this);
        JSONObject params = new JSONObject();
        try {
            params.put("currentVersion", versionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NuskinHttp.post(Url.getUpdateVersion(), params.toString(), new HttpCallBack(this) {

            @Override
            public void onSuccess(String responseBody) {
                // Unparseable or empty bodies give no Version, and then the stored detail and the
                // flag stay as they were.
                Version version = JSON.parseObject(responseBody, Version.class);
                if (version == null) {
                    Log.i(TAG, "version is null ");
                    return;
                }
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String ignoreVersion = sp.getString("sp_key_ignore_version", "");
                Log.i(TAG, "ignoreVersion = " + ignoreVersion);
                Log.i(TAG, "version.force = " + version.force);
                //是否需要强制升级
                if(version.force){
                    // commit writes synchronously, so the detail is on disk before the flag turns
                    // true.
                    sp.edit().putString("key_detail", responseBody).commit();
                    mVersionUpdate = true;
                }else {
                    // Example: with newestVersion "2.1" and "2.1" saved as ignored, the stored
                    // detail is removed and no update is flagged.
                    if(version.newest
                            || TextUtils.equals(version.newestVersion, ignoreVersion)){
                        sp.edit().remove("key_detail").commit();
                        mVersionUpdate = false;
                        return;
                    }
                    sp.edit().putString("key_detail", responseBody).commit();
                    mVersionUpdate = true;
                }
            }

            @Override
            public boolean onError(String responseBody, int statusCode, Exception e) {
                // A failed request leaves mVersionUpdate and "key_detail" unchanged from any
                // earlier check.
                return true;
            }
        });
    }

    private void initWristband(){
        WristbandManager.init(this);
    }

    private void getCoupon(){
        CouponManager.getInstance(this).update();
    }

}
