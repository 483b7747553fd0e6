/*
 * Draws a badge as wide as the screen: four concentric rings in one colour at rising opacity, a
 * centred value with its unit, a time line below, a title above and an icon above the title. The
 * constructor reads the colour, strings and icon from XML attributes before init builds the
 * paints, because init copies the colour into the text paints. onMeasure fixes the size and stores
 * the centre and the bounding square. onDraw draws the rings first and hands the innermost ring's
 * rectangle to drawInfo, which rescales every text paint to fit inside it. setInfo and set replace
 * the strings and request a redraw.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorRes;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.briroza.common.utils.ImageUtils;
import com.briroza.common.utils.MathUtils;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.R;

public class SportCircle extends View {
    private static final String TAG = "SportCircle";

    private int mCenterX;
    private int mCenterY;
    /**
     * Half of the smaller measured side. It is set only in onMeasure, and the ring widths in
     * drawCircle are fractions of it.
     */
    protected float mOutermostRadius;

    private TextPaint mTitlePaint;// title Paint
    private TextPaint mTimePaint;// time Paint
    private TextPaint mValuePaint;// value Paint
    private TextPaint mValueUnitPaint;
    private Paint mOutermostPaint;// outermost progress arc Paint
    private Paint mIconPaint;// icon Paint

    /**
     * Square around the circle, filled in onMeasure. drawCircle works on a copy, so this one keeps
     * the full outer bounds between draws.
     */
    private RectF mOutermostRectF;// outermost progress bar rect

    private Bitmap mIcon;// settings ICON
    private int mProgressColor;// color
    private String mTitle;// circle center top
    private String mTime;// 运动时长/配速
    private String mValue;// circle center bottom
    private String mValueUnit;// circle center bottom

    private int mProgress;// outer circle progress
    /**
     * Pixel spacing from a dimension resource, used between the value and its unit and between the
     * text rows.
     */
    private int mGap;

    /**
     * Reference size for the value paint. computeTextSize rescales from the paint's current size,
     * so this only seeds the first measurement.
     */
    private final float DEFAULT_TEXT_SIZE = 10;
    /**
     * Share of the inner ring's width kept free of text. The value and unit together use 72% of
     * it.
     */
    private final float PADDING_RATIO = 0.28f;
    private final float VALUE_UNIT_SCALE_RATIO = 0.5f;
    private final float TITLE_SCALE_RATIO = 0.4f;
    private final float TIME_SCALE_RATIO = 0.32f;

    private float mTextSize;

    public SportCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SportCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SportCircle);

        // Falls back to an opaque orange when the attribute is absent. All four rings and the
        // title, value and unit paints take this colour.
        mProgressColor = ta.getColor(R.styleable.SportCircle_progressColor, 0xffEF8936);
        mTitle = ta.getString(R.styleable.SportCircle_title);
        mTime = ta.getString(R.styleable.SportCircle_time);
        mValue = ta.getString(R.styleable.SportCircle_value);
        mValueUnit = ta.getString(R.styleable.SportCircle_valueUint);
        mIcon = ImageUtils.drawableToBitmap(ta.getDrawable(R.styleable.SportCircle_icon));

        ta.recycle();

        init();
    }

    /**
     * 设置信息
     */
    public void set(String value, int progress) {
        // Only mValue is read when drawing. invalidate must be called on the UI thread.
        mValue = value;
        mProgress = progress;
        invalidate();
    }

    private void init() {
        Context context = getContext();
        Resources resources = context.getResources();
        // Resolved once here. Later resource changes need a new view.
        mGap = resources.getDimensionPixelOffset(R.dimen.gap_grade_2);
        mOutermostRectF = new RectF();
        //outermost progress Paint
        mOutermostPaint = new Paint();
        mOutermostPaint.setDither(true);
        mOutermostPaint.setAntiAlias(true);
        // Stroke style makes drawArc paint a ring centred on the rectangle's edge, not a filled
        // disc.
        mOutermostPaint.setStyle(Paint.Style.STROKE);

        // icon
        mIconPaint = new Paint();

        // title paint
        mTitlePaint = new TextPaint();
        mTitlePaint.setDither(true);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setColor(mProgressColor);

        // value Paint
        mValuePaint = new TextPaint();
        mValuePaint.setDither(true);
        mValuePaint.setAntiAlias(true);
        mValuePaint.setColor(mProgressColor);
        mValuePaint.setTextSize(DEFAULT_TEXT_SIZE);

        // value unit Paint
        mValueUnitPaint = new TextPaint();
        mValueUnitPaint.setDither(true);
        mValueUnitPaint.setAntiAlias(true);
        mValueUnitPaint.setColor(mProgressColor);
        // The title and time paints get no size here. computeTextSize gives them one on each draw.
        mValueUnitPaint.setTextSize(DEFAULT_TEXT_SIZE * VALUE_UNIT_SCALE_RATIO);

        // time Paint
        mTimePaint = new TextPaint();
        mTimePaint.setDither(true);
        mTimePaint.setAntiAlias(true);
        // Only the time text is grey. The other text uses the progress colour.
        mTimePaint.setColor(color(R.color.nuskin_grey_text_color));
    }

    public void setInfo(String strTime, float calories) {
        // The time is wrapped in a formatted string resource. postInvalidate queues the redraw, so
        // this may be called off the UI thread.
        mTime = getContext().getString(R.string.link_sleep_time, strTime);
        mValue = MathUtils.roundToString(calories, 1);
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] screenSize = Utils.getScreenSize(getContext());
        int width = screenSize[0];
        // Height is always 4/5 of the screen width, whatever the parent asks. For a width of 1080
        // the height is 864.
        int height = 4 * width / 5;
        setMeasuredDimension(width, height);
        // Integer halving happens before the float conversion. For 1080×864 the radius is 432, the
        // centre is (540, 432) and the square runs 108..972 across and 0..864 down.
        mOutermostRadius = Math.min(width, height) / 2;
        Log.i(TAG, "onMeasure: mOutermostRadius = " + mOutermostRadius);

        mCenterX = width / 2;
        mCenterY = height / 2;
        mOutermostRectF.left = mCenterX - mOutermostRadius;
        mOutermostRectF.right = mCenterX + mOutermostRadius;
        mOutermostRectF.top = mCenterY - mOutermostRadius;
        mOutermostRectF.bottom = mCenterY + mOutermostRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rectF = drawCircle(canvas);
        // draw value, valueUnit, time, title, icon
        drawInfo(canvas, rectF);
    }

    private RectF drawCircle(Canvas canvas) {
        // draw progress circle
        RectF rectF = new RectF(mOutermostRectF);
        // Ring stroke widths for radius 432: 72, 54, 28.8 and a fixed 2 px.
        float width = mOutermostRadius / 6;
        float width1 = mOutermostRadius / 8;
        float width3 = mOutermostRadius / 15;
        float width4 = 2f;
        mOutermostPaint.setStrokeWidth(width);
        // Alphas 5, 50, 155 and 255 make the rings fade from a faint outer halo to a solid inner
        // line.
        setColorAndAlpha(mOutermostPaint, mProgressColor, 5);
        // Inset by half this stroke, so the ring's outer edge touches the bounding square. For
        // radius 432 the inset is 36.
        RectF newRect = computeCircleRectF(rectF, 0, width);
        canvas.drawArc(newRect, 0, 360, false, mOutermostPaint);

        mOutermostPaint.setStrokeWidth(width1);
        setColorAndAlpha(mOutermostPaint, mProgressColor, 50);
        // Each step insets by half the previous stroke plus half the new one, so the rings touch
        // without overlap. For radius 432 the total insets are 99, 140.4 and 155.8, leaving an
        // inner rectangle 552.4 wide.
        newRect = computeCircleRectF(newRect, width, width1);
        canvas.drawArc(newRect, 0, 360, false, mOutermostPaint);

        mOutermostPaint.setStrokeWidth(width3);
        setColorAndAlpha(mOutermostPaint, mProgressColor, 155);
        newRect = computeCircleRectF(newRect, width1, width3);
        canvas.drawArc(newRect, 0, 360, false, mOutermostPaint);

        mOutermostPaint.setStrokeWidth(width4);
        setColorAndAlpha(mOutermostPaint, mProgressColor, 255);
        newRect = computeCircleRectF(newRect, width3, width4);
        canvas.drawArc(newRect, 0, 360, false, mOutermostPaint);
        // The thin innermost ring's rectangle sets the area the text must fit.
        return newRect;
    }

    private void drawInfo(Canvas canvas, RectF rectF) {
        // Must run first: the widths measured below depend on the sizes it sets.
        computeTextSize(rectF);
        // measure value and value unit together
        float valueWidth =
                Layout.getDesiredWidth(mValue, mValuePaint) + mGap
                        + Layout.getDesiredWidth(mValueUnit, mValueUnitPaint);
        // draw value
        float valueX = mCenterX - valueWidth / 2;
        // The value and unit share one baseline, half a font height below the centre, so the value
        // sits roughly centred on the vertical middle.
        float valueY = mCenterY + getFontHeight(mValuePaint) / 2;
        canvas.drawText(mValue, valueX, valueY, mValuePaint);
        // The unit starts where the value ends plus the gap. Value, gap and unit are centred
        // together as one group.
        float valueUnitX = valueX + Layout.getDesiredWidth(mValue, mValuePaint) + mGap;
        canvas.drawText(mValueUnit, valueUnitX, valueY, mValueUnitPaint);


        // draw time
        float timeX = mCenterX - Layout.getDesiredWidth(mTime, mTimePaint) / 2;
        // The time baseline sits one time-font height plus two gaps under the value baseline.
        float timeY = valueY + getFontHeight(mTimePaint) + 2 * mGap;
        canvas.drawText(mTime, timeX, timeY, mTimePaint);

        // draw title
        float titleX = mCenterX - Layout.getDesiredWidth(mTitle, mTitlePaint) / 2;
        // The title baseline sits one title-font height above the centre.
        float titleY = mCenterY - getFontHeight(mTitlePaint);
        canvas.drawText(mTitle, titleX, titleY, mTitlePaint);

        // draw icon
        float iconX = mCenterX - mIcon.getWidth() / 2;
        // drawBitmap takes the top edge. The icon's top sits two title heights and two gaps above
        // the title baseline.
        float iconY = titleY - 2 * getFontHeight(mTitlePaint) - 2 * mGap;
        canvas.drawBitmap(mIcon, iconX, iconY, mIconPaint);
    }

    private void setColorAndAlpha(Paint paint, int color, int alpha) {
        // Out-of-range alpha is clamped to 0..255. The colour's own alpha is ignored, and only its
        // RGB is kept.
        alpha = Math.min(255, Math.max(0, alpha));
        paint.setARGB(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private int color(@ColorRes int res) {
        return getResources().getColor(res);
    }

    public static float getFontHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so this is the full text height from top to bottom, without extra
        // leading.
        return metrics.descent - metrics.ascent;
    }

    /**
     * Changes the given rectangle in place and returns it. Each side moves in by outW/2 + inW/2,
     * so the new stroke sits just inside the previous one.
     */
    private RectF computeCircleRectF(RectF rectF, float outW, float inW) {
        rectF.top = rectF.top + outW / 2f;
        rectF.left = rectF.left + outW / 2f;
        rectF.right = rectF.right - outW / 2f;
        rectF.bottom = rectF.bottom - outW / 2f;

        rectF.top = rectF.top + inW / 2f;
        rectF.left = rectF.left + inW / 2f;
        rectF.right = rectF.right - inW / 2f;
        rectF.bottom = rectF.bottom - inW / 2f;
        return rectF;
    }

    private void computeTextSize(RectF rectF) {
        Log.i(TAG, "computeTextSize: rectF = " + rectF);
// set text size of the max len of text
        if (TextUtils.isEmpty(mValue)) mValue = "";
        if (TextUtils.isEmpty(mValueUnit)) mValueUnit = "";
        // Values shorter than five characters are measured as "0000", so short numbers don't grow
        // huge. Longer values are measured as they are.
        String maxText = mValue.length() < 5 ? "0000" : mValue;
        float len = Layout.getDesiredWidth(maxText, mValuePaint)
                + Layout.getDesiredWidth(mValueUnit, mValueUnitPaint);
        float width = rectF.width() * (1 - PADDING_RATIO);
        // Text width grows in proportion to text size, so scaling the current size by
        // target/measured width makes the text fill the target. Example: a target of 552.4 × 0.72
        // ≈ 397.7 and a measured 40 at size 10 give size ≈ 99.4.
        float maxTextSize = width / len * mValuePaint.getTextSize();
        mValuePaint.setTextSize(maxTextSize);
        // The other paints follow in fixed proportion to the value size: unit 0.5, title 0.4, time
        // 0.32. For 99.4 that is 49.7, 39.8 and 31.8.
        mValueUnitPaint.setTextSize(maxTextSize * VALUE_UNIT_SCALE_RATIO);
        mTitlePaint.setTextSize(maxTextSize * TITLE_SCALE_RATIO);
        mTimePaint.setTextSize(maxTextSize * TIME_SCALE_RATIO);
    }
}
