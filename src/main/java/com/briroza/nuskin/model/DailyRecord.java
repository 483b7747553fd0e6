/*
 * Holds one journal post as received. Its helpers pick the first image of each size, turn the sex
 * text into an int, format the creation time and read the praise flags as booleans. Key collects
 * the flag, visibility-range and parameter-name constants used with it.
 */
package com.briroza.nuskin.model;

import android.text.TextUtils;

import com.briroza.common.utils.TimeUtil;

public class DailyRecord {
    public String id;
    public String userId;
    public String username;
    public String content;
    public long createDate;
    public String[] mediumImgs;
    public String[] largeImgs;
    public int praiseNum;
    public int commentNum;
    public int isPraise;//1已点赞，0未点赞
    public int isPraise2;//1已点赞，0未点赞

    public int flag;

    public String headPic;

    public String sex;

    public String zxname;
    public String zxurl;
    public String newspic;

    /**
     * @return 第一张中图
     */
    public String getFirstMediumImags() {
        // Null when the array is missing or empty, so callers must handle a post with no image.
        if (mediumImgs != null && mediumImgs.length > 0) {
            return mediumImgs[0];
        }
        return null;
    }

    /**
     * @return 第一张大图
     */
    public String getFirstLargeImags() {
        if (largeImgs != null && largeImgs.length > 0) {
            return largeImgs[0];
        }
        return null;
    }

    /**
     * Null, empty or blank text falls back to User.Configure.SEX_BOY. The trimmed text is written
     * back into sex before parsing, so the field changes as a side effect.
     */
    public int getSexForInt() {
        if (TextUtils.isEmpty(sex)) {
            return User.Configure.SEX_BOY;
        }
        sex = sex.trim();
        if (TextUtils.isEmpty(sex)) {
            return User.Configure.SEX_BOY;
        }
        return Integer.valueOf(sex);
    }

    public String getFormatDate() {
        return TimeUtil.format(createDate, TimeUtil.FORMAT_TIME);
    }

    /**
     * Only exactly 1 counts as praised; any other value, including the default 0, gives false.
     */
    public boolean isPraiseforBoolean() {
        return isPraise == 1;
    }

    public boolean isPraise2forBoolean() {
        return isPraise2 == 1;
    }

    public static final class Key {

        /**
         * 日志类型用的
         */
        public static final int FLAG_DAILY_RECORD = 1;
        public static final int FLAG_DAILY_ADVISORY = 2;

        /**
         * 0-公开;1-仅自己可见;2-部分可见
         */
        public static final int RANGE_PUBLIC = 0;
        public static final int RANGE_MINE = 1;
        public static final int RANGE_PART = 2;

        public static final String SEARCH_KEY = "journalKey";
        public static final String CONTENT = "content";
        public static final String DETAIL = "detail";
        public static final String AUTH_ID = "userId";
        public static final String ID = "journalId";
        public static final String NEED_SCROLL_TOP = "daily_record_need_refresh";
        public static final String IS_FAV = "isPraise";
        public static final int REQUEST_CODE_UPDATE = 0x4E21;
    }
}
