/*
 * Runs the launch screen: it rechecks the stored version markers, refreshes the app language,
 * clears push tags and alias, and then either checks a saved login token with the server or skips
 * that check. Two things gate navigation: a message posted to the handler after 3 seconds, and the
 * isVerifyOk flag that the token path sets. The handler moves on only when both have happened, to
 * the guide screen on the first launch of a new version and to the login screen otherwise.
 * ifNeedToForceReload must run before canAutoLogin, because it can remove the token that
 * canAutoLogin reads.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.AndroidInfo;
import com.briroza.common.utils.PackagesUtils;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.database.DatabaseHelper;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.manager.LanguageManager;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.service.InitService;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.jpush.JPushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends NuskinActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Message code the handler treats as "leave the splash screen"; it is sent once delayed from
     * onCreate and possibly again from a token callback.
     */
    private static final int GO_TO_NEXT = 0x02;
    /**
     * Navigation gate; stays false while a token check is in flight, so an early GO_TO_NEXT is
     * ignored.
     */
    private boolean isVerifyOk = false;
    /**
     * Set during init() and read by the handler to choose between the guide and login screens.
     */
    private boolean isFirstEnterThisVerison;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new RecycleHandler();

        // Must come before canAutoLogin(): a version-type change removes "key_auto_login" and
        // "token", which pushes this launch down the no-token branch.
        init();

        // 清除极光数据
        JPushUtils jPushUtils = JPushUtils.getInstance(this);
        jPushUtils.remvoeTagsDelay();// 清除标签
        jPushUtils.remvoeAliasDelay();// 清除别名

        if (canAutoLogin()) {
            setCachedUrl();
            verifyToken();// 验证token是否有效
        } else {
            // With no token to check, nothing will set the flag later, so it is set now and the
            // init service starts here.
            isVerifyOk = true;
            startInitService();
        }

        // Keeps the splash visible for at least 3000 ms; if the token check is still running when
        // this fires, the handler drops it and the callback sends a new one.
        mHandler.sendEmptyMessageDelayed(GO_TO_NEXT, 3000);
    }

    private void init() {
        ifNeedToForceReload();
        LanguageManager.init(this).update();
    }

    private boolean canAutoLogin() {
        boolean autoLogin = mSharedPreferences.getBoolean("key_auto_login", false);
        String token = mSharedPreferences.getString("token", null);

        // Both are required: auto-login switched on and a non-empty token; a missing token (null)
        // gives false.
        return autoLogin && !TextUtils.isEmpty(token);
    }

    public void setCachedUrl() {
        Area area = AreaManager.getInstance(this).getArea();
        // The server URL is set from the saved area before verifyToken builds its request from
        // Url.getLoginUrl().
        Url.setServerUrl(area);
        String areaTagsString = AreaManager.getAreaIdString(area);
        JPushUtils jpushUtils = JPushUtils.getInstance(this);
        jpushUtils.setTags(areaTagsString);
    }

    protected void verifyToken() {
        String token = mSharedPreferences.getString("token", null);

        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("deviceId", AndroidInfo.deviceId(this));
            params.put("deviceType", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NuskinHttp.post(this, Url.getLoginUrl(), params.toString(),
                new HttpCallBack(SplashActivity.this) {
                    @Override
                    public boolean onError(String message, int errorCode, Exception error) {
                        startInitService();

                        // token失效，需要重新登录
                        if (errorCode == 1) {
                            mSharedPreferences.edit().remove("token").commit();
                            Intent intent = new Intent(mContext, LoginActivity.class);
                            intent.putExtra("key_re_login", true);
                            mContext.startActivity(intent);
                            finish();
                        } else {
                            isVerifyOk = true;

                            // If the 3-second message is still queued it will navigate on its own;
                            // if it has already fired and been ignored, one is sent now. Either
                            // way only one navigation happens.
                            if (!mHandler.hasMessages(GO_TO_NEXT)) {
                                mHandler.sendEmptyMessage(GO_TO_NEXT);
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onSuccess(String message) {
                        startInitService();

                        // The raw response is cached as text before it is parsed into the user
                        // model.
                        saveString("key_user_cache", message);// 保存到本地
                        UserMaker userMaker = JSON.parseObject(message, UserMaker.class);
                        getNuskinApplication().setUser(userMaker.maker());// 用户信息缓存

                        // 把blob保存到数据库
                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SplashActivity.this);
                        databaseHelper.upateBlob(userMaker.getBlob());

                        // 设置极光alias
                        JPushUtils jPushUtils = JPushUtils.getInstance(SplashActivity.this);
                        jPushUtils.setAlias(userMaker.userinfo.id);

                        isVerifyOk = true;

                        if (!mHandler.hasMessages(GO_TO_NEXT)) {
                            mHandler.sendEmptyMessage(GO_TO_NEXT);
                        }
                    }
                });
    }

    private void startInitService() {
        Intent intent = new Intent(SplashActivity.this, InitService.class);
        startService(intent);
    }

    private void ifNeedToForceReload() {
        // 检查是否强制刷新区域,咨询信息
        int originVersionType = mSharedPreferences.getInt("key_version_type", 0);
        isFirstEnterThisVerison = isFirstEnterThisVerison();

        Log.i(TAG, Utils.plusString("saved verisonType = ", originVersionType,
                "  ,now versionType = ", 3));

        // A missing value reads as 0, so a fresh install also counts as a type change.
        if (originVersionType != 3) {
            saveBoolean("force_to_reload_area", true);
            saveBoolean("force_to_reload_advisory", true);

            // 版本类型变化，需要清除自动登录，重新让用户登录
            mSharedPreferences.edit().remove("key_auto_login").commit();
            mSharedPreferences.edit().remove("token").commit();
            mSharedPreferences.edit().remove("key_area").commit();
            mSharedPreferences.edit().remove("key_all_area").commit();

            // Forces the guide screen after a type change, whatever the version comparison
            // returned.
            isFirstEnterThisVerison = true;

        } else if (isFirstEnterThisVerison) {
            saveBoolean("force_to_reload_area", true);
            saveBoolean("force_to_reload_advisory", true);
        }

        // Always written, so the next launch takes the else-if branch unless the type changes
        // again.
        saveInt("key_version_type", 3);
    }

    private boolean isFirstEnterThisVerison() {
        int originVersion = mSharedPreferences.getInt("saved_version_code", 0);
        String originVersionName = mSharedPreferences.getString("saved_version_name", null);
        int localVersion = PackagesUtils.getVersion(this);
        String currentVersionName = PackagesUtils.getVersionName(this);

        Log.d(TAG, "originVersion = " + originVersion + " ,localVersion = " + localVersion);
        // The current version is saved on every launch, so only the first launch after an upgrade
        // can return true.
        saveInt("saved_version_code", localVersion);
        saveString("saved_version_name", currentVersionName);

        // Both the name and the code must change. Example: saved code 0 with no name, current code
        // 5 "1.2" gives true; the same name with a higher code gives false.
        return !TextUtils.equals(originVersionName, currentVersionName) && localVersion > originVersion;
    }

    @Override
    protected void resetStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            // 隐藏状态栏和导航栏，沉浸式全屏显示
            int option = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            // Hides the status and navigation bars for a full-screen splash on API 19 and above.
            decorView.setSystemUiVisibility(option);
        }
    }

    @Override
    protected boolean needShowUpdateVersionDialog() {
        // The update dialog is not shown on this screen.
        return false;
    }

    /**
     * Back is swallowed, so the splash leaves only through the handler or the re-login path.
     */
    @Override
    public void onBackPressed() {
        // 禁止返回
    }

    private class RecycleHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Navigates only when the token path has finished; otherwise it returns and waits for
            // a callback to post again.
            if (msg.what == GO_TO_NEXT) {
                if (!isVerifyOk) {
                    Log.d(TAG, "handleMessage: unverified token ok");
                    return;
                }

                if (isFirstEnterThisVerison) {
                    Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                }

                finish();
            }
        }
    }

}
