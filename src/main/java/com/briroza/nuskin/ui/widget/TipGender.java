/*
 * Builds a horizontal form row for choosing a gender: a label on the left, a radio group in the
 * middle that takes the spare width, and an optional text on the right. The constructor copies the
 * TipEditText styleable attributes into fields and then adds the three children in that order, so
 * every field the label uses is set before addTip runs. The inner Tip class reads the outer fields
 * mTipWidth, mTipDrawable and isTipStrengthen when it is built, measured and drawn, so showTips
 * only has to change the flag and redraw the label. setGender and getSelectedGender map the radio
 * buttons to the numbers 1 and 0.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.briroza.common.utils.UnitUtils;
import com.briroza.nuskin.R;

public class TipGender extends LinearLayout{
    /**
     * Padding in dp; getDefaultPadding turns it into pixels, and it becomes the label's left
     * margin when the attribute is absent.
     */
    private static final int DEFAULT_PADDING = 8;

    private TextView mRightTip;
    private TextView mTip;
    private ImageView mIcon;


    private RadioGroup mGenderContent;
    
    private ImageView mArrow;

    private String mTipStr;
    private String mHintStr;
    private String mRightTipStr;

    private int mMinHeight;
    private int mTipWidth;
    /**
     * Holds a View visibility constant, GONE by default, applied to the right-hand text.
     */
    private int mRightVisibility;

    private int mIconResId;
    private int mArrowResId;

    private Drawable mInputRightDrawable;
    private int mInputMaxLength;
    private int mPadding;
    private int mInputGravity;
    private int mInputType;

    //是否可编辑
    private boolean isEditable;
    /**
     * When true, the label draws an extra "*" just after its text; showTips changes it at runtime.
     */
    private boolean isTipStrengthen;
    private Drawable mTipDrawable;

    public TipGender(Context context) {
        this(context, null);
    }
    public TipGender(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipGender(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by raw index, so each index must match the position of that
        // attribute in the TipEditText styleable declaration.
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.TipEditText);

        mTipStr = typedArray.getString(17);
        mRightTipStr = typedArray.getString(15);
        mHintStr = typedArray.getString(3);
        mRightVisibility = typedArray.getInt(16, View.GONE);
        isEditable = typedArray.getBoolean(5, true);
        isTipStrengthen = typedArray.getBoolean(18, false);

        mIconResId = typedArray.getResourceId(1, 0);
        mInputType= typedArray.getInt(6, InputType.TYPE_CLASS_TEXT);
        mMinHeight = typedArray.getDimensionPixelSize(2, getDefaultMinH());
        // Zero leaves the label at its natural width; any other value forces that exact pixel
        // width in Tip.onMeasure.
        mTipWidth = typedArray.getDimensionPixelSize(19, 0);
        mInputGravity = typedArray.getInt(8, Gravity.LEFT| Gravity.CENTER_VERTICAL);
        mArrowResId = typedArray.getResourceId(14,android.R.color.transparent);
        mPadding = typedArray.getDimensionPixelSize(13, getDefaultPadding());
        mInputRightDrawable = typedArray.getDrawable(9);
        mInputMaxLength = typedArray.getInt(4, 0);
        mTipDrawable = typedArray.getDrawable(1);

        // Every value has been copied into fields by now, so the array can be recycled before the
        // children are built.
        typedArray.recycle();

        setMinimumHeight(mMinHeight);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The order of these calls sets the left-to-right order: label, radio group, right-hand
        // text.
        addTip();
        addInput();
        addRightTip();
    }

    private int getDefaultMinH(){
        return getResources().getDimensionPixelSize(R.dimen.girdle_min_h);
    }

    private void addTip(){
        if(mTip == null){
            // The Tip constructor reads mTipDrawable, so the label can only be built after the
            // attributes are read.
            mTip = new Tip(getContext());
            mTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.D_title));
            mTip.setTextColor(getResources().getColor(R.color.text_color_light));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = mPadding;

            // The label is disabled so it shows its disabled state; it is shown only as text.
            mTip.setEnabled(false);
            mTip.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            mTip.setLayoutParams(params);

            mTip.setText(mTipStr);
        }

        addView(mTip);
    }
    private void addInput(){
        if(mGenderContent == null){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Weight 1 makes the radio group take whatever width the label and the right-hand text
            // leave.
            params.weight = 1;
            // Inflating with a null parent drops the layout params of the XML root, so they are
            // set on the next line; the layout's root must be a RadioGroup or the cast throws.
            mGenderContent = (RadioGroup) LayoutInflater.from(getContext()).inflate(R.layout.widget_tip_gener_radio,null);
            mGenderContent.setLayoutParams(params);
        }

        addView(mGenderContent);
    }

    private void addRightTip(){
        if(mRightTip == null){
            mRightTip = new AppCompatTextView(getContext());
            mRightTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.D_title));
            mRightTip.setTextColor(getResources().getColor(R.color.text_color_light));
            mRightTip.setEnabled(false);
            mRightTip.setGravity(Gravity.CENTER);
            mRightTip.setText(mRightTipStr);
            // Keeps the right-hand text at least 25dp wide, converted to pixels.
            int minWidth = UnitUtils.dip2px(getContext(),25);
            mRightTip.setMinWidth(minWidth);
            mRightTip.setVisibility(mRightVisibility);
        }
        addView(mRightTip);
    }


    /**
     * 设置tip 文本
     * @param tip 文本
     */
    public void setTipText(String tip){
        if(mTip != null){
            mTip.setText(tip);
        }
    }


    /**
     * Only 1 checks the boy button; any other value, such as 0 or 2, checks girl.
     */
    public void setGender(int gender){
        if(gender == 1) {
            mGenderContent.check(R.id.boy);
        }else{
            mGenderContent.check(R.id.girl);
        }
    }

    /**
     * Returns 1 only when boy is checked; girl, or no button checked at all, both return 0.
     */
    public int getSelectedGender(){
        if(mGenderContent.getCheckedRadioButtonId() == R.id.boy){
            return 1;
        }else{
            return 0;
        }
    }

    private class TipEdit extends AppCompatEditText{
        public TipEdit(Context context) {
            super(context);
        }

        public TipEdit(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TipEdit(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // When not editable, returning false leaves the touch unconsumed, so the field gets no
            // focus or cursor from it.
            if(isEditable){
                return super.onTouchEvent(event);
            }
            return false;
        }

    }

    /**
     * Label that keeps spare room on its right and can draw a star there.
     */
    private class Tip extends AppCompatTextView{

        private int mTextSize;

        private Paint mPromt;

        public Tip(Context context) {
            this(context, null);
        }

        public Tip(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Tip(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            // 13sp in pixels; used both for the star's text size and for the extra right padding.
            mTextSize = UnitUtils.sp2px(context, 13);
            mPromt = new Paint();
            mPromt.setColor(0xffef8936);
            mPromt.setAntiAlias(false);
            mPromt.setDither(false);
            mPromt.setTextSize(mTextSize);
            mPromt.setTextAlign(Paint.Align.CENTER);

            // Adds 1.5 times the star size to the right padding so the star fits after the text;
            // with mTextSize 39 the integer math adds 58 px.
            this.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight()+mTextSize*3/2, getPaddingBottom());

            int compoundPadding = getResources().getDimensionPixelOffset(R.dimen.gap_grade_3);

            // An icon from the attributes is placed left of the text, with a gap taken from a
            // dimension resource.
            if(mTipDrawable != null){
                setCompoundDrawablesWithIntrinsicBounds(mTipDrawable,null,null,null);
                setCompoundDrawablePadding(compoundPadding);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            //重新测量宽度
            int w = mTipWidth != 0 ?
                    MeasureSpec.makeMeasureSpec(mTipWidth, MeasureSpec.EXACTLY):
                    widthMeasureSpec;
            // Uses an exact spec of mTipWidth when one was given, otherwise the parent's own spec.
            super.onMeasure(w, heightMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if(isTipStrengthen){
                int width = this.getWidth();
                int height = this.getHeight();
                Rect rect = new Rect(0,0,width,height);

                // Centres the star's font box vertically: (height - (bottom - top)) / 2 - top;
                // with height 100, top -30 and bottom 8 this gives 31 + 30 = 61.
                int baseline = rect.top + (rect.bottom - rect.top - mPromt.getFontMetricsInt().bottom + mPromt.getFontMetricsInt().top) / 2
                        - mPromt.getFontMetricsInt().top;

                mPromt.setTextAlign(Paint.Align.CENTER);

                // The x position is the text's measured width plus a third of the star size plus
                // the left compound padding, which includes any icon, so the centred star lands
                // just after the text inside the reserved padding.
                canvas.drawText("*",getPaint().measureText(getText().toString())+mTextSize/3+getCompoundPaddingLeft(),baseline,mPromt);
            }
        }
    }

    private int getDefaultPadding(){
        return UnitUtils.dip2px(getContext(), DEFAULT_PADDING);
    }

    /**
     * invalidate makes the label run onDraw again, which reads the new flag.
     */
    public void showTips(boolean isTips){
        isTipStrengthen = isTips;
        mTip.invalidate();
    }
}
