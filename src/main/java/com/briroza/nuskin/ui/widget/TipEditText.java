/*
 * Builds a horizontal form row in code: an optional left icon, a fixed tip label, an input that
 * fills the remaining width, and a right arrow image. The constructor reads every XML attribute
 * first, then adds the children in their left-to-right order: icon, tip, input, arrow. Public
 * setters forward to these children. The input and arrow setters rely on those children, which the
 * constructor always creates. showTips sets a flag shared with the inner views; Icon and Tip read
 * it in onDraw to paint a small red dot.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroza.common.utils.UnitUtils;
import com.briroza.nuskin.R;

/**
 * <b>Description</b>
 * TipEditText
 */
public class TipEditText extends LinearLayout {

    /**
     * In dp. getDefaultPadding converts it to pixels for the tip's left margin.
     */
    private static final int DEFAULT_PADDING = 8;

    private String mHintStr;// hint
    /**
     * Holds a View visibility constant applied to the arrow. The default is GONE, so the arrow
     * takes no space unless the attribute asks for it.
     */
    private int mRightVisibility;// right arrow visibility
    private String mTipStr;// tip
    private int mIconResId;// left icon
    private boolean isEditable;// if is editable
    private int mInputType;// input type
    private int mMinHeight;// min height
    private int mInputGravity;// input text gravity
    private int mArrowResId;// arrow right icon
    private int mPadding;// title padding left
    private int mInputTextSize;// input text size
    /**
     * 0 means no length filter is installed.
     */
    private int mInputMaxLength;// input text max length
    private int mInputColor;// color

    private TextView mTip;
    private ImageView mIcon;
    private ImageView mArrow;
    private EditText mInput;

    /**
     * Shared by the Icon and Tip inner classes, which read it while drawing.
     */
    private boolean showTips;

    public TipEditText(Context context) {
        this(context, null);
    }

