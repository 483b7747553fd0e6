/*
 * Sport option used for a button and for a recorded activity, with calorie and duration strings
 * normalised for display. getFormatTitle appends the tip in brackets in a smaller grey span.
 * computeKcal scales a per-minute calorie rate by seconds and a factor. Configure lists the type
 * codes, the matching KCAL_ rates and the oxygen flags.
 */
package com.briroza.nuskin.model;

import android.text.SpannableString;
import android.text.TextUtils;

import com.briroza.common.utils.MathUtils;
import com.briroza.common.utils.TextViewUtils;
import com.briroza.common.utils.Utils;

public class Sport {

    // 按钮 名字
    public String title;

    // 按钮下 小标签提示
    public String tip;

    // 按钮上 icon
    public int icon;

    //运动key
    public String type;

    public String id;
    /**
     * Calorie rate that computeKcal treats as per minute, because it divides the seconds by 60.
     */
    public float ruleKcal;
    //    运动类型：100计步
    public int sportsType;
    //    持续时间
    public String timeContinued;
    //    热量
    public String calorie;


    public int isOxygen;

    public String getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    /**
     * Empty text gives "0". Numeric text is rounded to no decimals through MathUtils. Text that
     * fails to parse is returned unchanged, because the exception is caught.
     */
    public String getCalorie() {
        if (TextUtils.isEmpty(calorie))
            return "0";
        else {
            try {
                return MathUtils.roundToString(Float.valueOf(calorie), 0, true);
            } catch (Exception e) {
                return calorie;
            }
        }
    }

    public String getTimeContinued() {
        if (TextUtils.isEmpty(timeContinued))
            return "0";
        return timeContinued;
    }

    /**
     * An empty title is set to "" in the field itself. With a tip, "Run" and "5km" become
     * "Run(5km)", and the span runs from index 3 to the end in colour 0xffc8c8c8. Its size is
     * textSize * 0.8 truncated, so 40 gives 32.
     */
    public SpannableString getFormatTitle(float textSize) {
        if (TextUtils.isEmpty(title))
            title = "";
        if (TextUtils.isEmpty(tip)) {
            return new SpannableString(title);
        } else {
            String tipShow = Utils.plusString(title, "(", tip, ")");

            return TextViewUtils.getColorAndSizeSpan(tipShow, title.length(), tipShow.length(), 0xffc8c8c8,
                    (int) (textSize * 0.8f));

        }
    }

    /**
     * @param timeSconeds 所用时间
     * @param ksFactor    系数
     */
    public String computeKcal(int timeSconeds, float ksFactor) {
        // Example: ruleKcal 6, 600 seconds and factor 1 give 6 * 600 * 1 / 60 = 60, rounded to no
        // decimals.
        return MathUtils.roundToString(ruleKcal * timeSconeds * ksFactor / 60f, 0, true);
    }

    public final static class Configure {

        public final static int TYPE_STEP = 100;
        public final static int TYPE_WALK = 1;
        public final static int TYPE_RUN = 2;
        public final static int TYPE_BIKE = 3;
        public final static int TYPE_DANCE = 4;
        public final static int TYPE_BALL = 5;
        public final static int TYPE_SWIM = 6;
        public final static int TYPE_FWC = 7;
        public final static int TYPE_PBZC = 8;
        public final static int TYPE_YOGA = 9;
        public final static int TYPE_ZL = 10;

        public final static float KCAL_WALK = 5.5f;
        public final static float KCAL_RUN = 12.7f;
        public final static float KCAL_BIKE = 8.4f;
        public final static float KCAL_DANCE = 4f;
        public final static float KCAL_BALL = 7f;
        public final static float KCAL_SWIM = 8f;
        public final static float KCAL_FWC = 33f;
        public final static float KCAL_PBZC = 20f;
        public final static float KCAL_ZL = 6f;
        public final static float KCAL_YOGA = 17.0f;

        public final static int OXYGEN = 0;
        public final static int NO_OXYGEN = 1;
    }
}
