package com.briroza.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {

    /**
     * Joins the parts as StringBuilder.append would; an array part adds its elements in order,
     * so plusString("(", new String[]{"a", "b"}, ")") gives "(ab)".
     */
    public static String plusString(Object... parts) {
        StringBuilder builder = new StringBuilder();
        append(builder, parts);
        return builder.toString();
    }

    private static void append(StringBuilder builder, Object[] parts) {
        if (parts == null) {
            builder.append((Object) null);
            return;
        }
        for (Object part : parts) {
            if (part instanceof Object[]) {
                append(builder, (Object[]) part);
            } else {
                builder.append(part);
            }
        }
    }

    /**
     * @return {width, height} of the display in pixels
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
