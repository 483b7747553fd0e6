/*
 * Pairs a date string with one HistoryInfo holding that day's three meals. Each HistoryInfo field
 * name ends in 1, 2 or 3. The sign-state getters read isSigned1 for breakfast, isSigned2 for lunch
 * and isSigned3 for dinner, so each suffix stands for one meal throughout. Values stay as text
 * except the sign flags, and the record-time getters turn a null or empty time into DEFAULT_TIME.
 */
package com.briroza.nuskin.model;

import android.text.TextUtils;

public class FoodRecordHistory {
    /**
     * Empty string returned for a missing record time, so callers receive "" rather than null.
     */
    public static final String DEFAULT_TIME = "";
    private String date;

    /**
     * An inner, non-static class, so creating one needs an enclosing FoodRecordHistory instance,
     * e.g. outer.new HistoryInfo().
     */
    public class HistoryInfo {

        public String corn1;
        public String corn2;
        public String corn3;

        public String fruit1;
        public String fruit2;
        public String fruit3;

        public String nonMeat1;
        public String nonMeat2;
        public String nonMeat3;

        public String meat1;
        public String meat2;
        public String meat3;

        public String cornCook1;
        public String cornCook2;
        public String cornCook3;

        public String fruitCook1;
        public String fruitCook2;
        public String fruitCook3;

        public String nonMeatCook1;
        public String nonMeatCook2;
        public String nonMeatCook3;

        public String meatCook1;
        public String meatCook2;
        public String meatCook3;

        public String imgUrl1;
        public String imgUrl2;
        public String imgUrl3;
        public String recordTime1;
        public String recordTime2;
        public String recordTime3;

        /**
         * Compared against FoodRecord.Configure.SING; the int default 0 reads as not signed.
         */
        public int isSigned1;
        public int isSigned2;
        public int isSigned3;

        /**
         * Returns 0 when breakfast is signed (isSigned1 is 1) and 4 for any other value.
         */
        public int getBreakfastSigned() { //对应首页签到加号状态
            if (isSigned1 == FoodRecord.Configure.SING) {   //签到了
                return 0;
            } else {    //未签到
                return 4;
            }
        }

        /**
         * Same mapping for lunch, via isSigned2.
         */
        public int getLunchSigned() { //对应首页签到加号状态
            if (isSigned2 == FoodRecord.Configure.SING) {   //签到了
                return 0;
            } else {    //未签到
                return 4;
            }
        }


        /**
         * Same mapping for dinner, via isSigned3.
         */
        public int getDinnerSigned() { //对应首页签到加号状态
            if (isSigned3 == FoodRecord.Configure.SING) {   //签到了
                return 0;
            } else {    //未签到
                return 4;
            }
        }

        public String getCorn1() {
            return corn1;
        }

        public String getCorn2() {
            return corn2;
        }

        public String getCorn3() {
            return corn3;
        }

        public String getFruit1() {
            return fruit1;
        }

        public String getFruit2() {
            return fruit2;
        }

        public String getFruit3() {
            return fruit3;
        }

        public String getNonMeat1() {
            return nonMeat1;
        }

        public String getNonMeat2() {
            return nonMeat2;
        }

        public String getNonMeat3() {
            return nonMeat3;
        }

        public String getMeat1() {
            return meat1;
        }

        public String getMeat2() {
            return meat2;
        }

        public String getMeat3() {
            return meat3;
        }

        public String getCornCook1() {
            return cornCook1;
        }

        public String getCornCook2() {
            return cornCook2;
        }

        public String getCornCook3() {
            return cornCook3;
        }

        public String getFruitCook1() {
            return fruitCook1;
        }

        public String getFruitCook2() {
            return fruitCook2;
        }

        public String getFruitCook3() {
            return fruitCook3;
        }

        public String getNonMeatCook1() {
            return nonMeatCook1;
        }

        public String getNonMeatCook2() {
            return nonMeatCook2;
        }

        public String getNonMeatCook3() {
            return nonMeatCook3;
        }

        public String getMeatCook1() {
            return meatCook1;
        }

        public String getMeatCook2() {
            return meatCook2;
        }

        public String getMeatCook3() {
            return meatCook3;
        }

        public String getImgUrl1() {
            return imgUrl1;
        }

        public String getImgUrl2() {
            return imgUrl2;
        }

        public String getImgUrl3() {
            return imgUrl3;
        }





        /**
         * Null and empty both become DEFAULT_TIME; the other two record-time getters follow the
         * same rule.
         */
        public String getRecordTime1() {
            if (TextUtils.isEmpty(recordTime1)) {
                return DEFAULT_TIME;
            }
            return recordTime1;
        }

        public String getRecordTime2() {
            if (TextUtils.isEmpty(recordTime2)) {
                return DEFAULT_TIME;
            }
            return recordTime2;
        }

        public String getRecordTime3() {
            if (TextUtils.isEmpty(recordTime3)) {
                return DEFAULT_TIME;
            }
            return recordTime3;
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Null until setFood is called.
     */
    public HistoryInfo getFood() {
        return food;
    }

    public void setFood(HistoryInfo food) {
        this.food = food;
    }

    /**
     * Declared after its accessors; written only through setFood.
     */
    private HistoryInfo food;




}
