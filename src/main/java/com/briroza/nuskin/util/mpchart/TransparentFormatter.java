/*
 * A y-axis formatter that returns an empty label for every value, hiding the labels on the axis it
 * is set on.
 */
package com.briroza.nuskin.util.mpchart;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class TransparentFormatter implements YAxisValueFormatter {

    private DecimalFormat mFormat;

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return "";
    }
}
