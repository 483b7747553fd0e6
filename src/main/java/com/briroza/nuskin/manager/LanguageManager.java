/*
 * Keeps the app's language choice in sync across three places: the in-memory mLanguageType, the
 * KEY_LANGUAGE preference and the app Resources locale. The choice is a type number where 1 is zh,
 * 2 hk, 3 tw and 4 en. update derives a Locale from the type and the current area code, sends the
 * type to servers as the language HTTP header, and applies the locale to the configuration.
 * checkLanguage reruns update when memory, preference and the current locale disagree. init must
 * run before getInstance, which otherwise throws.
 */
package com.briroza.nuskin.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.briroza.common.utils.Utils;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.Locale;

public class LanguageManager {

    public static final int DEFAULT_LANGUAGE_TYPE = 1;
    public static final String KEY_LANGUAGE = "key_language";
    private static final String TAG = "LanguageManager";
    private static LanguageManager sInstance;
    private static SparseArray<String> LANGUAGES = new SparseArray<>();

    static {
        LANGUAGES.put(1, "zh");
        LANGUAGES.put(4, "en");
        LANGUAGES.put(2, "hk");
        LANGUAGES.put(3, "tw");
    }

    /**
     * 0 means not yet loaded; getLanguageType then fills it from preferences or the system locale.
     */
    private int mLanguageType;

    private Context mContext;

    public LanguageManager(Context context) {
        mContext = context;
    }

    public static LanguageManager init(Context appContext) {
        if (sInstance == null) {
            synchronized (LanguageManager.class) {
                sInstance = new LanguageManager(appContext);
            }
        }
        return sInstance;
    }

    public static LanguageManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("sInstance is not LanguageManager");
        }
        return sInstance;
    }

    public void checkLanguage() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        int appLanguageType = getLocaleLanguageType(locale);
        int languageType = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(KEY_LANGUAGE, -1);
        // With nothing saved, the preference reads as -1, which matches no type, so update always
        // runs in that case.
        if (mLanguageType == languageType && appLanguageType == languageType) {
            return;
        }
        update();
    }

    public void update() {
        int languageType = getLanguageType();
        update(languageType);
    }


    public void update(int languageType) {
        Log.i(TAG, "update: languageType = " + languageType);
        updateHttpHeader(languageType);

        // Locale 由语言和当前地区代码组成; traditional Chinese (2, 3) is zh with its own region instead
        String areaCode = AreaManager.getInstance(mContext).getAreaCode();
        // For example, type 2 gives zh_HK, and type 4 with area code "TW" gives en_TW. The type
        // must be 1 to 4 and the area code non-null, since a null argument makes the Locale
        // constructor throw.
        Locale locale = languageType == 2 || languageType == 3
                ? createLocal("zh", LANGUAGES.get(languageType).toUpperCase(Locale.US))
                : createLocal(LANGUAGES.get(languageType), areaCode);
        update(locale, true);
    }

    private void update(Locale locale, boolean isForce) {
        Resources resources = mContext.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if (locale == null) {
            Log.i(TAG, "local is null");
            return;
        }
        // Only a forced call reapplies an unchanged locale, and this class always passes true.
        if (locale.equals(config.locale) && !isForce) {
            Log.i(TAG, "local is same");
            return;
        }
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    public void updateHttpHeader() {
        updateHttpHeader(getLanguageType());
    }

    public void updateHttpHeader(int languageType) {
        Log.i(TAG, Utils.plusString("updateHttpHeader: mLanguageType =", mLanguageType, " ," +
                "languageType = " + languageType));
        // The header is set on every call, but the preference is written only when the type
        // changes, and asynchronously via apply.
        NuskinHttp.headers.put("language", String.valueOf(languageType));

        if (mLanguageType != languageType) {
            mLanguageType = languageType;
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(KEY_LANGUAGE, mLanguageType).apply();
        }
    }

    public int getLanguageType() {
        if (mLanguageType == 0) {
            Configuration config = mContext.getResources().getConfiguration();
            // 未保存过语言时使用系统语言
            int languageType = getLocaleLanguageType(config.locale);
            // For example, nothing saved and a zh_TW system locale sets 3; a saved value wins even
            // when the system locale differs.
            mLanguageType = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(KEY_LANGUAGE, languageType);
        }
        return mLanguageType;
    }

    public int getLanguageType(Locale locale) {
        // The stored type is returned only for a null locale; otherwise the result comes from the
        // locale alone, by the same mapping as getLocaleLanguageType.
        int languageType = getLanguageType();
        if (locale == null) {
            Log.i(TAG, "local is null");
            return languageType;
        }
        String language = locale.getLanguage();
        String region = locale.getCountry();
        if (TextUtils.equals("zh", language) && TextUtils.equals("HK", region)) {
            languageType = 2;
        } else if (TextUtils.equals("zh", language) && TextUtils.equals("TW", region)) {
            languageType = 3;
        } else if (TextUtils.equals(LANGUAGES.get(4), language)) {
            languageType = 4;
        } else {
            languageType = 1;
        }
        return languageType;
    }

    public int getLocaleLanguageType(Locale locale) {
        if (locale == null) {
            Log.i(TAG, "local is null");
            // A null locale gives the default type 1, not the stored one.
            return DEFAULT_LANGUAGE_TYPE;
        }
        String language = locale.getLanguage();
        String region = locale.getCountry();
        int languageType;
        // Only zh with region HK or TW maps to 2 or 3. Any other zh locale and any non-English
        // language falls to 1, e.g. ja_JP gives 1, while en_US gives 4.
        if (TextUtils.equals("zh", language) && TextUtils.equals("HK", region)) {
            languageType = 2;
        } else if (TextUtils.equals("zh", language) && TextUtils.equals("TW", region)) {
            languageType = 3;
        } else if (TextUtils.equals(LANGUAGES.get(4), language)) {
            languageType = 4;
        } else {
            languageType = 1;
        }
        return languageType;
    }

    public Locale createLocal(String languageString, String areaString) {
        return new Locale(languageString, areaString);
    }
}
