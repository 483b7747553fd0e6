// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.charts.LineChart: a View that
// keeps the LineData it is given and draws it as plain lines (axes, grid, labels, circles, fill).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends View {
    private LineData mData;
    private boolean mDrawBorders;
    private int mBorderColor = Color.BLACK;
    private boolean mDrawGridBackground = true;
    private String mDescription = "Description";
    private String mNoDataText = "No chart data available.";
    private String mNoDataTextDescription;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10 * mDensity);
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    /** Drops the data; the no-data text shows again. */
    public void clear() {
        mData = null;
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    /**
     * Stored only: this stub handles no touches, so the touch, drag, scale and pinch zoom flags
     * change nothing, unlike MPAndroidChart, which pans and zooms the chart with them.
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }


    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }


    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }


    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }


    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (mData == null || mData.getYValCount() == 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText == null ? "" : mNoDataText, w / 2, h / 2, mPaint);
            if (mNoDataTextDescription != null) {
                canvas.drawText(mNoDataTextDescription, w / 2, h / 2 + mPaint.getTextSize() * 1.5f, mPaint);
            }
            return;
        }
        float text = mPaint.getTextSize();
        float left = mAxisLeft.isDrawLabelsEnabled() ? text * 4 : text;
        float right = w - (mAxisRight.isDrawLabelsEnabled() ? text * 4 : text);
        float top = text;
        float bottom = h - text * (mLegend.isEnabled() ? 3.5f : 2f);
        float min = mAxisLeft.getAxisMinimum(mData.getYMin());
        float max = mAxisLeft.getAxisMaximum(mData.getYMax());
        if (max <= min) {
            max = min + 1;
        }
        int xCount = Math.max(mData.getXVals().size(), 2);
        float xStep = (right - left) / (xCount - 1);

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
        // y grid lines and labels, evenly spaced over the range
        int labels = mAxisLeft.getLabelCount();
        mPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < labels; i++) {
            float value = min + (max - min) * i / (labels - 1);
            float y = bottom - (bottom - top) * i / (labels - 1);
            mPaint.setColor(mAxisLeft.getGridColor());
            mPaint.setStrokeWidth(mAxisLeft.getGridLineWidth() * mDensity);
            if (mAxisLeft.getGridLineWidth() > 0) {
                canvas.drawLine(left, y, right, y, mPaint);
            }
            drawAxisLabel(canvas, mAxisLeft, value, left - text / 2, y, Paint.Align.RIGHT);
            // The right labels reuse the left axis range, so both sides show the same values;
            // MPAndroidChart gives the right axis its own range, used by sets bound to it.
            drawAxisLabel(canvas, mAxisRight, value, right + text / 2, y, Paint.Align.LEFT);
        }
        // x grid lines and labels
        List<String> xVals = mData.getXVals();
        // Every x label is drawn, however crowded, unlike MPAndroidChart, which skips labels so
        // they don't overlap.
        for (int i = 0; i < xVals.size(); i++) {
            float x = left + xStep * i;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mXAxis.getGridColor());
            mPaint.setStrokeWidth(mXAxis.getGridLineWidth() * mDensity);
            if (mXAxis.getGridLineWidth() > 0) {
                canvas.drawLine(x, top, x, bottom, mPaint);
            }
            if (mXAxis.isDrawLabelsEnabled() && xVals.get(i) != null) {
                Paint.Align align = Paint.Align.CENTER;
                if (mXAxis.isAvoidFirstLastClippingEnabled() && xVals.size() > 1) {
                    align = i == 0 ? Paint.Align.LEFT : i == xVals.size() - 1 ? Paint.Align.RIGHT : align;
                }
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.BLACK);
                mPaint.setTextAlign(align);
                float y = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom + text * 1.3f : top - text * 0.3f;
                canvas.drawText(xVals.get(i), x, y, mPaint);
            }
        }
        drawAxisLine(canvas, mAxisLeft.getAxisLineColor(), mAxisLeft.getAxisLineWidth(), left, top, left, bottom);
        drawAxisLine(canvas, mAxisRight.getAxisLineColor(), mAxisRight.getAxisLineWidth(), right, top, right, bottom);
        float xLineY = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom : top;
        drawAxisLine(canvas, mXAxis.getAxisLineColor(), mXAxis.getAxisLineWidth(), left, xLineY, right, xLineY);
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mBorderColor);
            mPaint.setStrokeWidth(mDensity);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }

        for (ILineDataSet set : mData.getDataSets()) {
            drawDataSet(canvas, set, left, bottom, xStep, (bottom - top) / (max - min), min, text);
        }
        if (mLegend.isEnabled()) {
            drawLegend(canvas, left, h - text / 2);
        }
        if (mDescription != null && mDescription.length() > 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.BLACK);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, w - text / 2, h - text / 2, mPaint);
        }
    }

    private void drawAxisLabel(Canvas canvas, YAxis axis, float value, float x, float y, Paint.Align align) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(align);
        canvas.drawText(axis.getFormattedLabel(value), x, y + mPaint.getTextSize() / 3, mPaint);
    }

    private void drawAxisLine(Canvas canvas, int color, float width, float x1, float y1, float x2, float y2) {
        if (width <= 0) {
            return;
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width * mDensity);
        canvas.drawLine(x1, y1, x2, y2, mPaint);
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, float left, float bottom, float xStep,
                             float yScale, float min, float text) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        Path line = new Path();
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = left + xStep * e.getXIndex();
            float y = bottom - (e.getVal() - min) * yScale;
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                // Segments are always straight, because the set's cubic setting is never read
                // here, while MPAndroidChart draws curves when that setting is on.
                line.lineTo(x, y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(left + xStep * set.getEntryForIndex(count - 1).getXIndex(), bottom);
            fill.lineTo(left + xStep * set.getEntryForIndex(0).getXIndex(), bottom);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getFillColor());
            mPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mPaint);
            mPaint.setAlpha(255);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        canvas.drawPath(line, mPaint);
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = left + xStep * e.getXIndex();
            float y = bottom - (e.getVal() - min) * yScale;
            if (set.isDrawCirclesEnabled()) {
                float r = set.getCircleRadius() * mDensity;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, r, mPaint);
                mPaint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, r / 2, mPaint);
            }
            if (set.isDrawValuesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getColor());
                mPaint.setTextAlign(Paint.Align.CENTER);
                // Values are printed with String.valueOf, so 12.5f shows as 12.5, while
                // MPAndroidChart formats them through the set's value formatter.
                canvas.drawText(String.valueOf(e.getVal()), x, y - text / 2, mPaint);
            }
        }
    }

    private void drawLegend(Canvas canvas, float x, float y) {
        float text = mPaint.getTextSize();
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getLabel() == null) {
                continue;
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor());
            canvas.drawRect(x, y - text * 0.8f, x + text * 0.8f, y, mPaint);
            mPaint.setColor(Color.BLACK);
            canvas.drawText(set.getLabel(), x + text, y, mPaint);
            x += text * 2 + mPaint.measureText(set.getLabel());
        }
    }
}
