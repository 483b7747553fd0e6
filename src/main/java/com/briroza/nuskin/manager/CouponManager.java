/*
 * Downloads coupon data and caches the raw response string in the default SharedPreferences under
 * a key built from an area id; getCouponAddress reads it back. The singleton is held through a
 * WeakReference, so it may be collected when no caller keeps it, and getInstance then builds a new
 * one. Cached data survives that because it lives in preferences.
 */
package com.briroza.nuskin.manager;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.briroza.common.utils.Utils;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.lang.ref.WeakReference;

public class CouponManager {

    private static WeakReference<CouponManager> sInstance;
    private Context mContext;
    private Handler mHandler;

    private CouponManager(Context context) {
        mContext = context;
        mHandler = new Handler();
    }

    public static CouponManager getInstance(Context context) {
        CouponManager couponManager = sInstance == null ? null : sInstance.get();
        if (couponManager == null) {
            synchronized (CouponManager.class) {
                couponManager = sInstance == null ? null : sInstance.get();
                if (couponManager == null) {
                    couponManager = new CouponManager(context.getApplicationContext());
                    sInstance = new WeakReference<>(couponManager);
                }
            }
        }
        return couponManager;
    }

    public void update() {
        // Takes the area id from AreaManager, which falls back to the mainland key when no area is
        // selected.
        String areaId = String.valueOf(AreaManager.getInstance(mContext).getAreaId());
        update(areaId);
    }

    public void update(String areaId) {
        getCoupon(areaId);
    }

    public String getCouponAddress(String areaId) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(getCacheKey(areaId), null);
    }

    private void getCoupon(final String areaId) {
        // The request itself carries no area id; areaId only selects the cache key. Errors are
        // dropped with no retry, leaving any older cached value in place.
        NuskinHttp.get(Url.getCoupon(), new HttpCallBack(mContext) {

            @Override
            public void onSuccess(String fastJsonResult) {
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(getCacheKey(areaId),
                        fastJsonResult).commit();
            }

            @Override
            public boolean onError(String errorMessage, int errorCode, Exception exception) {
                return true;
            }
        });
    }


    public static String getCacheKey(String areaId) {
        return Utils.plusString("key_caupon_cache_", areaId);
    }
}