    public TipEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TipEditText);
        mTipStr = ta.getString(R.styleable.TipEditText_tipStr);
        mHintStr = ta.getString(R.styleable.TipEditText_hint);
        // Read with the input type, gravity and sizes before any child is built, since the add
        // methods apply them at creation.
        mRightVisibility = ta.getInt(R.styleable.TipEditText_rightImgVisibility, View.GONE);
        isEditable = ta.getBoolean(R.styleable.TipEditText_isEditable, true);
        mIconResId = ta.getResourceId(R.styleable.TipEditText_iconImg, 0);
        mInputType = ta.getInt(R.styleable.TipEditText_inputType, InputType.TYPE_CLASS_TEXT);
        mMinHeight = ta.getDimensionPixelSize(R.styleable.TipEditText_minHeight,
                getDefaultMinH());
        mInputGravity = ta.getInt(R.styleable.TipEditText_inputGravity,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mArrowResId = ta.getResourceId(R.styleable.TipEditText_arrowResId,
                R.drawable.arrow_right);
        mPadding = ta.getDimensionPixelSize(R.styleable.TipEditText_padding, getDefaultPadding());
        // Defaults to 0, so the input has no length limit unless the attribute is set.
        mInputMaxLength = ta.getInt(R.styleable.TipEditText_inputMaxLength, 0);
        mInputColor = ta.getInt(R.styleable.TipEditText_inputTextColor, getColor(R.color.text_color));
        mInputTextSize = ta.getDimensionPixelSize(R.styleable.TipEditText_inputTextSize,
                getDimension(R.dimen.D_title));
        ta.recycle();

        // The row grows taller than this when its children need more room, but never shorter.
        setMinimumHeight(mMinHeight);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // addView order sets the on-screen order in this horizontal layout.
        addIcon();
        addTip();
        addInput();
        addArrow();
    }

    private int getDefaultMinH() {
        return getResources().getDimensionPixelSize(R.dimen.girdle_min_h);
    }

    /**
     * Inner, non-static class so onDraw can read the outer showTips flag. Creating one needs a
     * TipEditText instance.
     */
    public class Icon extends AppCompatImageView {
        private int mRadius;
        private Paint mPromt;

        public Icon(Context context) {
            super(context);
            mRadius = UnitUtils.dip2px(context, 3);
            mPromt = new Paint();
            mPromt.setColor(Color.RED);
            mPromt.setAntiAlias(false);
            mPromt.setDither(false);

            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();

            // Widens the right padding by 1.8 radii, so the dot drawn in the right corner has room
            // beside the image. With a 6 px radius it adds 10 px after truncation.
            setPadding(paddingLeft, paddingTop, (int) (paddingRight + mRadius * 1.8), paddingBottom);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (showTips) {
                int w = getWidth();
                int h = getHeight();
                // The dot's centre sits one radius in from the right edge, about a quarter down
                // the view. This puts it in the top-right corner of the image.
                canvas.drawCircle(w - mRadius, (int) (h * 0.27), mRadius, mPromt);
            }
        }
    }

    /**
     * Same red-dot behaviour as Icon, for a text view. It reserves two radii of padding and puts
     * the dot 25% down.
     */
    private class Tip extends AppCompatTextView {
        private int mRadius;
        private Paint mPromt;

        public Tip(Context context) {
            this(context, null);
        }

        public Tip(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Tip(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            mRadius = UnitUtils.dip2px(context, 3);
            mPromt = new Paint();
            mPromt.setColor(Color.RED);
            mPromt.setAntiAlias(false);
            mPromt.setDither(false);

            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();

            setPadding(paddingLeft, paddingTop, paddingRight + mRadius * 2, paddingBottom);
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (showTips) {
                int w = getWidth();
                int h = getHeight();
                canvas.drawCircle(w - mRadius, (int) (h * 0.25), mRadius, mPromt);
            }
        }
    }

    private void addIcon() {
        // The icon is created only when an icon resource was given. Otherwise mIcon stays null and
        // getIconView returns null.
        if (mIcon == null) {
            if (mIconResId != 0) {
                mIcon = new Icon(getContext());
                LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mIcon.setLayoutParams(lp);
                mIcon.setImageResource(mIconResId);
                mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addView(mIcon);
            }
        }
    }

    /**
     * add tip text
     */
    private void addTip() {
        if (mTip == null) {
            mTip = new AppCompatTextView(getContext());
            mTip.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.D_title));
            mTip.setTextColor(getResources().getColor(R.color.text_color_light));
            // MATCH_PARENT height with centred gravity keeps the label vertically centred in the
            // row.
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.leftMargin = mPadding;
            // Disabled so the label does not act as an interactive view. Its colour is a single
            // value, so the disabled state doesn't change how it looks.
            mTip.setEnabled(false);
            mTip.setGravity(Gravity.CENTER);
            mTip.setLayoutParams(lp);
            mTip.setText(mTipStr);
        }
        addView(mTip);
    }

    /**
     * add input text
     */
    private void addInput() {
        if (mInput == null) {
            // TipEdit blocks touch handling when the row is not editable.
            mInput = new TipEdit(getContext());
            // A transparent background and zero padding remove the usual edit box frame, so the
            // text lines up with the rest of the row.
            mInput.setBackgroundResource(android.R.color.transparent);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // With WRAP_CONTENT width and weight 1, the input takes all the width left after the
            // icon, tip and arrow.
            lp.weight = 1;
            lp.leftMargin = UnitUtils.dip2px(getContext(), 10);
            mInput.setPadding(0, 0, 0, 0);
            // Disabling alone may still let the field react to touches, so TipEdit also refuses
            // them when isEditable is false.
            mInput.setEnabled(isEditable);
            mInput.setLayoutParams(lp);
            mInput.setGravity(mInputGravity);
            mInput.setHint(mHintStr);
            mInput.setInputType(mInputType);
            mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, mInputTextSize);
            mInput.setTextColor(mInputColor);
            if (mInputMaxLength != 0) {
                // This replaces any filters already set on the input with just the length limit.
                InputFilter[] inputFilters = {new InputFilter.LengthFilter(mInputMaxLength)};
                mInput.setFilters(inputFilters);
            }
        }
        addView(mInput);
    }

    /**
     * add arrow right
     */
    private void addArrow() {
        if (mArrow == null) {
            mArrow = new ImageView(getContext());
            mArrow.setImageResource(mArrowResId);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.rightMargin = UnitUtils.dip2px(getContext(), 8);
            lp.leftMargin = UnitUtils.dip2px(getContext(), 8);
            mArrow.setLayoutParams(lp);
            mArrow.setScaleType(ImageView.ScaleType.CENTER);
            // The visibility is set here. setArrowImage changes only the image later, not the
            // visibility.
            mArrow.setVisibility(mRightVisibility);
        }
        addView(mArrow);
    }

    /**
     * Returns null when no icon resource was given in XML.
     */
    public ImageView getIconView() {
        return mIcon;
    }

    public void setTipText(@StringRes int string) {
        if (mTip != null) mTip.setText(string);
    }

    public void setTipText(String string) {
        if (mTip != null) mTip.setText(string);
    }

    public void setInputIcon(@DrawableRes int image){
        Drawable drawable = getContext().getResources().getDrawable(image);
        // Replaces all compound drawables, so any right-side icon set before is removed.
        mInput.setCompoundDrawablesWithIntrinsicBounds(drawable , null , null , null);
    }

    public void setInputIconRight(@DrawableRes int image){
        Drawable drawable = getContext().getResources().getDrawable(image);
        // Puts the icon at the end of the input and clears any left icon.
        mInput.setCompoundDrawablesWithIntrinsicBounds(null , null , drawable , null);
    }

    public void removeInputIcon(){
        mInput.setCompoundDrawablesWithIntrinsicBounds(null , null , null , null);
    }

    public void setInputText(@StringRes int string) {
        mInput.setText(string);
    }

    public void setInputTextColor(@ColorRes int color) {
        // Resolved as a colour state list, so selector resources can change the colour by state.
        ColorStateList colors = getResources().getColorStateList(color);
        mInput.setTextColor(colors);
    }

    public void setInputTextSize(@DimenRes int dimension) {
        // The dimension is converted to whole pixels and applied in px, so it is not scaled by
        // density a second time.
        float size = getResources().getDimensionPixelSize(dimension);
        mInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void addInputWatcher(TextWatcher watcher) {
        mInput.addTextChangedListener(watcher);
    }

    private class TipEdit extends AppCompatEditText {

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
            // When not editable, returning false leaves the touch unhandled, so it goes to the
            // parent row, for example to a click listener set on the TipEditText.
            if (isEditable) {
                return super.onTouchEvent(event);
            }else {
                return false;
            }
        }
    }


    public void setArrowImage(@DrawableRes int image) {
        mArrow.setImageResource(image);
    }

    public void setInputText(String string) {
        if (mInput != null) mInput.setText(string);
    }

    public void setInputHint(String string) {
        if (mInput != null) mInput.setHint(string);
    }

    public void setInputHint(@StringRes int string) {
        if (mInput != null) mInput.setHint(string);
    }

    public String getInputText() {
        // Returns the text as it is now, converted from the Editable to a String.
        if (mInput != null) return mInput.getText().toString();
        return null;
    }

    public void showTips(boolean showTips) {
        // Only the icon is redrawn here. Any other view reading this flag picks it up at its next
        // redraw.
        this.showTips = showTips;

        // the icon only exists when an icon resource was given
        if (mIcon != null) mIcon.invalidate();
    }

    private int getDefaultPadding() {
        // The default left margin of the tip label: 8 dp in pixels.
        return UnitUtils.dip2px(getContext(), DEFAULT_PADDING);
    }

    private int getColor(int color) {
        return getResources().getColor(color);
    }

    /**
     * Returns whole pixels, which the constructor uses as the default input text size.
     */
    private int getDimension(int dimension) {
        return getResources().getDimensionPixelSize(dimension);
    }
}
