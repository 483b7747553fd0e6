// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.interfaces.datasets.ILineDataSet
// (the members the chart stand-in draws from).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    String getLabel();
    int getEntryCount();
    Entry getEntryForIndex(int index);
    float getYMin();
    float getYMax();
    int getColor();
    float getLineWidth();
    boolean isDrawCirclesEnabled();
    float getCircleRadius();
    int getCircleColor();
    int getCircleHoleColor();
    boolean isDrawValuesEnabled();
    boolean isDrawFilledEnabled();
    int getFillColor();
    int getFillAlpha();
}
