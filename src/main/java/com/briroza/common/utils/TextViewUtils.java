/*
 * Builds SpannableStrings in which the characters [start, end) get a colour, and optionally an
 * absolute pixel size. The spans are exclusive at both ends, so text inserted at either edge stays
 * unstyled.
 */
package com.briroza.common.utils;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

public class TextViewUtils {

    /**
     * Colours the characters [start, end) of text.
     */
    public static SpannableString getForegroundColorSpan(String text, int start, int end, int color) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * The colour resource is resolved to a colour value through the context's resources before the
     * span is made.
     */
    public static SpannableString getForegroundColorSpan(Context context, String text, int start, int end, @ColorRes int colorRes) {
        return getForegroundColorSpan(text, start, end, context.getResources().getColor(colorRes));
    }

    /**
     * Colours [start, end) of text and sets its size in pixels.
     */
    public static SpannableString getColorAndSizeSpan(String text, int start, int end, int color, int sizePx) {
        SpannableString span = getForegroundColorSpan(text, start, end, color);
        // The size span covers the same range as the colour span, e.g. ("Total 42", 6, 8, red, 48)
        // draws "42" in red at 48 px.
        span.setSpan(new AbsoluteSizeSpan(sizePx), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
