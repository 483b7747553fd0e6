/*
 * Fetches three advisory data sets from the server (a category list, sport info and eating info)
 * and caches each raw response string in the default SharedPreferences under its own key. Each
 * loader skips the request when its cache is non-empty, unless forced. On failure it schedules
 * itself again through mHandler with isForce true, so it keeps retrying until a request succeeds.
 * The singleton constructor starts all three loads, forced when the stored KEY_FORCE_RELOAD flag
 * is true, and forceReload restarts all three.
 */
package com.briroza.nuskin.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

public class AdvisoryManager {

    private static final String TAG = "AdvisoryManager";
    /**
     * Preference flag read once in the constructor; this class only reads it and never writes it.
     */
    public static final String KEY_FORCE_RELOAD = "force_to_reload_advisory";

    private static AdvisoryManager sInstance;
    /**
     * One message code per loader, so each loader can cancel and reschedule its own retry without
     * touching the other two.
     */
    private static final int HANDLER_RETRY = 9;
    private static final int HANDLER_RETRY_SPORT = 10;
    private static final int HANDLER_RETRY_EATING = 11;

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that first calls getInstance. That thread must have a looper, normally the main thread, and
     * every retry runs on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_RETRY:
                    AdvisoryManager.this.getAdvisoryCateList(true);
                    break;
                case HANDLER_RETRY_SPORT:
                    AdvisoryManager.this.getSportAdvisoryKey(true);
                    break;
                case HANDLER_RETRY_EATING:
                    AdvisoryManager.this.getEatingAdvisoryKey(true);
                    break;
                default:
                    break;
            }
        }
    };

    private AdvisoryManager(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean isForce = mSharedPreferences.getBoolean(KEY_FORCE_RELOAD, false);
        getAdvisoryCateList(isForce);
        getSportAdvisoryKey(isForce);
        getEatingAdvisoryKey(isForce);
    }

    public static AdvisoryManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AdvisoryManager.class) {
                if (sInstance == null) {
                    sInstance = new AdvisoryManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }


    public void forceReload() {
        getAdvisoryCateList(true);
        getEatingAdvisoryKey(true);
        getSportAdvisoryKey(true);
    }

    public void getAdvisoryCateList(boolean isForce) {
        String cacheInfo = mSharedPreferences.getString("key_cacheadvisory_cate_info", "");
        // Drops any retry already queued, so a direct call and a pending retry do not both send a
        // request later.
        mHandler.removeMessages(HANDLER_RETRY);

        if (isForce) {
            // A forced load clears the cached copy first, so the key stays empty until a request
            // succeeds. Readers see no data in between, and a failed request keeps retrying rather
            // than restoring the old copy.
            mSharedPreferences.edit().remove("key_cacheadvisory_cate_info").commit();
        } else if (!TextUtils.isEmpty(cacheInfo)) {
            Log.i(TAG, "getAdvisoryCateList: already have new advisory");
            return;
        }
        NuskinHttp.post("preload", Url.getAdvisoryCate(), "", new HttpCallBack(mContext) {

            @Override
            public void onSuccess(String fastJsonResult) {
                mSharedPreferences.edit().putString("key_cacheadvisory_cate_info", fastJsonResult).commit();
            }

            @Override
            public boolean onError(String errorMessage, int errorCode, Exception exception) {
                // 错误码为1时延长重试间隔
                if (errorCode == 1) {
                    // After 10 000 ms here or 2 000 ms below, the loader reruns with isForce true,
                    // which clears the cache again before the next request.
                    mHandler.sendEmptyMessageDelayed(HANDLER_RETRY, 10 * 1000);
                } else {
                    mHandler.sendEmptyMessageDelayed(HANDLER_RETRY, 2 * 1000);
                }
                return true;
            }
        });
    }

    public void getSportAdvisoryKey(boolean isForce) {
        String cacheInfo = mSharedPreferences.getString("key_cache_sport_advisory_cate_info", "");
        // Same cancel, clear-or-skip and retry steps as getAdvisoryCateList, using its own
        // preference key and HANDLER_RETRY_SPORT.
        mHandler.removeMessages(HANDLER_RETRY_SPORT);

        if (isForce) {
            mSharedPreferences.edit().remove("key_cache_sport_advisory_cate_info").commit();
        } else if (!TextUtils.isEmpty(cacheInfo)) {
            Log.i(TAG, "getAdvisoryCateList: already have new advisory");
            return;
        }
        NuskinHttp.get("preload", Url.getSportAdvisoryInfo(), new HttpCallBack(mContext) {

            @Override
            public void onSuccess(String fastJsonResult) {
                mSharedPreferences.edit().putString("key_cache_sport_advisory_cate_info", fastJsonResult).commit();
            }

            @Override
            public boolean onError(String errorMessage, int errorCode, Exception exception) {
                if (errorCode == 1) {
                    mHandler.sendEmptyMessageDelayed(HANDLER_RETRY_SPORT, 10 * 1000);
                } else {
                    mHandler.sendEmptyMessageDelayed(HANDLER_RETRY_SPORT, 2 * 1000);
                }
                return true;
            }
        });
    }

    public void getEatingAdvisoryKey(boolean isForce) {
        String cacheInfo = mSharedPreferences.getString("key_cache_eating_advisory_cate_info", "");
        // Same steps again for the eating data, using its own preference key and
        // HANDLER_RETRY_EATING.
        mHandler.removeMessages(HANDLER_RETRY_EATING);

        if (isForce) {
            mSharedPreferences.edit().remove("key_cache_eating_advisory_cate_info").commit();
        } else if (!TextUtils.isEmpty(cacheInfo)) {
            Log.i(TAG, "getAdvisoryCateList: already have new advisory");
            return;
        }
        NuskinHttp.get("preload", Url.getEatingAdvisoryInfo(), new HttpCallBack(mContext) {

            @Override
            public void onSuccess(String fastJsonResult) {
                mSharedPreferences.edit().putString("key_cache_eating_advisory_cate_info", fastJsonResult).commit();
            }

            @Override
            public boolean onError(String errorMessage, int errorCode, Exception exception) {
                if (errorCode == 1) {
                    mHandler.sendEmptyMessageDelayed(HANDLER_RETRY_EATING, 10 * 1000);
                } else {
                    mHandler.sendEmptyMessageDelayed(HANDLER_RETRY_EATING, 2 * 1000);
                }
                return true;
            }
        });
    }
}
