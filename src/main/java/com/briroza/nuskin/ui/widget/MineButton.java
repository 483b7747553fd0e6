/*
 * Builds a vertical button of an icon, a count and a title, taking the icon resource, count text
 * and title text from XML attributes in the constructor. The count is a ProgressButton, so it can
 * switch to a loading state or take new text later through showLoading and setCount. The icon is
 * an inner ImageView subclass that draws a small red dot when the outer isShowTips flag is set;
 * showTips changes that flag and redraws only the icon.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroza.common.utils.UnitUtils;
import com.briroza.nuskin.R;

/**
 * 我的界面的Button
 */
public class MineButton extends LinearLayout {

    /**
     * The count child, which shows a number or a loading state.
     */
    private ProgressButton mCount;
    /**
     * Read by Icon.onDraw to decide whether the red dot is drawn.
     */
    private boolean isShowTips;
    private Icon mIcon;
    private TextView mTitle;

    /**
     * icon id
     */
    private int mIconId;
    /**
     * 数量
     */
    private String mCountString;
    /**
     * 标题
     */
    private String mTitleString;

    public MineButton(Context context) {
        this(context, null);
    }

    public MineButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MineButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads indexes 0, 1 and 2 of R.styleable.MineButton as the count text, icon resource (0
        // when absent) and title text.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MineButton);

        mIconId = typedArray.getResourceId(1, 0);
        mCountString = typedArray.getString(0);
        mTitleString = typedArray.getString(2);

        // Recycling comes after every read, because the values have already been copied into
        // fields that the add methods use.
        typedArray.recycle();

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // The call order fixes the vertical order, with the icon on top, then the count, then the
        // title. These calls must follow the attribute reads, since each one reads a field filled
        // above.
        addIcon();
        addCount();
        addTitle();
    }

    /**
     * 添加Icon
     */
    private void  addIcon(){
        LayoutParams iconLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mIcon = new Icon(getContext());
        mIcon.setLayoutParams(iconLp);
        mIcon.setImageResource(mIconId);

        addView(mIcon);
    }

    /**
     * 添加Count
     */
    private void addCount(){
        mCount = new ProgressButton(getContext());

        final int gap = getContext().getResources().getDimensionPixelSize(R.dimen.gap_grade_1);
        final int minWidth = getContext().getResources().getDimensionPixelSize(R.dimen.dp_50);
        final int minHeight = getContext().getResources().getDimensionPixelSize(R.dimen.dp_25);
        final int fontSize = getContext().getResources().getDimensionPixelSize(R.dimen.E_title);

        LayoutParams countLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The same gap on all four sides keeps the count apart from the icon above and the title
        // below.
        countLp.setMargins(gap, gap, gap, gap);
        mCount.setLayoutParams(countLp);

        mCount.setBackgroundResource(R.drawable.round_semipermeable_no_line);
        // The minimum size keeps the rounded background the same size when the count text is short
        // or empty.
        mCount.setMinimumWidth(minWidth);
        mCount.setMinimumHeight(minHeight);
        mCount.setTextColor(0xffef8936);
        mCount.setTextSize(fontSize);

        mCount.setText(mCountString);

        addView(mCount);
    }

    /**
     * 添加Title
     */
    private void addTitle(){
        final int fontSize = getContext().getResources().getDimensionPixelSize(R.dimen.E_title);

        LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mTitle = new TextView(getContext());
        mTitle.setLayoutParams(titleLp);
        mTitle.setTextColor(0xffffffff);
        // The dimension is already in pixels, so it is set as COMPLEX_UNIT_PX.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        mTitle.setText(mTitleString);

        addView(mTitle);
    }

    /**
     * 显示loading刷新状态
     */
    public void showLoading(){
        mCount.showLoading();
    }

    /**
     * 设置显示数字
     * @param count 要显示的数字
     */
    public void setCount(String count){
        // Replaces whatever the count shows with the given text.
        mCount.setText(count);
    }

    public boolean isShowTips() {
        return isShowTips;
    }

    /**
     * Stores the flag and invalidates only the icon, because the dot is drawn in Icon.onDraw.
     */
    public void showTips(boolean isShowTips) {
        this.isShowTips = isShowTips;
        mIcon.invalidate();
    }

    /**
     * A non-static inner class, so onDraw can read the outer isShowTips directly.
     */
    private class Icon extends ImageView{

        private Paint    mPromt;
        private int mRadius;
        public Icon(Context context) {
            super(context);

            mRadius = UnitUtils.dip2px(context, 2);

            mPromt = new Paint();
            mPromt.setColor(Color.RED);
            mPromt.setAntiAlias(false);
            mPromt.setDither(false);

            // Adds two radii of padding on both sides. The right side makes room for the dot's
            // full diameter, and the left side keeps the image centred: a 2dp radius at 3x density
            // gives 6px, so 12px is added to each side.
            setPadding(getPaddingLeft() + 2 * mRadius,
                    getPaddingTop(),
                    getPaddingRight()  + 2 * mRadius,
                    getPaddingBottom());

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if(isShowTips){
                final int width = getWidth();
                final int height = getHeight();
                // The dot's centre is one radius in from the right edge at a quarter of the
                // height, so with width 90, height 60 and radius 6 it sits at (84, 15), inside the
                // reserved right padding.
                canvas.drawCircle(width - mRadius, (int)(height * 0.25), mRadius, mPromt);
            }

        }
    }

}
