/*
 * Keeps the scale's position as a pixel offset, mPosition, from value 0; the value is that offset
 * divided by the tick gap, rounded. Touch moves change the offset directly, and a release starts
 * either a Scroller fling or a snap, whose steps computeScroll feeds back through moveBy, the one
 * place that clamps the offset and reports value changes.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * Horizontal ruler of whole values from 0 to MAX_VALUE (minutes of sport). The value under the
 * middle mark is the current one; dragging or flinging the scale changes it, and the scale settles
 * on a whole value when it stops. Every change is reported to the OnValueChangeListener.
 */
public class RulerView extends View {

    private static final String TAG = "RulerView";

    private static final int MAX_VALUE = 300;
    /** A long tick with its number every LABEL_STEP values, a middle one halfway between. */
    private static final int LABEL_STEP = 10;

    /**
     * Pixel gap between neighbouring values, 10 dp; with density 3 it is 30 px, so value 50 lies
     * at offset 1500.
     */
    private float mSpace;
    private float mPosition;
    private int mValue;
    private float mLastX;
    /**
     * Scroller x already applied; each fling or snap starts its Scroller at 0, so this is reset to
     * 0 before one starts.
     */
    private int mLastScrollX;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mMinFlingVelocity;
    private Paint mTickPaint;
    private Paint mTextPaint;
    private Paint mIndicatorPaint;
    private OnValueChangeListener mValueChangeListener;

    public interface OnValueChangeListener {
        void onValueChange(int newVal);
    }

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mSpace = 10 * density;
        mScroller = new Scroller(context);
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTickPaint.setColor(0xff999999);
        mTickPaint.setStrokeWidth(density);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xff666666);
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint.setColor(0xffef8936);
        mIndicatorPaint.setStrokeWidth(2 * density);
    }

    public void setValueChangeListener(OnValueChangeListener listener) {
        mValueChangeListener = listener;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Moves the scale to a value without telling the listener.
     */
    public void setCurrentIndex(int index) {
        mScroller.forceFinished(true);
        // Out-of-range input is clamped, e.g. 350 becomes 300 and -5 becomes 0.
        mValue = Math.max(0, Math.min(MAX_VALUE, index));
        mPosition = mValue * mSpace;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (8 * mSpace), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float height = getHeight();
        // Only values within half a view width of the middle are drawn; with a 1080 px wide view,
        // mSpace 30 and offset 1500, that is 32 to 69.
        int first = Math.max(0, (int) ((mPosition - centerX) / mSpace));
        int last = Math.min(MAX_VALUE, (int) ((mPosition + centerX) / mSpace) + 1);
        float textY = height - mTextPaint.getTextSize() / 2;
        for (int v = first; v <= last; v++) {
            // Value v sits v gaps right of 0, shifted left by the offset, so the current value
            // lands on centerX: 540 + 50 × 30 − 1500 = 540.
            float x = centerX + v * mSpace - mPosition;
            float length;
            if (v % LABEL_STEP == 0) {
                length = height / 2;
                canvas.drawText(String.valueOf(v), x, textY, mTextPaint);
            } else if (v % (LABEL_STEP / 2) == 0) {
                length = height / 3;
            } else {
                length = height / 5;
            }
            canvas.drawLine(x, 0, x, length, mTickPaint);
        }
        canvas.drawLine(centerX, 0, centerX, height * 0.6f, mIndicatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            // A new touch stops any fling or snap, so the finger takes over at the current offset.
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag once it has started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Dragging left gives a positive distance and raises the value.
                moveBy(mLastX - event.getX());
                mLastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mLastScrollX = 0;
                if (Math.abs(velocity) > mMinFlingVelocity) {
                    // Velocity is negated so a leftward flick also raises the value; the wide
                    // bounds leave the clamping to moveBy.
                    mScroller.fling(0, 0, -velocity, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                } else {
                    settle();
                }
                invalidate();
                break;
        }
        return true;
    }

    private void moveBy(float distance) {
        // The offset stays within 0 and MAX_VALUE gaps; with mSpace 30, offset 44 rounds to value
        // 1 and 46 to 2, so the value switches halfway between ticks, and the listener hears only
        // real changes.
        mPosition = Math.max(0, Math.min(MAX_VALUE * mSpace, mPosition + distance));
        int value = Math.round(mPosition / mSpace);
        if (value != mValue) {
            mValue = value;
            if (mValueChangeListener != null) {
                mValueChangeListener.onValueChange(value);
            }
        }
        invalidate();
    }

    private void settle() {
        // Snap distance in whole pixels from the offset to the rounded value's tick; a distance
        // that rounds to 0 starts nothing.
        int distance = Math.round(mValue * mSpace - mPosition);
        if (distance != 0) {
            mLastScrollX = 0;
            mScroller.startScroll(0, 0, distance, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            moveBy(x - mLastScrollX);
            mLastScrollX = x;
            // At either end moveBy clamps every further step, so the scroll is ended there instead
            // of running on.
            boolean atEnd = mPosition == 0 || mPosition == MAX_VALUE * mSpace;
            if (mScroller.isFinished() || atEnd) {
                mScroller.forceFinished(true);
                // If the scroll stopped off the value's tick, a snap toward it is started.
                if (mPosition != mValue * mSpace) {
                    settle();
                }
            }
            postInvalidate();
        }
    }
}
