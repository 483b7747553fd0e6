// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.components.YAxis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends AxisBase {
    private boolean mStartAtZero = true;
    private float mAxisMaximum = Float.NaN;
    private float mAxisMinimum = Float.NaN;
    private int mLabelCount = 6;
    private YAxisValueFormatter mFormatter;

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaximum = max;
    }

    public void setAxisMinValue(float min) {
        mAxisMinimum = min;
    }

    /** Count is kept between 2 and 25 as the library does; labels are always evenly spaced here. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
    }

    public int getLabelCount() {
        return mLabelCount;
    }


    public void setValueFormatter(YAxisValueFormatter f) {
        mFormatter = f;
    }

    /** Without a formatter, values print with one decimal. */
    public String getFormattedLabel(float value) {
        if (mFormatter != null) {
            return mFormatter.getFormattedValue(value, this);
        }
        return String.format(java.util.Locale.US, "%.1f", value);
    }

    /** Range start: the set minimum, or the data minimum (or 0 when starting at zero). */
    public float getAxisMinimum(float dataMin) {
        if (!Float.isNaN(mAxisMinimum)) {
            return mAxisMinimum;
        }
        return mStartAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    public float getAxisMaximum(float dataMax) {
        return Float.isNaN(mAxisMaximum) ? dataMax : mAxisMaximum;
    }
}
