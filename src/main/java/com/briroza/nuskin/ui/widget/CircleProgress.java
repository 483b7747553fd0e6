/*
 * Draws a circular gauge. The outer ring is an open arc with the icon set in its bottom gap. The
 * inner ring is a full background circle with a progress arc on top. The title is drawn above the
 * centre, and the value with its unit below it. The constructor reads the color, texts and icon
 * from attributes, onMeasure derives the radii, bounding rectangles and text sizes from the view
 * size, and onDraw uses them. set() replaces the value and progress and triggers a redraw.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.briroza.common.utils.ImageUtils;
import com.briroza.nuskin.R;

public class CircleProgress extends View {
    private Paint mOutermostPaint, mProgressPaint, mTitlePaint, mValuePaint, mValueUnitPaint, mIconPaint, mProgressBackPaint;
    protected float mProgressRadius;// 内环的半径
    private RectF mProgressRectF;//内环大块
    protected float mOutermostRadius;// 外环的半径
    private RectF mOutermostRectF;//外环大块
    private int mCenterX;
    private int mCenterY;
    private String mTitle, mValue;
    private String mValueUnit;
    private float mTextSize;
    private int mProgressColor;
    /**
     * Used directly as the sweep angle in degrees, so 360 draws a full ring and half progress
     * needs 180.
     */
    private int mProgress;
    private Bitmap mIcon;
    private int mGap;

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress);
        // The progress arc, value and unit share this color, with 0xffef8936 when the attribute is
        // absent.
        mProgressColor = typedArray.getColor(1, 0xffef8936);
        mTitle = typedArray.getString(2);
        mValue = typedArray.getString(3);
        mValueUnit = typedArray.getString(4);
        Drawable icon = typedArray.getDrawable(0);
        // The icon is converted once here and then drawn as a bitmap on every frame.
        mIcon = ImageUtils.drawableToBitmap(icon);
        typedArray.recycle();
        init();
    }

    /**
     * progress is not clamped; values above 360 simply draw a full ring.
     */
    public void set(String value, int progress) {
        mValue = value;
        mProgress = progress;
        invalidate();
    }

    private void init() {
        // Stroke width for both inner rings. The outer paint keeps width 0, which Android draws as
        // a hairline.
        int size = getContext().getResources().getDimensionPixelOffset(R.dimen.dp_8);
        mGap = getContext().getResources().getDimensionPixelOffset(R.dimen.gap_grade_3);
        mProgressRectF = new RectF();
        mOutermostRectF = new RectF();
        mOutermostPaint = new Paint();
        mOutermostPaint.setDither(true);
        mOutermostPaint.setAntiAlias(true);
        mOutermostPaint.setStyle(Paint.Style.STROKE);
        mOutermostPaint.setColor(0xffc8c8c8);
        mProgressBackPaint = new Paint();
        mProgressBackPaint.setDither(true);
        mProgressBackPaint.setAntiAlias(true);
        mProgressBackPaint.setStrokeWidth(size);
        mProgressBackPaint.setStyle(Paint.Style.STROKE);
        mProgressBackPaint.setColor(0xffc8c8c8);
        mIconPaint = new Paint();
        mProgressPaint = new Paint();
        mProgressPaint.setDither(true);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStrokeWidth(size);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(mProgressColor);
        mTitlePaint = new Paint();
        mTitlePaint.setDither(true);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setColor(0xff87989a);
        mValuePaint = new Paint();
        mValuePaint.setDither(true);
        mValuePaint.setAntiAlias(true);
        mValuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mValuePaint.setColor(mProgressColor);
        mValueUnitPaint = new Paint();
        mValueUnitPaint.setDither(true);
        mValueUnitPaint.setAntiAlias(true);
        mValueUnitPaint.setColor(mProgressColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int min = Math.min(width, height);
        // Example: a 200x300 view gives min 200, an outer radius of 85 and an inner radius of
        // 69.7.
        mOutermostRadius = (float) (min * 0.85 / 2);
        mProgressRadius = (float) (mOutermostRadius * 0.82);
        mCenterX = width / 2;
        mCenterY = height / 2;
        mOutermostRectF.left = mCenterX - mOutermostRadius;
        mOutermostRectF.right = mCenterX + mOutermostRadius;
        mOutermostRectF.top = mCenterY - mOutermostRadius;
        mOutermostRectF.bottom = mCenterY + mOutermostRadius;
        mProgressRectF.left = mCenterX - mProgressRadius;
        mProgressRectF.right = mCenterX + mProgressRadius;
        mProgressRectF.top = mCenterY - mProgressRadius;
        mProgressRectF.bottom = mCenterY + mProgressRadius;
        // The inner diameter times 0.82, split three ways. With radius 69.7 this is about 38.1, so
        // the title is about 22.9 and the unit about 22.1.
        mTextSize = (float) (mProgressRadius * 2 * 0.82 / 3);
        mTitlePaint.setTextSize(0.6f * mTextSize);
        mValuePaint.setTextSize(mTextSize);
        mValueUnitPaint.setTextSize(mTextSize * 0.58f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 0 degrees points to 3 o'clock and angles grow clockwise. Starting at -255 (105 degrees)
        // and sweeping 330 degrees ends at 75 degrees, which leaves a 30-degree gap centred on the
        // bottom.
        canvas.drawArc(mOutermostRectF, -255, 330, false, mOutermostPaint);

        int left = mCenterX- mIcon.getWidth()/2;
        // The icon is centred on the bottom point of the outer ring, inside that gap.
        int top = (int) (mCenterY + mOutermostRadius - mIcon.getHeight()/2);
        canvas.drawBitmap(mIcon, left, top, mIconPaint);

        canvas.drawCircle(mCenterX, mCenterY, mProgressRadius, mProgressBackPaint);
        // -90 starts the progress at 12 o'clock.
        canvas.drawArc(mProgressRectF, -90, mProgress, false, mProgressPaint);
        int titleWidth = (int) mTitlePaint.measureText(mTitle);
        int titleHeight = (int) getFontHeight(mTitlePaint);
        // drawText takes the baseline as y, so the title's baseline is lifted by half its font
        // height and half the gap, which keeps it above the centre.
        canvas.drawText(mTitle, mCenterX - titleWidth / 2, mCenterY - titleHeight / 2 - mGap / 2, mTitlePaint);
        int valueWidth = (int) mValuePaint.measureText(mValue);
        int valueUnitWidth = (int) mValueUnitPaint.measureText(mValueUnit);

        // The value and the unit are centred together as one block.
        int txtLeft = mCenterX - (valueWidth + valueUnitWidth)/2;
        int valueHeight = (int) getFontHeight(mValuePaint);
        canvas.drawText(mValue, txtLeft, mCenterY + valueHeight / 2, mValuePaint);

        int valueUnitHeight = (int) getFontHeight(mValueUnitPaint);
        // The unit follows the value with a small gap/5 spacing, and its baseline is lowered by
        // gap/2.
        canvas.drawText(mValueUnit, txtLeft + valueWidth + mGap /5, mCenterY + valueUnitHeight / 2 + mGap /2, mValueUnitPaint);
    }

    public static float getFontHeight(Paint pFontPaint) {
        Paint.FontMetrics fm = pFontPaint.getFontMetrics();
        // ascent is negative, so this gives the full line height without extra leading.
        return fm.descent - fm.ascent;
    }
}
