package com.briroza.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

    /**
     * Rounds half up to scale decimals, e.g. (2.25, 1) gives "2.3". The separator is always '.',
     * whatever the locale, so the text parses back with Double.valueOf.
     */
    public static String roundToString(double value, int scale) {
        return roundToString(value, scale, false);
    }

    /**
     * @param roundUp true rounds away from zero, so any started unit counts, e.g. (54.1, 0) gives "55"
     */
    public static String roundToString(double value, int scale, boolean roundUp) {
        return BigDecimal.valueOf(value).setScale(scale, roundUp ? RoundingMode.UP : RoundingMode.HALF_UP)
                .toPlainString();
    }
}
