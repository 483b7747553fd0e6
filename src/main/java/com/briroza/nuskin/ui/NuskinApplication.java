package com.briroza.nuskin.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.alibaba.fastjson.JSON;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.LanguageManager;
import com.briroza.nuskin.manager.NotificationManager;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.bumptech.glide.request.target.ViewTarget;

public class NuskinApplication extends Application {

    private User mUser;

    static {
        // The adapters keep their rows' data in view tags, so Glide keeps its requests under a key of its own.
        ViewTarget.setTagId(R.id.glide_tag);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Url.init(this);
        // Every screen checks the language on pause, also when the process starts on another screen than the splash.
        LanguageManager.init(this);
        JPushInterface.init(this);
        Log.i("JPush", "JPush RegistrationID>>" + JPushInterface.getRegistrationID(getApplicationContext()));
        //初始化ShareSDK
        ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");
    }

    /**
     * A null user is ignored and does not log out. The token is saved and put in the request
     * headers before reminders start.
     */
    public void setUser(User user) {
        if (user != null) {
            mUser = user;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putString("token", mUser.token).apply();
            NuskinHttp.headers.put("token", mUser.token);
            NotificationManager notificationManager = NotificationManager.getInstance(this);
            notificationManager.startFoodReminder();

            // saveTime is set before serializing so the cached copy carries it.
            mUser.saveTime = System.currentTimeMillis();
            preferences.edit().putString(User.Key.KEY_USER_CACHE, JSON.toJSONString(mUser)).apply();
        }
    }

    // Not getUser(): ContextWrapper already has a getUser() that returns a UserHandle.
    public User getCurrentUser() {
        return mUser;
    }

    /**
     * Clears the token and blanks the header but leaves "key_user_cache" in preferences.
     */
    public void removeUser() {
        mUser = null;
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("token").apply();
        NuskinHttp.headers.put("token", "");
    }


    public boolean isLogin() {
        return mUser != null;
    }
}
