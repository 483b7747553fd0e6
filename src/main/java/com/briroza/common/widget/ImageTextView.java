package com.briroza.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bright.common.R;

/**
 * An icon with a text label (below it by default; android:orientation="horizontal" puts it on
 * the right) and a red dot for unread news. XML: android:src, android:text, android:textColor,
 * android:textSize. Icon and text follow the selected state, so selectors work.
 */
public class ImageTextView extends LinearLayout {

    private ImageView mIconView;
    private TextView mTextView;
    private View mPromptView;

    public ImageTextView(Context context) {
        this(context, null);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.common_image_text_view, this, true);
        mIconView = (ImageView) findViewById(R.id.common_image_text_icon);
        mTextView = (TextView) findViewById(R.id.common_image_text_text);
        mPromptView = findViewById(R.id.common_image_text_prompt);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView);
        if (!a.hasValue(R.styleable.ImageTextView_android_orientation)) {
            setOrientation(VERTICAL);
        }
        if (!a.hasValue(R.styleable.ImageTextView_android_gravity)) {
            setGravity(Gravity.CENTER);
        }
        int icon = a.getResourceId(R.styleable.ImageTextView_android_src, 0);
        CharSequence text = a.getText(R.styleable.ImageTextView_android_text);
        ColorStateList textColor = a.getColorStateList(R.styleable.ImageTextView_android_textColor);
        int textSize = a.getDimensionPixelSize(R.styleable.ImageTextView_android_textSize, 0);
        a.recycle();
        setIcon(icon);
        setText(text);
        if (textColor != null) {
            mTextView.setTextColor(textColor);
        }
        if (textSize > 0) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * @param resId 0 hides the icon
     */
    public void setIcon(@DrawableRes int resId) {
        mIconView.setImageResource(resId);
        ((View) mIconView.getParent()).setVisibility(resId == 0 ? GONE : VISIBLE);
    }

    public void setText(@StringRes int resId) {
        setText(getContext().getText(resId));
    }

    /**
     * An empty text hides the label.
     */
    public void setText(CharSequence text) {
        mTextView.setText(text);
        mTextView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Shows or hides the red dot on the icon.
     */
    public void showPromt(boolean show) {
        mPromptView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * @return the icon's bounds in this view's coordinates
     */
    public Rect getIconRect() {
        ViewGroup frame = (ViewGroup) mIconView.getParent();
        int left = frame.getLeft() + mIconView.getLeft();
        int top = frame.getTop() + mIconView.getTop();
        return new Rect(left, top, left + mIconView.getWidth(), top + mIconView.getHeight());
    }
}
