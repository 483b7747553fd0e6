/*
 * Registers this device's push alias and tags with JPush and clears them, with every request
 * passing through one Handler. The public set and remove methods post messages, and handleMessage
 * makes the JPushInterface call. The callbacks re-post the same message after a delay when the
 * result code is 6002, which they log as a timeout. A set and a remove of the same kind cancel
 * each other's pending messages. One shared instance holds the Context that every call uses.
 */
package com.briroza.nuskin.util.jpush;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.briroza.common.utils.AndroidInfo;
import com.briroza.common.utils.EncryptUtils;
import com.briroza.common.utils.Utils;

import java.util.HashSet;
import java.util.Set;

public class JPushUtils {

    private static final String TAG = "JPushUtils";
    private Context mContext;
    private static JPushUtils sInstance = null;

    /**
     * Message codes that route work through mHandler. Tags and alias each have a set code and a
     * remove code.
     */
    private static final int MSG_SET_ALIAS = 1001;
    private static final int MSG_SET_TAGS = 1002;
    private static final int MSG_REMOVE_TAGS = 1004;
    private static final int MSG_REMOVE_ALIAS = 1005;
    /**
     * Default delay in ms used by remvoeTagsDelay() and remvoeAliasDelay().
     */
    private static final int REMOVE_DELAY_TIME = 5 * 1000;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * first calls getInstance, and that thread must have one. Every JPushInterface call below then
     * runs on that thread.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_SET_TAGS:
                    Log.d(TAG, "Set tag in handler tag = " + msg.obj);
                    // A null obj, which setTags(Set) queues when given null, is dropped by the
                    // return. An empty set is passed on to JPush.
                    if (msg.obj != null && msg.obj instanceof Set<?>){
                        Log.i(TAG, "handleMessage: set tags must remove tags brfore");
                        // Clearing the pending remove and set messages means that an earlier retry
                        // or delayed removal cannot run after this newer set.
                        mHandler.removeMessages(MSG_REMOVE_TAGS);
                        mHandler.removeMessages(MSG_SET_TAGS);
                        JPushInterface.setTags(mContext, (Set<String>)msg.obj, mTagsCallback);

                    }else{
                        return;
                    }
                    break;
                case MSG_SET_ALIAS:
                    Log.d(TAG, "Set alias in handler alias = " + msg.obj);
                    mHandler.removeMessages(MSG_REMOVE_ALIAS);
                    mHandler.removeMessages(MSG_SET_ALIAS);
                    // obj is either the value prepared by setAlias or the alias that
                    // mAliasCallback received back.
                    JPushInterface.setAlias(mContext, msg.obj.toString(), mAliasCallback);
                    break;
                case MSG_REMOVE_ALIAS:
                    remvoeAlias();
                    break;
                case MSG_REMOVE_TAGS:
                    remvoeTags();
                    break;
                default:
                    Log.i(TAG, "Unhandled msg - " + msg.what);
                    break;
            }
        }
    };



    private JPushUtils(Context context){
        mContext = context;
    }

    /**
     * Double-checked locking creates one instance, and the context passed on later calls is
     * ignored. Activity and Service contexts are swapped for the application context so the
     * singleton does not keep them alive. Other Context types are stored as given.
     */
    public static JPushUtils getInstance(Context context){
        if (sInstance == null){
            synchronized (JPushUtils.class){
                if (sInstance == null){
                    if (context instanceof Activity || context instanceof Service){
                        context = context.getApplicationContext();
                    }
                    sInstance = new JPushUtils(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Code 0 is only logged. Code 6002 re-queues MSG_SET_ALIAS with the alias the callback
     * received, after 20000 ms. Any other code is logged as an error.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> set) {
            switch (code){
                case 0:
                    Log.i(TAG, Utils.plusString("Set  alias success,alias = ", alias));
                    break;
                case 6002:
                    Log.i(TAG, "Failed to set alias  timeout. Try again after 60s.");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 20 * 1000);
                    break;
                default:
                    Log.e(TAG,"Failed with errorCode = " + code);
            }
        }
    };
    /**
     * Mirrors mAliasCallback for tags: on code 6002 it re-queues the reported set as MSG_SET_TAGS
     * after 20000 ms.
     */
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String s, Set<String> sets) {
            switch (code){
                case 0:
                    Log.i(TAG, Utils.plusString("Set tag success,tag = ", sets.toString()));
                    break;
                case 6002:
                    Log.i(TAG, "Failed to set tag due to timeout. Try again after 60s.");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS,
                            sets), 20 * 1000);
                    break;
                default:
                    Log.e(TAG, "Failed with errorCode = " + code);
            }
        }
    };



    /**
     * A null or empty alias returns without cancelling anything. Otherwise the alias is combined
     * with the device id through Utils.plusString and then passed through EncryptUtils.md5, so the
     * registered value depends on both. A pending removal or set is cancelled before the new set
     * is posted.
     */
    public void setAlias(String alias){
        if (TextUtils.isEmpty(alias)){
            Log.i(TAG, " alias is empty");
            return;
        }
        String deviceId = AndroidInfo.deviceId(mContext);
        Log.i(TAG, "deviceId = " + deviceId);
        alias = Utils.plusString(alias, deviceId);
        Log.i(TAG, " before alias  = " + alias);
        alias = EncryptUtils.md5(alias);
        Log.i(TAG, " after alias  = " + alias);
        mHandler.removeMessages(MSG_REMOVE_ALIAS);
        mHandler.removeMessages(MSG_SET_ALIAS);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));

    }


    /**
     * Wraps one non-empty tag in a new set. A null or empty tag returns without touching pending
     * tag messages.
     */
    public void setTags(String tag){
        Log.i(TAG, "setTags: tag == " + tag);
        if (TextUtils.isEmpty(tag)){
            return;
        }
        Set<String> tagsSet = new HashSet<>();
        tagsSet.add(tag);
        setTags(tagsSet);
    }

    /**
     * Cancels pending set and remove tag messages, then posts the set. Null or empty input is only
     * logged and is still posted.
     */
    public void setTags(Set<String> tags){
        if (tags == null || tags.isEmpty()){
            Log.i(TAG, "setTags: tag is null or empty");
        }
        mHandler.removeMessages(MSG_SET_TAGS);
        mHandler.removeMessages(MSG_REMOVE_TAGS);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tags));
    }


    /**
     * Queues a removal after 5000 ms and drops a pending set retry. Any set call before then
     * cancels it.
     */
    public void remvoeTagsDelay(){
        remvoeTagsDelay(REMOVE_DELAY_TIME);
    }
    /**
     * Dropping MSG_SET_TAGS first keeps an already queued set or retry from re-adding tags before
     * the removal runs.
     */
    public void remvoeTagsDelay(int delay){
        mHandler.removeMessages(MSG_SET_TAGS);
        mHandler.sendEmptyMessageDelayed(MSG_REMOVE_TAGS, delay);
    }

    /**
     * Clears tags by setting an empty set. On code 6002 it re-queues MSG_REMOVE_TAGS after 60000
     * ms, and a later setTags call cancels that retry.
     */
    private void remvoeTags(){
        Set<String> tagsSet = new HashSet<String>();
        JPushInterface.setTags(mContext, tagsSet, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String s, Set<String> set) {
                switch (code){
                    case 0:
                        Log.i(TAG, "remove tags success");
                        break;
                    case 6002:
                        Log.i(TAG, "remove tags fail timeout. Try again after 60s.");
                        mHandler.sendEmptyMessageDelayed(MSG_REMOVE_TAGS, 60 * 1000);
                        break;
                    default:
                        Log.e(TAG,"Failed with errorCode = " + code);
                        break;
                }
            }
        });
    }
    public void remvoeAliasDelay(){
        remvoeAliasDelay(REMOVE_DELAY_TIME);
    }
    /**
     * Same pattern as remvoeTagsDelay, applied to the alias: a pending alias set is dropped and
     * the removal runs after delay ms unless setAlias is called first.
     */
    public void remvoeAliasDelay(int delay){
        mHandler.removeMessages(MSG_SET_ALIAS);
        mHandler.sendEmptyMessageDelayed(MSG_REMOVE_ALIAS, delay);
    }
    /**
     * Clears the alias by setting an empty string. On code 6002 it retries after 60000 ms, and a
     * later setAlias call cancels that retry.
     */
    private void remvoeAlias(){
        JPushInterface.setAlias(mContext, "", new TagAliasCallback() {
            @Override
            public void gotResult(int code, String s, Set<String> set) {
                switch (code){
                    case 0:
                        Log.i(TAG, "remove alias  success");
                        break;
                    case 6002:
                        Log.i(TAG, "remove alias fail timeout. Try again after 60s.");
                        mHandler.sendEmptyMessageDelayed(MSG_REMOVE_ALIAS, 60 * 1000);
                        break;
                    default:
                        Log.e(TAG,"Failed with errorCode = " + code);
                        break;
                }
            }
        });
    }

}
