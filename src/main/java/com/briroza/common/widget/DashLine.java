package com.briroza.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bright.common.R;

/**
 * A dashed line through the middle of the view, horizontal unless the view is taller than wide.
 */
public class DashLine extends View {

    private Paint mPaint;
    private Path mPath = new Path();

    public DashLine(Context context) {
        this(context, null);
    }

    public DashLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getResources().getColor(R.color.common_dash_line));
        mPaint.setStrokeWidth(density);
        mPaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 3 * density}, 0));
        // Dash effects on paths are not drawn by the hardware renderer on older systems.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        mPath.reset();
        if (height > width) {
            mPath.moveTo(width / 2f, 0);
            mPath.lineTo(width / 2f, height);
        } else {
            mPath.moveTo(0, height / 2f);
            mPath.lineTo(width, height / 2f);
        }
        canvas.drawPath(mPath, mPaint);
    }
}
