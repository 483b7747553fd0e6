/*
 * Holds the user's selected Area and the full list of selectable areas, both cached as JSON in the
 * default SharedPreferences. The selected area is loaded lazily from key_area and saved back on
 * every change. initAreas fetches the list, stores it under key_all_area, and replaces the
 * selected area with the server's fresh copy that has the same id. Failed fetches retry every 10
 * seconds through mHandler. Numeric area ids map to two-letter codes through AREAS, with the
 * mainland key as the fallback wherever no usable id exists.
 */
package com.briroza.nuskin.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Area;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.List;

public class AreaManager {

    public static final String KEY_FORCE_RELOAD = "force_to_reload_area";
    private static final int HANDLER_RETRY = 10001;
    private static final String TAG = "AreaManager";
    private static AreaManager sInstance;
    /**
     * Maps numeric area keys to region codes; getAreaCode yields null for any numeric id outside
     * these four.
     */
    private static SparseArray<String> AREAS = new SparseArray<>();

    static {
        AREAS.put(Area.Key.MAINLAND, "ZH");
        AREAS.put(Area.Key.HONGKONG, "HK");
        AREAS.put(Area.Key.TAIWAN, "TW");
        AREAS.put(Area.Key.MACAO, "MO");
    }

    private Area mArea;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private String mAllAreaString;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_RETRY:
                    // arg1 carries the original isForce flag (1 for true), so a retry repeats the
                    // same kind of load.
                    AreaManager.this.initAreas(msg.arg1 == 1);
                    break;
                default:
                    break;
            }
        }
    };

    private AreaManager(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean isForce = mSharedPreferences.getBoolean(KEY_FORCE_RELOAD, false);
        initAreas(isForce);
    }

    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (AreaManager.class) {
                if (sInstance == null) {
                    sInstance = new AreaManager(context.getApplicationContext());
                }
            }
        }
    }

    public static AreaManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AreaManager.class) {
                if (sInstance == null) {
                    sInstance = new AreaManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public void setArea(Area area) {
        if (area == null) {
            Log.i(TAG, "setArea:  area is null");
            return;
        }
        // Equality goes through Area.equals, so an area equal to the current one causes no
        // preference write.
        if (area.equals(mArea)) {
            Log.i(TAG, "setArea: area is same");
            return;
        }
        mArea = area;
        mSharedPreferences.edit().putString("key_area", JSON.toJSONString(mArea)).commit();
    }

    public Area getArea() {
        if (mArea == null) {
            String areaJson = mSharedPreferences.getString("key_area", null);
            if (!TextUtils.isEmpty(areaJson)) {
                mArea = JSON.parseObject(areaJson, Area.class);
            }
        }
        return mArea;
    }

    public int getAreaId() {
        return getAreaId(getArea());
    }

    public static int getAreaId(Area area) {

        if (area == null) {
            return Area.Key.MAINLAND;
        }
        if (TextUtils.isEmpty(area.id)) {
            return Area.Key.MAINLAND;
        }
        // A non-numeric id throws NumberFormatException here; an id of "2" returns 2.
        return Integer.valueOf(area.id);
    }

    public String getAreaCode() {
        String result;
        try {
            // The catch handles a non-numeric id thrown out of getAreaId by falling back to the
            // mainland code. An unlisted numeric id instead returns null from the lookup.
            result = AREAS.get(getAreaId());
        } catch (Exception e) {
            result = AREAS.get(Area.Key.MAINLAND);
        }
        return result;
    }

    public static String getAreaIdString(Area area) {

        if (area == null) {
            return String.valueOf(Area.Key.MAINLAND);
        }
        // Unlike getAreaId, an empty id is returned as is rather than replaced by the mainland
        // key.
        return area.id;
    }

    public void initAreas(final boolean isForce) {
        // Reloads mAllAreaString from preferences on every call, so getAllAreaString reflects the
        // cache even when no request follows.
        mAllAreaString = mSharedPreferences.getString("key_all_area", null);

        // Skips the request only when a cached list exists and the load is not forced.
        if (!TextUtils.isEmpty(mAllAreaString) && !isForce) {
            Log.i(TAG, "initAreas: mAllAreaString is null");
            return;
        }
        NuskinHttp.get("AreaManager", Url.getSelectAreas(), new HttpCallBack(mContext) {

            @Override
            public void onSuccess(String fastJsonResult) {
                mAllAreaString = fastJsonResult;
                mSharedPreferences.edit().putString("key_all_area", mAllAreaString).commit();
                List<Area> areas = JSON.parseArray(fastJsonResult, Area.class);

                // 更新当前选中的area
                Area currentArea = getArea();
                if (currentArea == null) {
                    Log.d(TAG, "onSuccess: currentArea is null");
                } else {
                    Log.i(TAG, "onSuccess: currentArea = " + currentArea.toString());
                    // Swaps in the server object with the same id so the area's other fields are
                    // current. With no match, the old object stays and is saved back unchanged.
                    for (Area area : areas) {
                        if (TextUtils.equals(currentArea.id, area.id)) {
                            currentArea = area;
                            break;
                        }
                    }
                    Log.i(TAG, "onSuccess: currentArea = " + currentArea.toString());
                    mArea = currentArea;
                    mSharedPreferences.edit().putString("key_area", JSON
                            .toJSONString(mArea)).commit();
                }
            }


            @Override
            public boolean onError(String errorMessage, int errorCode, Exception exception) {
                // Retries after 10 000 ms with no limit, encoding isForce into arg1 for the
                // handler.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_RETRY, isForce ? 1 : 0, 0), 10 * 1000);
                return true;
            }
        });
    }

    public String getAllAreaString() {
        return mAllAreaString;
    }
}
