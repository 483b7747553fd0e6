/*
 * Builds a horizontal form row: a label that can draw an asterisk, an input box or a read-only
 * marquee text in its place, and an optional right-hand tip. The constructor reads every option
 * from R.styleable.TipEditText into fields first and then adds the four children from left to
 * right, so the add methods and the inner classes depend on those fields already being set.
 * setInputEnable swaps between the input box and the marquee text, copying the text across.
 * TipEdit finds an ancestor three levels up once the row is attached, and while it has focus it
 * stops that ancestor from intercepting its touch events.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroza.common.utils.UnitUtils;
import com.briroza.common.widget.MarqueeTextView;
import com.briroza.nuskin.R;

public class PersonInfoItem extends LinearLayout {

    /**
     * The default label left margin, in dp; getDefaultPadding converts it to pixels.
     */
    private static final int DEFAULT_PADDING  = 8;

    private Tip           mTip;
    private TipEdit       mInput;
    private TextView      mRightTip;
    private MarqueeTextView mShowView;
    /**
     * When false, addInput removes the key listener so the box cannot be typed into.
     */
    private boolean       isEditable;
    /**
     * Read by Tip.onDraw to decide whether the asterisk is drawn; showTips changes it at runtime.
     */
    private boolean       isTipStrengthen;
    private String        mTipStr;
    private String        mRightTipStr;
    private String        mHintStr;
    private int           mPadding;
    private int           mPaddingLeft;
    private int           mMinHeight;
    //输入框相关
    private int           mInputType;
    private int           mInputBackground;
    private int           mInputGravity;
    private int           mInputHintTextColor;
    /**
     * A value of 0 means no length filter is installed.
     */
    private int           mInputMaxLength;
    private Drawable      mInputRightDrawable;
    //Tip 控制相关
    private int           mTipWidth;
    /**
     * A raw View visibility constant for the right tip, GONE when the attribute is missing.
     */
    private int           mRightVisibility;
    /**
     * A value of 0 keeps the input at the row's full height; a positive value fixes its line count
     * and lets its height wrap.
     */
    private int           mInputLines;
    /**
     * Read inside the Tip constructor, so it must be set before addTip runs.
     */
    private Drawable      mTipDrawable;
    private int           mInputTextSize;
    public PersonInfoItem(Context context) {
        this(context, null);
    }

    public PersonInfoItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PersonInfoItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The numbers are indexes into R.styleable.TipEditText; each read supplies its own default
        // for when the attribute is absent.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TipEditText);
        mTipStr = array.getString(17);
        mRightTipStr = array.getString(15);
        mHintStr = array.getString(3);
        mRightVisibility = array.getInt(16, GONE);
        isEditable = array.getBoolean(5, true);
        isTipStrengthen = array.getBoolean(18, false);
        mInputType = array.getInt(6, InputType.TYPE_CLASS_TEXT);
        mMinHeight = array.getDimensionPixelSize(2, getDefaultMinH());
        mTipWidth = array.getDimensionPixelSize(19, 0);
        mInputGravity = array.getInt(8, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mPadding = array.getDimensionPixelSize(13, getDefaultPadding());
        mInputRightDrawable = array.getDrawable(9);
        mInputMaxLength = array.getInt(4, 0);
        mInputBackground = array.getResourceId(7, R.drawable.tip_edit_input_bg);
        mTipDrawable = array.getDrawable(1);
        mInputLines = array.getInteger(12, 0);
        // Input text size and hint colour come from resources, not attributes, so they cannot be
        // overridden in XML.
        mInputTextSize = context.getResources().getDimensionPixelSize(R.dimen.D_title);
        mInputHintTextColor = context.getResources().getColor(R.color.text_color_hint);
        array.recycle();

        setMinimumHeight(mMinHeight);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The order sets the left-to-right layout: label, input, marquee text (hidden at first),
        // right tip.
        addTip();
        addInput();
        addShowView();
        addRightTip();
    }

    private int getDefaultMinH() {
        return getResources().getDimensionPixelSize(R.dimen.girdle_min_h);
    }

    /**
     * 添加Tip
     */
    private void addTip() {
        if (mTip == null) {
            mTip = new Tip(getContext());
            mTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.E_title));
            mTip.setTextColor(getResources().getColor(R.color.text_color_light));

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The label's only inset from the row's left edge; it defaults to 8dp.
            lp.leftMargin = mPadding;
            mTip.setEnabled(false);
            mTip.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mTip.setLayoutParams(lp);
            mTip.setText(mTipStr);

        }

        addView(mTip);
    }

    /**
     * 添加Input
     */
    private void addInput() {
        if (mInput == null) {
            mInput = new TipEdit(getContext());
            mInput.setId(R.id.person_item_input);
            LayoutParams lp;

            // A multi-line box wraps its height so it can grow with its lines, while a single box
            // fills the row height.
            if(mInputLines > 0){
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }else{
                lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }

            // Weight 1 lets the box take the width left over after the label and the right tip.
            lp.weight = 1;
            final int padding = UnitUtils.dip2px(getContext(), 5);
            lp.leftMargin  = padding;
            lp.rightMargin  = padding;
            lp.topMargin  = padding;
            lp.bottomMargin  = padding;

            mInput.setPadding(padding,padding,padding,padding);

            mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, mInputTextSize);
            mInput.setBackgroundResource(mInputBackground);
            mInput.setLayoutParams(lp);
            mInput.setGravity(mInputGravity);
            mInput.setHint(mHintStr);
            mInput.setHintTextColor(mInputHintTextColor);
            mInput.setInputType(mInputType);
            // Allows the text to wrap, so mInputLines can give a multi-line box. A password box
            // stays single-line, since setSingleLine(false) would drop its masking.
            if (!(mInput.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                // Not called for a password box, which keeps its masking.
                mInput.setSingleLine(false);
            }

            if(mInputLines > 0){
                mInput.setLines(mInputLines);
            }

            if(mInputMaxLength != 0){
                // With a maximum of 10, any input past ten characters is cut off by the filter.
                mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mInputMaxLength)});
            }

            if(mInputRightDrawable != null){
                // Sets only the right drawable, so the attribute's icon appears at the end of the
                // box.
                mInput.setCompoundDrawablesWithIntrinsicBounds(null, null, mInputRightDrawable, null);
            }

            if(!isEditable){
                // Without a key listener the text still shows but the keyboard cannot change it.
                mInput.setKeyListener(null);
            }

        }

        addView(mInput);

    }

    /**
     * 添加展示文本
     */
    private void addShowView(){
        if(mShowView == null){
            mShowView = new MarqueeTextView(getContext());
            mShowView.setId(R.id.person_item_show);

            // Uses the same weight, margins, padding, text size and gravity as the input, so
            // swapping the two keeps the row's layout.
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            final int padding = UnitUtils.dip2px(getContext(), 5);
            lp.leftMargin  = padding;
            lp.rightMargin  = padding;
            lp.topMargin  = padding;
            lp.bottomMargin  = padding;

            mShowView.setPadding(padding,padding,padding,padding);

            mShowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mInputTextSize);
            mShowView.setLayoutParams(lp);
            mShowView.setGravity(mInputGravity);
            // Hidden until setInputEnable(false) shows it in place of the input.
            mShowView.setVisibility(View.GONE);

            if(mInputRightDrawable != null){
                mShowView.setCompoundDrawablesWithIntrinsicBounds(null, null, mInputRightDrawable, null);
            }

        }

        addView(mShowView);
    }

    /**
     * 添加RightTip
     */
    private void addRightTip(){
        if(mRightTip == null){
            mRightTip = new AppCompatTextView(getContext());
            mRightTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.E_title));
            mRightTip.setTextColor(getResources().getColor(R.color.text_color_light));
            mRightTip.setEnabled(false);
            mRightTip.setGravity(Gravity.CENTER);
            mRightTip.setText(mRightTipStr);

            // A minimum of 30dp keeps a short or empty right tip from collapsing.
            final int minWith = UnitUtils.dip2px(getContext(), 30);

            mRightTip.setMinWidth(minWith);
            mRightTip.setVisibility(mRightVisibility);
        }

        addView(mRightTip);
    }

    /**
     * 设置输入框触发事件
     * @param l 事件
     */
    public void setInputListener(OnClickListener l){
        // Stops the first tap from being spent on gaining focus, so each tap goes straight to the
        // click listener.
        mInput.setFocusableInTouchMode(false);
        mInput.setOnClickListener(l);
    }

    /**
     * 设置焦点改变监听
     * @param l 监听
     */
    public void setFocusChangeListener(OnFocusChangeListener l){
        mInput.setOnFocusChangeListener(l);
    }

    /**
     * TipEdit.init runs here because the parent chain it walks only exists once the row is
     * attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mInput.init();
    }

    /**
     * 输入框是否可以输入
     * @param enable 是否可以输入
     */
    public void setInputEnable(boolean enable){
        if(enable) {
            mInput.setVisibility(VISIBLE);
            mShowView.setVisibility(GONE);
        }else{
            mInput.setVisibility(GONE);
            // Copies the current input text across before showing the read-only view, so both
            // views show the same value.
            mShowView.setText(mInput.getText());
            mShowView.setVisibility(VISIBLE);
        }
    }

    /**
     * 设置左侧Tip文字
     * @param text 文字
     */
    public void setTipText(String text){
        if(mTip != null){
            mTip.setText(text);
        }
    }

    public String getTipText(){
        if(mTip != null){
           return mTip.getText().toString();
        }

        // Returns an empty string when there is no label.
        return "";
    }

    /**
     * 设置输入框图标
     * @param res 资源ID
     */
    public void setInputIcon(@DrawableRes int res){
        final Drawable drawable = getContext().getResources().getDrawable(res);
        // This call sets all four drawables, so adding a left icon also removes any right icon,
        // including one from the attribute.
        mInput.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
    /**
     * 设置输入框图标
     * @param res 资源ID
     */
    public void setInputIconRight(@DrawableRes int res){
        final Drawable drawable = getContext().getResources().getDrawable(res);
        // Likewise sets all four, so any left icon is removed.
        mInput.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /**
     * 除输入框图标
     */
    public void removeInputIcon(){
        mInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * 设置输入框文字
     * @param text 文字
     */
    public void setInputText(@StringRes int text){
        // Takes a string resource id, unlike the String overload further down.
        mInput.setText(text);
    }

    /**
     * 设置输入框文字颜色
     * @param color 输入框颜色
     */
    public void setInputTextColor(@ColorRes int color){
        final ColorStateList colorStateList =  getResources().getColorStateList(color);
        mInput.setTextColor(colorStateList);
    }

    /**
     * 设置输入框文字大小
     * @param textSize 输入框文字大小
     */
    public void setInputTextSize(@DimenRes int  textSize){
        // Resolves the dimension resource to pixels and applies it as COMPLEX_UNIT_PX, avoiding a
        // second scaling.
        final float size = getResources().getDimensionPixelSize(textSize);
        mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }


    /**
     * 设置左侧Tip对齐方式
     * @param gravity 对齐方式
     */
    public void setTipGravity(int gravity){
        mTip.setGravity(gravity);
    }

    /**
     * 添加输入控制
     * @param watcher 监听器
     */
    public void addInputWatcher(TextWatcher watcher){
        mInput.addTextChangedListener(watcher);
    }

    /**
     * 获取焦点
     */
    public void getFocus() {
        mInput.requestFocus();
    }

    /**
     * 设置Input文本
     * @param text 设置Input文本
     */
    public void setInputText(String text){
        if(mInput != null){
            mInput.setText(text);
        }
    }

    /**
     * 设置input 的 hint
     *
     * @param hint 设置input 的 hint
     */
    public void setInputHint(String hint){
        if(mInput != null){
            mInput.setHint(hint);
        }
    }

    /**
     * 设置input 的 hint
     *
     * @param hint 设置input 的 hint
     */
    public void setInputHint(@StringRes int hint){
        if(mInput != null){
            mInput.setHint(hint);
        }
    }

    /**
     * 得到InputText
     * @return 文字
     */
    public String getInputText(){
        if(mInput != null){
            // Trims the text, so "  abc " returns "abc".
            return mInput.getText().toString().trim();
        }

        return null;
    }

    /**
     *得到默认padding
     * @return 默认padding
     */
    private int getDefaultPadding(){
        return UnitUtils.dip2px(getContext(), DEFAULT_PADDING);
    }

    /**
     * Tip 带*
     */
    private class Tip extends AppCompatTextView {

        private int       mTextSize;
        private Paint     mPromt;
        private Rect      mTargetRect;

        public Tip(Context context) {
            this(context, null);
        }

        public Tip(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Tip(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            // The asterisk's size, 13sp in pixels; the label's padding and the drawing offsets
            // below are derived from it.
            mTextSize = UnitUtils.sp2px(context, 13);

            mPromt = new Paint();
            mPromt.setColor(0xffef8936);
            mPromt.setAntiAlias(false);
            mPromt.setDither(false);
            mPromt.setTextSize(mTextSize);
            mPromt.setTextAlign(Paint.Align.CENTER);

            // Adds one and a half asterisk sizes of right padding as room for the mark, using
            // integer maths: a size of 39 adds 58 pixels.
            setPadding(getPaddingLeft(),
                    getPaddingTop(),
                    getPaddingRight() + mTextSize * 3 / 2,
                    getPaddingBottom());

            final int gap = getResources().getDimensionPixelOffset(R.dimen.gap_grade_3);
            mTargetRect = new Rect();

            if(mTipDrawable != null){
                setCompoundDrawablesWithIntrinsicBounds(mTipDrawable, null, null, null);
                setCompoundDrawablePadding(gap);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if(mTipWidth != 0){
                // Replaces the width spec from the parent with an exact one, so every row's label
                // has the same width.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(mTipWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int width = getWidth();
            if(isTipStrengthen){
                // Fills mTargetRect with the vertical bounds of the first line of text.
                getLineBounds(0, mTargetRect);

                //按第一行居中计算基线
                Paint.FontMetricsInt fontMetricsInt = mPromt.getFontMetricsInt();
                // Centres the asterisk's font box within the first line. With line top 10 and
                // bottom 60, and font top -36 and bottom 10, the sum is (50 - 10 - 36) / 2 + 36 =
                // 38, giving a baseline of 48.
                final int baseline = mTargetRect.top + ((mTargetRect.bottom - mTargetRect.top - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top);
                mPromt.setTextAlign(Paint.Align.CENTER);

                // Places the asterisk half its size to the right of the end of the first line,
                // counting the left drawable and its padding. A line right of 120, size 40 and
                // left compound padding 16 give x = 156.
                final float x = getLayout().getLineRight(0) + mTextSize/2 + getCompoundPaddingLeft();
                // If the mark would start past the view's edge, it is drawn one size in from the
                // right instead: width 150 gives x = 110.
                if(x > width){
                    canvas.drawText("*", width - mTextSize, baseline, mPromt);
                }else{
                    canvas.drawText("*", x, baseline, mPromt);
                }
            }
        }
    }

    /**
     * 调整滑动事件
     */
    private class TipEdit extends AppCompatEditText{

        private static final String TAG = "TipEdit";

        /**
         * The ancestor that may scroll, found once in init and reused for every touch.
         */
        private ViewParent mScrollParent;

        public TipEdit(Context context) {
            super(context);
        }

        public void init() {
            mScrollParent = getScrollParent();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            ViewParent scrollParent =  mScrollParent;
            // Only a focused box blocks the ancestor from intercepting, so a drag that starts on
            // an unfocused box can still scroll the ancestor.
            if(isFocused() && scrollParent != null){
                scrollParent.requestDisallowInterceptTouchEvent(true);

                // ACTION_MASK removes the pointer index bits; on ACTION_UP the ancestor may
                // intercept again.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    scrollParent.requestDisallowInterceptTouchEvent(false);
                }
            }else{
                Log.i(TAG, "onTouchEvent: not focused or  mScrollParent = " + mScrollParent);
            }
            return super.onTouchEvent(event);
        }

        /**
         * 得到ScrollParent
         * @return 找到ScrollParent
         */
        private ViewParent getScrollParent(){
            try{
                // Walks from this box to the row, then to the row's parent, then to that parent's
                // parent. A missing link throws a NullPointerException, which is caught and turned
                // into null.
                return getParent().getParent().getParent();
            }catch (Exception e){
                return null;
            }

        }
    }

    /**
     * 显示Tips
     * @param show 是否显示
     */
    public void showTips(boolean show){
        // Stores the flag read by Tip.onDraw and redraws only the label.
        isTipStrengthen = show;
        mTip.invalidate();
    }
}
