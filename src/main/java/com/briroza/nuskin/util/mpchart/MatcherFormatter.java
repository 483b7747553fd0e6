/*
 * Formats y-axis values with DecimalFormat and appends a unit, such as "%", to each label.
 */
package com.briroza.nuskin.util.mpchart;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.briroza.common.utils.Utils;

import java.text.DecimalFormat;

public class MatcherFormatter implements YAxisValueFormatter {

    /**测试结果格式化字符串的头部 */
    public static final String FORMAT_HEADER = "###,###,###,##0";

    private String mUnit;
    private DecimalFormat mFormat;

    public MatcherFormatter(String unit) {
        mUnit = unit;
        mFormat = new DecimalFormat(Utils.plusString(FORMAT_HEADER, ".#"));
    }

    /**
     * Builds the pattern from the grouped integer part plus `decimals` optional digits. For
     * example, decimals 2 gives "###,###,###,##0.##", so in an English locale 1234.567 prints as
     * 1,234.57 and 3.5 prints as 3.5. Zero or negative decimals print whole numbers.
     */
    public MatcherFormatter(String unit, int decimals) {
        mUnit = unit;
        String format;
        if (decimals > 0) {
            format = Utils.plusString(
                    Utils.plusString(FORMAT_HEADER, "."),
                    generateString(decimals, "#"));
        } else {
            format = FORMAT_HEADER;
        }
        mFormat = new DecimalFormat(format);
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return Utils.plusString(mFormat.format(value), mUnit);
    }

    /**
     * Repeats s count times. A count of 0 or less returns an empty string.
     */
    public static String generateString(int count, String s) {
        String result = "";
        for (int i = 0; i < count; i++) {
            result = Utils.plusString(result, s);
        }

        return result;
    }
}
