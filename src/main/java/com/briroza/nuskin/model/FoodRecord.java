/*
 * Holds one meal entry: four food-group amounts stored as ints, each with a cooking note, plus an
 * image, a sign-in state and timestamps. Getters supply fallbacks for unset values, and the
 * getFormat methods turn each stored amount into display text. Key lists the field names as
 * strings, and Configure holds the sign-in values that getIsSigned compares against.
 */
package com.briroza.nuskin.model;

import android.text.TextUtils;

public class FoodRecord {
    public long recordTime;
    public long createDate;
    public int corn;
    public String cornCook;
    public int fruit;
    public String fruitCook;
    public int nonMeat;
    public String nonMeatCook;
    public int meat;
    public String meatCook;
    public String imgUrl;
    public String isSigned;
    public String timeType;


    public static final class Key {
        public static final String CREATE_DATE = "createDate";
        public static final String TIME_TYPE = "timeType";
        public static final String CORN = "corn";
        public static final String CORN_COOK = "cornCook";
        public static final String FRUIT = "fruit";
        public static final String FRUIT_COOK = "fruitCook";
        public static final String NON_MEAT = "nonMeat";
        public static final String NON_MEAT_COOK = "nonMeatCook";
        public static final String MEAT = "meat";
        public static final String MEAT_COOK = "meatCook";
        public static final String IMGURL = "imgUrl";
        public static final String IS_SIGN = "isSigned";

        public static final int BREAKFAST = 1;
        public static final int LAUNCH = 2;
        public static final int DINNER = 3;
    }

    public static final class Configure {
        /**
         * 0:未签到;1:已签到
         */
        public static final int SING = 1;
        public static final int UN_SING = 0;
    }

    /**
     * A createDate of 0 means unset and is replaced by the current time, so each call may return a
     * different value until the field is set; getRecordTime follows the same rule.
     */
    public long getCreateDate() {
        if (createDate == 0) {
            return System.currentTimeMillis();
        }
        return createDate;
    }

    public long getRecordTime() {
        if (recordTime == 0) {
            return System.currentTimeMillis();
        }
        return recordTime;
    }

    public int getCorn() {
        return corn;
    }

    /**
     * Stored amounts count in halves. 0 gives "0"; 1 to 6 are halved, so 3 gives "1.5" and 6 gives
     * "3.0"; 7 or more collapse to "3+". The fruit, non-meat and meat formatters below repeat this
     * rule.
     */
    public String getFormatCorn() {
        if (corn >= 7) {
            return "3+";
        } else if (corn == 0){
            return "0";
        }
        return String.valueOf(corn / 2f);
    }

    public int getFruit() {
        return fruit;
    }

    public String getFormatFruit() {
        if (fruit >= 7) {
            return "3+";
        }else if (fruit == 0){
            return "0";
        }
        return String.valueOf(fruit / 2f);
    }

    public int getNonMeat() {
        return nonMeat;
    }

    public String getFormatNonMeat() {
        if (nonMeat >= 7) {
            return "3+";
        }else if (nonMeat == 0){
            return "0";
        }
        return String.valueOf(nonMeat / 2f);
    }

    public int getMeat() {
        return meat;
    }

    public String getFormatMeat() {
        if (meat >= 7) {
            return "3+";
        }else if (meat == 0){
            return "0";
        }
        return String.valueOf(meat / 2f);
    }

    /**
     * Empty text counts as signed. Otherwise only text that parses to 1 is signed, so "0" is
     * false, and non-numeric text throws NumberFormatException.
     */
    public boolean getIsSigned() {
        if (TextUtils.isEmpty(isSigned)) {
            return true;
        }
        return Integer.valueOf(isSigned) == Configure.SING;
    }

    public String getCornCook() {
        return cornCook;
    }

    public String getFruitCook() {
        return fruitCook;
    }

    public String getNonMeatCook() {
        return nonMeatCook;
    }

    public String getMeatCook() {
        return meatCook;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
