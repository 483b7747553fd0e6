/*
 * Holds level codes as numeric strings and maps them to string resource ids for display. The three
 * static tables are shared by all instances and filled by the constructor; each new instance puts
 * the same pairs again, which replaces entries rather than adding duplicates. Level getters parse
 * the code and return 0 when it is empty. Description getters return -1 when the code is empty or
 * the measured value is zero, or zero and below for internal fat.
 */
package com.briroza.nuskin.model;

import android.text.TextUtils;
import android.util.SparseArray;

import com.briroza.nuskin.R;

public class BodyIndicatorsLevel {
    public String fatRatio;
    public String lactone;
    public String skeletalRatio;
    public String muscleRatio;
    public String metabolism;
    public String moisture;
    public String bmi;
    public String bodyAge;

    private static SparseArray<Integer> FAT_RATIO_LEVEL = new SparseArray<>();
    private static SparseArray<Integer> LACTONE_LEVEL = new SparseArray<>();
    private static SparseArray<Integer> BMI_LEVEL = new SparseArray<>();


    /**
     * Fat and BMI codes run from -1 to 2, internal fat codes from 0 to 2; each resource suffix is
     * one above its code, e.g. code 1 maps to fat_ratio_level_2.
     */
    public BodyIndicatorsLevel() {
        FAT_RATIO_LEVEL.put(-1,R.string.fat_ratio_level_0);
        FAT_RATIO_LEVEL.put(0,R.string.fat_ratio_level_1);
        FAT_RATIO_LEVEL.put(1,R.string.fat_ratio_level_2);
        FAT_RATIO_LEVEL.put(2,R.string.fat_ratio_level_3);

        LACTONE_LEVEL.put(0,R.string.lactone_level_0);
        LACTONE_LEVEL.put(1,R.string.lactone_level_1);
        LACTONE_LEVEL.put(2,R.string.lactone_level_2);

        BMI_LEVEL.put(-1,R.string.bmi_level_0);
        BMI_LEVEL.put(0,R.string.bmi_level_1);
        BMI_LEVEL.put(1,R.string.bmi_level_2);
        BMI_LEVEL.put(2,R.string.bmi_level_3);
    }

    public String getFatRatio() {
        return fatRatio;
    }

    public int getFatRatioLevel() {
        if (TextUtils.isEmpty(fatRatio)) {
            return 0;
        }
        // Integer.valueOf throws NumberFormatException for text that is not a whole number, such
        // as "1.0".
        return Integer.valueOf(fatRatio);
    }

    public int getFatRatioLevelDescription(double value) {
        if (value == 0) {
            return -1;
        }
        if (TextUtils.isEmpty(fatRatio)) {
            return -1;
        }
        return FAT_RATIO_LEVEL.get(Integer.valueOf(fatRatio));
    }

    public String getLactone() {
        return lactone;
    }

    public int getLactoneLevel() {
        if (TextUtils.isEmpty(lactone)) {
            return 0;
        }
        return Integer.valueOf(lactone);
    }

    /**
     * Expects the internal-fat value already divided by 10 in BodyIndicators; any value of zero or
     * below counts as no measurement.
     */
    public int getLactoneLevelDescription(double value) {
        if (value <= 0) {
            return -1;
        } else {
            if (TextUtils.isEmpty(lactone)) {
                return -1;
            }
            return LACTONE_LEVEL.get(Integer.valueOf(lactone));
        }
    }

    public String getSkeletalRatio() {
        return skeletalRatio;
    }

    public String getMuscleRatio() {
        return muscleRatio;
    }

    public String getMetabolism() {
        return metabolism;
    }

    public String getMoisture() {
        return moisture;
    }

    public String getBmi() {
        return bmi;
    }

    public int getBmiForInt() {
        if (TextUtils.isEmpty(bmi)) {
            return 0;
        }
        return Integer.valueOf(bmi);
    }

    public int getBmiLevelDescription(double value) {
        if (value == 0) {
            //初始值
            return -1;
        } else {
            if (TextUtils.isEmpty(this.bmi)) {
                return -1;
            }
            return BMI_LEVEL.get(Integer.valueOf(this.bmi));
        }
    }

    public String getBodyAge() {
        return bodyAge;
    }
}
