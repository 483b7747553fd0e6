package com.briroza.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bright.common.R;

/**
 * "Get verification code" button. The host asks the server for a code in its click listener and
 * calls showLoading meanwhile; startTiming when the server accepted the request, reset when it
 * failed. While loading or counting down clicks are ignored.
 */
public class VerifyCodeButton extends FrameLayout {

    private static final int TIMING_SECONDS = 60;

    private TextView mTextView;
    private ProgressBar mProgressBar;
    private CountDownTimer mTimer;
    private OnTimingListener mTimingListener;

    public VerifyCodeButton(Context context) {
        this(context, null);
    }

    public VerifyCodeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyCodeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerifyCodeButton);
        int defaultPadding = getResources().getDimensionPixelSize(R.dimen.dp_2);
        int padding = a.getDimensionPixelSize(R.styleable.VerifyCodeButton_padding, defaultPadding);
        int textColor = a.getColor(R.styleable.VerifyCodeButton_textColor, 0xFFC8C8C8);
        int textSize = a.getDimensionPixelSize(R.styleable.VerifyCodeButton_textSize, getResources().getDimensionPixelSize(R.dimen.E_title));
        a.recycle();
        setPadding(padding, padding, padding, padding);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
        mProgressBar.setVisibility(INVISIBLE);
        addView(mProgressBar, params);

        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(textColor);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTextView.setText(R.string.get_verify_code);
        addView(mTextView, params);
    }

    public void setOnTimingListener(OnTimingListener listener) {
        mTimingListener = listener;
    }

    /**
     * Shows the spinner while the request runs; the text keeps its place.
     */
    public void showLoading() {
        setEnabled(false);
        mProgressBar.setVisibility(VISIBLE);
        mTextView.setVisibility(INVISIBLE);
    }

    /**
     * Counts down the seconds until a new code may be asked for, then returns to the idle state.
     */
    public void startTiming() {
        cancelTimer();
        setEnabled(false);
        mProgressBar.setVisibility(INVISIBLE);
        mTextView.setVisibility(VISIBLE);
        showSeconds(TIMING_SECONDS);
        mTimer = new CountDownTimer(TIMING_SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) Math.ceil(millisUntilFinished / 1000.0);
                showSeconds(seconds);
                if (mTimingListener != null) {
                    mTimingListener.onTiming(seconds);
                }
            }

            @Override
            public void onFinish() {
                mTimer = null;
                reset();
            }
        };
        mTimer.start();
    }

    /**
     * Back to the idle "get code" state, stopping a running countdown; the listener's onTimingEnd
     * lets the host unlock what it locked for the request.
     */
    public void reset() {
        cancelTimer();
        mProgressBar.setVisibility(INVISIBLE);
        mTextView.setVisibility(VISIBLE);
        mTextView.setText(R.string.get_verify_code);
        setEnabled(true);
        if (mTimingListener != null) {
            mTimingListener.onTimingEnd();
        }
    }

    private void showSeconds(int seconds) {
        mTextView.setText(getContext().getString(R.string.common_verify_code_timing, seconds));
    }

    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelTimer();
    }

    @Override
    public boolean performClick() {
        // Disabled while loading or counting, so no second request can start.
        return isEnabled() && super.performClick();
    }

    public interface OnTimingListener {
        void onTiming(int secondsLeft);

        void onTimingEnd();
    }
}
