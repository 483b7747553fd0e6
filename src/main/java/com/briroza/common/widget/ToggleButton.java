/*
 * Draws an on/off switch on the canvas with no images. onDraw fills a rounded track inside the
 * padding in the on or off color, then puts a white circle at the right end when on and at the
 * left end when off. The single boolean mToggleOn is the whole state. A tap, toggleOn, toggleOff
 * and setToggle all set it through setToggle, which triggers a repaint. The preferred size is 50
 * by 30 dp.
 */
package com.briroza.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bright.common.R;

/**
 * An on/off switch: a rounded track with a round thumb on the right when on. A tap flips it.
 */
public class ToggleButton extends View implements View.OnClickListener {

    private boolean mToggleOn;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is its own click listener, so a host that calls setOnClickListener replaces the
        // flip on tap.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        setToggle(!mToggleOn);
    }

    public void toggleOn() {
        setToggle(true);
    }

    public void toggleOff() {
        setToggle(false);
    }

    public void setToggle(boolean on) {
        mToggleOn = on;
        invalidate();
    }

    /**
     * @return 1 when on, 0 when off
     */
    public int getToggleStateForInt() {
        return mToggleOn ? 1 : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Example: at density 2 it asks for 100 by 30*2 = 60 px. resolveSize keeps that for
        // wrap_content, takes an exact size as given, and caps it at an at-most limit.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the height as corner radius turns both ends of the track into semicircles.
        float radius = height / 2;
        mRect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
        mPaint.setColor(getResources().getColor(mToggleOn ? R.color.common_toggle_on : R.color.common_toggle_off));
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        // Example: height 60 gives radius 30 and inset 5, so the thumb has radius 25 and a 5 px
        // ring of track color shows around it.
        float inset = height / 12;
        // The centre sits one radius in from the end, so the thumb fills the rounded end of the
        // track.
        float cx = mToggleOn ? mRect.right - radius : mRect.left + radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, mRect.centerY(), radius - inset, mPaint);
    }
}
