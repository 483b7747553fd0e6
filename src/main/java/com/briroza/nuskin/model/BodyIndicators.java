/*
 * Holds one body-composition measurement as doubles and turns each value into display text through
 * MathUtils.roundToString, with one decimal for most values and zero for metabolism. Level and
 * description queries go to the attached BodyIndicatorsLevel, and 0 or -1 comes back when none is
 * attached. The static UNITS table and formatData serve chart code keyed by the INDEX_ constants.
 * The internal-fat value is stored at ten times its display scale, so both getFormatLactoneString
 * and formatData divide it by 10.
 */
package com.briroza.nuskin.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.briroza.common.utils.MathUtils;
import com.briroza.nuskin.R;

public class BodyIndicators {
    public double currentWeight;
    public double fatRatio;           //脂肪率
    public double lactone;            //内脂指数
    public double skeletalRatio;      //骨骼率
    public double muscleRatio;        //肌肉量
    public double metabolism;         //基础代谢
    public double moisture;           //体水分
    public double bmi;                 //bmi
    public int bodyAge;               //身体年龄
    public long weighingDate;         //检测时间
    public double formatLactone;
    /**
     * Level codes for this measurement; may be null, which every level and description getter
     * below checks first.
     */
    public BodyIndicatorsLevel indicators;


    public long exchanged;

    private static final int DECIMAL_PLACES = 1;

    public static final int INDEX_WEIGHT = 1;               //体重
    public static final int INDEX_FAT_RATIO = 2;            //脂肪率
    public static final int INDEX_LACTION = 3;              //内脂指数
    public static final int INDEX_SKELETAL_RATIO = 4;       //骨骼率
    public static final int INDEX_MUSCLE_RATIO = 5;         //肌肉量
    public static final int INDEX_METABOLISM = 6;           //基础代谢
    public static final int INDEX_BMI = 7;                  //bmi
    public static final int INDEX_MOISTURE = 8;             //体水分
    public static final int INDEX_BODY_AGE = 9;             //身体年龄

    /**
     * Unit suffix per INDEX_ constant, filled once in the static block; index 0 and any unlisted
     * index have no entry.
     */
    private static SparseArray<String> UNITS = new SparseArray<>();

    static {
        UNITS.put(INDEX_WEIGHT, "kg");
        UNITS.put(INDEX_FAT_RATIO, "%");
         /*内脂指数 需要除以10*/
        UNITS.put(INDEX_LACTION, "\u7ea7");
        UNITS.put(INDEX_SKELETAL_RATIO, "kg");
        UNITS.put(INDEX_MUSCLE_RATIO, "kg");
        UNITS.put(INDEX_METABOLISM, "kcal");
        UNITS.put(INDEX_BMI, "");
        UNITS.put(INDEX_MOISTURE, "%");
        UNITS.put(INDEX_BODY_AGE, "");
    }

    public String getMetabolism() {
        return MathUtils.roundToString(metabolism, 0);
    }

    public String getCurrentWeightString() {
        return MathUtils.roundToString(currentWeight, DECIMAL_PLACES);
    }

    /**
     * Parsed back from the rounded string so the number equals the text shown, e.g. 23.46 gives
     * "23.5" and then 23.5.
     */
    public double getFatRatio() {
        return Double.valueOf(getFatRatioString());
    }

    public String getFatRatioString() {
        return MathUtils.roundToString(fatRatio, DECIMAL_PLACES);
    }

    /**
     * 0 when no indicators are attached; otherwise the parsed level code.
     */
    public int getFatRatioLevel() {
        if (indicators == null) {
            return 0;
        }
        return indicators.getFatRatioLevel();
    }

    /**
     * Returns a string resource id chosen by the level code, or -1 when no indicators are
     * attached, the measured fat ratio is 0 or the code is empty.
     */
    public int getFatRatioLevelDescription() {
        if (indicators == null) {
            return -1;
        }
        return indicators.getFatRatioLevelDescription(fatRatio);
    }

    public double getFormatLactone() {
        return Double.valueOf(getFormatLactoneString());
    }

    /**
     * Example: lactone 85 becomes 8.5, shown as "8.5".
     */
    public String getFormatLactoneString() {
        // 除以10 显示
        return MathUtils.roundToString(Double.valueOf(lactone/10), DECIMAL_PLACES);
    }

    public String getLactoneString() {
        return MathUtils.roundToString(lactone, DECIMAL_PLACES);
    }

    public int getLactoneLevel() {
        if (indicators == null) {
            return 0;
        }
        return indicators.getLactoneLevel();
    }

    /**
     * Unlike the fat and BMI descriptions, this passes the divided value, so the level's zero
     * check sees 8.5 rather than 85.
     */
    public int getLactoneLevelDescription() {
        if (indicators == null) {
            return -1;
        }
        return indicators.getLactoneLevelDescription(getFormatLactone());
    }

    public String getSkeletalRatioString() {
        return MathUtils.roundToString(skeletalRatio, DECIMAL_PLACES);
    }

    public String getMuscleRatioString() {
        return MathUtils.roundToString(muscleRatio, DECIMAL_PLACES);
    }

    public String getMoistureString() {
        return MathUtils.roundToString(moisture, DECIMAL_PLACES);
    }

    public double getBmi() {
        return Double.valueOf(getBmiString());
    }
    public String getBmiString() {
        return MathUtils.roundToString(bmi, DECIMAL_PLACES);
    }

    public int getBmiLevel() {
        if (indicators == null) {
            return 0;
        }
        return indicators.getBmiForInt();
    }

    public int getBmiLevelDescription() {
        if (indicators == null) {
            return -1;
        }
        return indicators.getBmiLevelDescription(bmi);
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public long getWeighingDate() {
        return weighingDate;
    }

    /**
     * The internal-fat unit comes from a string resource so it follows the app's resources; other
     * indices use UNITS, and SparseArray.get gives null for an index it lacks.
     */
    public static String getUnit(Context context, int index) {
        if (index == INDEX_LACTION) {
            return context.getString(R.string.organs_units);
        }
        return UNITS.get(index);
    }

    /**
     * Converts chart text to a float. Null or empty text gives 0, and internal fat is divided by
     * 10 ("85" gives 8.5f). Text that is not a number makes Float.valueOf throw
     * NumberFormatException.
     */
    public static Float formatData(int index, String data) {
        if (TextUtils.isEmpty(data)) {
            return 0f;
        }
        float origin = Float.valueOf(data);
        if (index == INDEX_LACTION) {
            origin = origin/10f;
        }
        return origin;
    }

    @Override
    public String toString() {
        return "BodyIndicators{" +
                "currentWeight=" + currentWeight +
                ", fatRatio=" + fatRatio +
                ", lactone=" + lactone +
                ", skeletalRatio=" + skeletalRatio +
                ", muscleRatio=" + muscleRatio +
                ", metabolism=" + metabolism +
                ", moisture=" + moisture +
                ", bmi=" + bmi +
                ", bodyAge=" + bodyAge +
                ", weighingDate=" + weighingDate +
                ", indicators=" + indicators +
                ", exchanged=" + exchanged +
                '}';
    }
}
