/*
 * Gift exchange record holding goods, points and dates. Its helpers format millisecond dates as
 * yyyy.MM.dd through TimeUtil and put defaults in place of blank point and count strings: the
 * String getters give "0" and getSurplusPoint gives 0 when the text is empty.
 */
package com.briroza.nuskin.model;

import android.content.Context;
import android.text.TextUtils;

import com.briroza.common.utils.TimeUtil;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.R;

public class Gift {
    public String storename;
    public String goodname;
    public String goodnum;
    public int maxApply;
    public int status;

    public String id;
    public String num;
    public long pickDate;
    public long createDate;
    public String address;
    public String goodsNum;
    public String totalPoint;
    public String exchangePoint;
    public String surplusPoint;

    public String remarks;

    public String mediumImgurl;
    public String name;
    public String description;

    public long startDate;

    public long endDate;


    /**
     * Joins the two formatted dates into "start-end" and passes that as the single format argument
     * of the link_exchange_date string resource; getExchangePeriod does the same with
     * link_exchange_period.
     */
    public String getDate(Context aty) {
        return aty.getString(R.string.link_exchange_date, Utils.plusString(TimeUtil.format(startDate, Configure.TIME_MODEL), "-", TimeUtil.format(endDate, Configure.TIME_MODEL)));
    }

    public String getExchangePeriod(Context aty) {
        return aty.getString(R.string.link_exchange_period, Utils.plusString(TimeUtil.format(startDate, Configure.TIME_MODEL), "-", TimeUtil.format(endDate, Configure.TIME_MODEL)));
    }

    public String getExchangeDate(Context aty) {
        return aty.getString(R.string.link_exchange_date, TimeUtil.format(createDate, Configure.TIME_MODEL));
    }

    public String getExchangePoint() {
        if (TextUtils.isEmpty(exchangePoint))
            return "0";
        return exchangePoint;
    }

    /**
     * Empty text gives 0; otherwise the string is parsed as an int, so "120" gives 120 and "12.5"
     * throws NumberFormatException.
     */
    public int getSurplusPoint() {
        if (TextUtils.isEmpty(surplusPoint))
            return 0;
        return Integer.valueOf(surplusPoint);
    }

    public String getGoodsNum() {
        if (TextUtils.isEmpty(goodsNum))
            return "0";
        return goodsNum;
    }

    /**
     * pickDate is read as milliseconds, so 0 formats as the epoch date rather than an empty
     * string.
     */
    public String getFormatPickDate() {
        return TimeUtil.format(pickDate, Configure.TIME_MODEL);
    }

    public final static class Configure {

        public final static String TIME_MODEL = "yyyy.MM.dd";
        public final static int STATE_NOT_RECEIVE = 0;
        public final static int STATE_RECEIVE = 1;
    }

    public final static class Key {
        public final static String ID = "goodsId";
        public final static String COUNT = "num";
    }
}
