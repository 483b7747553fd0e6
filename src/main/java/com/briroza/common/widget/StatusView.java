package com.briroza.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.bright.common.R;

/**
 * Covers the content with a spinner while it loads, or with an error text when loading failed.
 */
public class StatusView extends FrameLayout {

    private View mProgress;
    private View mError;

    public StatusView(Context context) {
        this(context, null);
    }

    public StatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.common_status_view, this, true);
        mProgress = findViewById(R.id.common_status_progress);
        mError = findViewById(R.id.common_status_error);
        if (getBackground() == null) {
            setBackgroundResource(R.color.common_status_bg);
        }
        // The cover takes the touches meant for the content below it.
        setClickable(true);
    }

    public void showLoading() {
        mProgress.setVisibility(VISIBLE);
        mError.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showError() {
        mProgress.setVisibility(GONE);
        mError.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }
}
