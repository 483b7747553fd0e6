/*
 * Styles MPAndroidChart LineCharts in one shared look. initNuskinChart turns off touch, drag,
 * scaling, legend and description and draws a thin border. initAxis styles the grid and sets the y
 * range. The shorter initAxis overloads fill in a "%" unit and one decimal. initAxis ends with
 * invalidate so the new axes are drawn; initNuskinChart does not redraw by itself.
 */
package com.briroza.nuskin.util.mpchart;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.briroza.nuskin.R;

public class ChartUtils {

    private static final String TAG = "ChartUtils";

    // 坐标轴上网格，粗细和颜色
    public static final float AXIS_WIDTH = 0.8f;
    public static final int AXIS_COLOR = 0x88C8C8C8;
    // y坐标轴上最多显示5个label
    public static final int MAX_Y_LABAL = 5;

    public static void initNuskinChart(Context context,
                                       LineChart chart) {
        // 是否话边框线
        chart.setDrawBorders(true);
        // 设置边框线颜色
        chart.setBorderColor(AXIS_COLOR);

        // 是否话网格线
        chart.setDrawGridBackground(false);

        // 去掉标注
        chart.setDescription("");

        // 设置没有数据的时候的text
        chart.setNoDataText("");
        // With the no-data text left empty, only the description from the no_value string resource
        // is shown when the chart has no data.
        chart.setNoDataTextDescription(context.getString(R.string.no_value));

        // 设置是否可以触摸
        chart.setTouchEnabled(false);

        // 是否可以拖拽
        chart.setDragEnabled(false);

        // 是否可以缩放 x和y轴, default: true
        chart.setScaleEnabled(false);

        // 如果disable，x,y轴可以分开缩放。default false
        chart.setPinchZoom(false);

        // 设置legend不可用
        Legend legend = chart.getLegend();
        legend.setEnabled(false);
    }

    public static void initAxis(LineChart chart, float max, float min) {
        initAxis(chart, max, min, "%");
    }

    public static void initAxis(LineChart chart, float max, float min,
                                String unitText) {
        initAxis(chart, max, min, unitText, 1);
    }

    public static void initAxis(LineChart chart, float max, float min,
                                String unitText, int decimals) {
        // Pads the range by scaling: max 50 and min 10 become 60 and 8. With negative values each
        // bound moves the other way, e.g. a min of -20 becomes -16.
        max = max * 1.2f;
        min = min * 0.8f;
        Log.i(TAG, "initAxis: max = " + max + " , min = " + min);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGridColor(AXIS_COLOR);
        xAxis.setGridLineWidth(AXIS_WIDTH);
        xAxis.setAxisLineColor(AXIS_COLOR);
        xAxis.setAxisLineWidth(AXIS_WIDTH);
        xAxis.setAvoidFirstLastClipping(true);

        // 设置Y轴
        YAxis left = chart.getAxisLeft();
        left.setStartAtZero(false);
        left.setAxisMaxValue(max);
        left.setAxisMinValue(min);
        // Forcing five labels spreads them evenly over the range, so 8 to 60 gives 8, 21, 34, 47
        // and 60.
        left.setLabelCount(MAX_Y_LABAL, true);
        left.setValueFormatter(new MatcherFormatter(unitText, decimals));
        left.setGridColor(AXIS_COLOR);
        left.setGridLineWidth(AXIS_WIDTH);

        left.setAxisLineColor(AXIS_COLOR);
        left.setAxisLineWidth(AXIS_WIDTH);
        // 设置右边的y轴
        YAxis right = chart.getAxisRight();
        right.setStartAtZero(false);
        right.setAxisMaxValue(max);
        right.setAxisMinValue(min);
        right.setLabelCount(MAX_Y_LABAL, true);
        right.setDrawLabels(false);
        right.setGridColor(Color.TRANSPARENT);
        right.setGridLineWidth(0);

        right.setAxisLineColor(AXIS_COLOR);
        right.setAxisLineWidth(AXIS_WIDTH);

        chart.invalidate();
    }
}
