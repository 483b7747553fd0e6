/*
 * Caps the list's height at three fifths of the display height during measurement, keeping the
 * parent's width spec, so a short list stays as tall as its rows and a long one scrolls.
 */
package com.briroza.common.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a bottom select dialog: it never grows taller than 3/5 of the screen.
 */
public class RecycleListView extends ListView {

    public RecycleListView(Context context) {
        super(context);
    }

    public RecycleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On a 1920-pixel-tall display this gives 1920 * 3 / 5 = 1152 pixels; multiplying before
        // dividing keeps the integer result exact in this case.
        int maxHeight = getResources().getDisplayMetrics().heightPixels * 3 / 5;
        // The parent's own height spec is dropped and replaced by this cap.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
