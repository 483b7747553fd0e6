package com.briroza.common.utils;

import java.util.regex.Pattern;

/**
 * Mobile number checks per area, on the local number without the country code.
 */
public class PhoneNumberUtils {

    // Mainland China: 11 digits starting with 13-19.
    private static final Pattern CN = Pattern.compile("^1[3-9]\\d{9}$");
    // Hong Kong: 8 digits starting with 4-9.
    private static final Pattern HK = Pattern.compile("^[4-9]\\d{7}$");
    // Taiwan: 09 followed by 8 digits, or 9 and 8 digits without the leading 0.
    private static final Pattern TW = Pattern.compile("^0?9\\d{8}$");
    // Macau: 8 digits starting with 6.
    private static final Pattern MC = Pattern.compile("^6\\d{7}$");

    public static boolean isValidNumber(String number) {
        return matches(CN, number);
    }

    public static boolean isValidHKNumber(String number) {
        return matches(HK, number);
    }

    public static boolean isValidTWNumber(String number) {
        return matches(TW, number);
    }

    public static boolean isValidMCNumber(String number) {
        return matches(MC, number);
    }

    private static boolean matches(Pattern pattern, String number) {
        return number != null && pattern.matcher(number.trim()).matches();
    }
}
