/*
 * Builds a button-like frame that stacks a small spinner under a centered text view and switches
 * which one is visible. Both children fill the frame. The constructor reads padding, text color
 * and text size from styled attributes, and it must set mTextColor and mTextSize before
 * getDisplayView runs, because that view copies them. setText shows the text and hides the
 * spinner, and showLoading does the reverse. Because the hidden child is made invisible rather
 * than gone, it keeps its layout space while hidden.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bright.common.R;

public class ProgressButton extends FrameLayout {

    private static final String TAG = "ProgressButton";

    private int mTextColor;
    private int mTextSize;

    private TextView mDiaplayView;
    private ProgressBar mProgressBar;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by index in the styleable: 0 for padding, 1 for text color and 2 for
        // text size. Each has a fallback for when it is not set.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VerifyCodeButton);
        int padding = typedArray.getDimensionPixelSize(0, getDefaultPadding());
        mTextColor = typedArray.getColor(1, 0xFFC8C8C8);
        mTextSize = typedArray.getDimensionPixelSize(2, getDefaultTextSize());
        typedArray.recycle();

        // The same padding goes on all four sides of the frame, separate from the padding that
        // getProgressBar puts on the spinner.
        setPadding(padding, padding, padding, padding);

        mProgressBar = getProgressBar();
        // The spinner starts hidden so the text shows first. It is added before the text view, so
        // the text view is drawn on top.
        mProgressBar.setVisibility(View.INVISIBLE);
        addView(mProgressBar);

        mDiaplayView = getDisplayView();
        mDiaplayView.setVisibility(View.VISIBLE);
        addView(mDiaplayView);
    }

    private TextView getDisplayView() {
        TextView text = new TextView(getContext());
        text.setLayoutParams(getDefaultParam());
        text.setGravity(Gravity.CENTER);
        text.setText(com.briroza.nuskin.R.string.get_verify_code);
        text.setTextColor(mTextColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        return text;
    }

    private ProgressBar getProgressBar() {
        int padding = getDefaultPadding();

        // Uses the platform's small-spinner style attribute. The padding then insets the spinner
        // inside its full-size layout area.
        ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        bar.setLayoutParams(getDefaultParam());
        bar.setPadding(padding, padding, padding, padding);
        return bar;
    }

    private LayoutParams getDefaultParam() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private int getDefaultPadding() {
        return getContext().getResources().getDimensionPixelSize(com.briroza.nuskin.R.dimen.dp_2);
    }

    private int getDefaultTextSize() {
        return getContext().getResources().getDimensionPixelSize(com.briroza.nuskin.R.dimen.E_title);
    }

    /**
     * These setters change only the current text view. mTextColor and mTextSize keep the values
     * read in the constructor.
     */
    public void setTextColor(int color) {
        mDiaplayView.setTextColor(color);
    }

    public void setTextSize(int size) {
        mDiaplayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Also ends the loading state, so a caller can leave showLoading by setting new text.
     */
    public void setText(String text) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mDiaplayView.setVisibility(View.VISIBLE);
        mDiaplayView.setText(text);
    }

    public void showLoading() {
        mProgressBar.setVisibility(View.VISIBLE);
        mDiaplayView.setVisibility(View.INVISIBLE);
    }
}
