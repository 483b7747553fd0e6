// Stand-in for ShareSDK 2.x's cn.sharesdk.framework.ShareSDK: keeps the app key and the per-platform
// developer info, and hands out one Platform instance per platform name.
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.line.Line;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;

public class ShareSDK {
    private static final String TAG = "ShareSDK";
    private static String sAppKey;
    private static final HashMap<String, Platform> sPlatforms = new HashMap<String, Platform>();
    private static final HashMap<String, HashMap<String, Object>> sDevInfo = new HashMap<String, HashMap<String, Object>>();

    public static synchronized void initSDK(Context context, String appKey) {
        sAppKey = appKey;
        Log.i(TAG, "initSDK appKey = " + appKey);
    }

    /** Drops the platform instances (with their listeners and records). */
    public static synchronized void stopSDK(Context context) {
        sPlatforms.clear();
        Log.i(TAG, "stopSDK");
    }

    /**
     * Only stores and logs the info; nothing in this stub ever reads it, while ShareSDK uses these
     * keys to set up the platform's login and sharing.
     */
    public static synchronized void setPlatformDevInfo(String platform, HashMap<String, Object> info) {
        sDevInfo.put(platform, info);
        Log.i(TAG, "dev info for " + platform + ": " + info);
    }


    /** Null for a name no platform class carries. */
    public static synchronized Platform getPlatform(String name) {
        Platform p = sPlatforms.get(name);
        if (p == null) {
            p = create(name);
            if (p != null) {
                sPlatforms.put(name, p);
            }
        }
        return p;
    }

    private static Platform create(String name) {
        if (WechatMoments.NAME.equals(name)) return new WechatMoments();
        if (SinaWeibo.NAME.equals(name)) return new SinaWeibo();
        if (QZone.NAME.equals(name)) return new QZone();
        if (Facebook.NAME.equals(name)) return new Facebook();
        if (Twitter.NAME.equals(name)) return new Twitter();
        if (WhatsApp.NAME.equals(name)) return new WhatsApp();
        if (Line.NAME.equals(name)) return new Line();
        return null;
    }
}
