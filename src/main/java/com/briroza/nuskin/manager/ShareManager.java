/*
 * Builds links to the server's share pages for the home summary, an article or a journal and opens
 * a ShareDialog with them. A lazily created singleton keeps the application context, a main-thread
 * Handler and one PlatformActionListener that every dialog reports to, turning each outcome into a
 * toast. The static initPlatformDevInfo registers the seven platforms with ShareSDK on its own,
 * apart from the instance. The user's area decides which platform set the dialog gets.
 */
package com.briroza.nuskin.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.briroza.common.utils.Utils;
import com.briroza.common.widget.YToast;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.ui.widget.dialog.ShareDialog;

import java.util.HashMap;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.line.Line;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;

/**
 * Shares the home summary, a journal or an article as a link to its share page on the server,
 * through the ShareDialog: mainland users get the Chinese platforms, the other areas the
 * international ones.
 */
public class ShareManager {

    private static final String TAG = "ShareManager";

    /**
     * The array order becomes each platform's Id and SortId in initPlatformDevInfo.
     */
    private static final String[] PLATFORMS = {WechatMoments.NAME, SinaWeibo.NAME, QZone.NAME,
            Facebook.NAME, Twitter.NAME, Line.NAME, WhatsApp.NAME};

    private static ShareManager sInstance;

    private Context mContext;
    /**
     * Bound to the main looper when the singleton is created, whatever thread calls getInstance.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ShareManager(Context context) {
        mContext = context;
    }

    public static ShareManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ShareManager.class) {
                if (sInstance == null) {
                    sInstance = new ShareManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Registers every platform the share sheets offer, in their display order, as shared through
     * the platform's own client.
     */
    public static void initPlatformDevInfo(Context context) {
        for (int i = 0; i < PLATFORMS.length; i++) {
            HashMap<String, Object> info = new HashMap<>();
            // Ids start at 1: WechatMoments gets "1" and WhatsApp "7".
            info.put("Id", String.valueOf(i + 1));
            info.put("SortId", String.valueOf(i + 1));
            info.put("Enable", "true");
            info.put("ShareByAppClient", "true");
            ShareSDK.setPlatformDevInfo(PLATFORMS[i], info);
        }
    }

    public void shareHome(Context context, String userId, String desc) {
        String url = Utils.plusString(Url.getBaseUrl(), "share/home?userId=", userId);
        // A null image makes show use the app's share picture.
        show(context, desc, url, null);
    }

    public void shareAdvisory(Context context, String advisoryId, String content, String imageUrl) {
        String url = Utils.plusString(Url.getBaseUrl(), "share/advisory?id=", advisoryId);
        show(context, content, url, imageUrl);
    }

    public void shareDailyRecord(Context context, String userId, String dailyRecordId, String content, String imageUrl) {
        // A journal link carries both the journal id and the owner's user id as query parameters.
        String url = Utils.plusString(Url.getBaseUrl(), "share/journal?journalId=", dailyRecordId, "&userId=", userId);
        show(context, content, url, imageUrl);
    }

    /**
     * Without a picture of its own, the share carries the app's share picture.
     */
    private void show(Context context, String content, String url, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = Url.sharePicURL();
        }
        // Only the mainland area id selects the Chinese platforms; every other area gets the
        // international set.
        boolean chinese = AreaManager.getInstance(context).getAreaId() == Area.Key.MAINLAND;
        // The dialog is built on the caller's context, not the stored application context, since
        // showing a dialog needs an activity window.
        ShareDialog dialog = new ShareDialog(context);
        dialog.setShareListener(mShareListener);
        dialog.init(chinese, context.getString(R.string.app_name_release), content, url, imageUrl);
        dialog.show();
    }

    /**
     * One listener serves every dialog, so the outcome of any share reaches the same three toasts.
     */
    private PlatformActionListener mShareListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            Log.i(TAG, "onComplete: action = " + action);
            toast(R.string.share_success);
        }

        @Override
        public void onError(Platform platform, int action, Throwable t) {
            Log.e(TAG, "onError: action = " + action, t);
            toast(R.string.share_failed);
        }

        @Override
        public void onCancel(Platform platform, int action) {
            Log.i(TAG, "onCancel: action = " + action);
            toast(R.string.share_cancelled);
        }
    };

    /**
     * Platforms may answer on another thread, so the toast is posted to the main thread.
     */
    private void toast(final int resId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The toast uses the application context, so it does not depend on the sharing
                // screen still being open.
                YToast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
