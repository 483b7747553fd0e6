/*
 * Friend record read from the server. Key holds request parameter names and Configure holds friend
 * and request status codes. getSex turns the text sex field into an int, falling back to the User
 * boy code, so callers compare the result with User.Configure values.
 */
package com.briroza.nuskin.model;

import android.text.TextUtils;

import java.util.List;

public class Friend {

    public String phone;
    public String userId;
    public String userName;
    public String headPic;
    public String sex;

    public boolean state;
    public int flag;
    public List<Privacy> lstPrivacyVo;

    /**
     * Blank or whitespace-only sex gives SEX_BOY (1); otherwise the trimmed text is parsed, so " 0
     * " gives 0, and non-numeric text throws NumberFormatException. The trimmed value is written
     * back to the field.
     */
    public int getSex() {
        if (TextUtils.isEmpty(sex))
            return User.Configure.SEX_BOY;
        sex = sex.trim();
        if (TextUtils.isEmpty(sex))
            return User.Configure.SEX_BOY;
        return Integer.valueOf(sex);
    }

    public final static class Key {

        public final static String FRIEND_ID = "friendUserId";

        public final static String PHONE_NUMBERS = "lstPhone";
        public final static String GROUP_IDS = "groupIds";

        public final static String SEARCH_KEY = "searchKey";

        public final static String APPLY_STATE = "state";
        public final static String USER_NAME = "userName";
        public final static String HEADER = "headPic";
        public final static String SEX = "sex";

        public static final String PRIVACY_LIST = "lstPrivacyVO";
    }

    public final static class Configure {

        public final static int ALREADY_APPLY = 3;
        public final static int NOT_FRIENDS = 4;

        /**
         * 申请待确认
         */
        public final static int APPLY_TO_CONFIRMED = 0;
        /**
         * 申请已添加
         */
        public final static int APPLY_ALREADY_ADD = 1;
        /**
         * 申请已拒绝
         */
        public final static int APPLY_ALREADY_REJECT = 2;

        /**
         * Codes for accepting or rejecting a request; they reuse 1 and 2, the same values as
         * APPLY_ALREADY_ADD and APPLY_ALREADY_REJECT.
         */
        public final static int STATE_ACCPET_APPLY = 1;
        public final static int STATE_REJECT_APPLY = 2;
    }
}
