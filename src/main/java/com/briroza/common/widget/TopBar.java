/*
 * Builds a title bar from an inflated layout of three text views: left, title and right. XML
 * attributes fill them in the constructor, and the right one shows either an icon or a text, the
 * icon winning when both are given. Every tap goes through onClick, which sends it to the
 * OnTopBarListener. Taps on the title are also counted into runs for the OnSecretListener, using
 * the time of the previous title tap. Unless the parent fixes the height exactly, onMeasure forces
 * the bar to the common_top_bar_height dimension.
 */
package com.briroza.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bright.common.R;

/**
 * Title bar with a left (back) button, a title and a right button showing a text or an image.
 * XML: topBarTitle (or android:text), topBarLeftIcon, topBarShowLeft, topBarRightText,
 * topBarRightIcon.
 */
public class TopBar extends RelativeLayout implements View.OnClickListener {

    // Taps on the title closer together than this count as one run for the secret listener.
    private static final long SECRET_INTERVAL = 1000;

    private TextView mLeftView;
    private TextView mTitleView;
    private TextView mRightView;

    private OnTopBarListener mTopBarListener;
    private OnSecretListener mSecretListener;
    private int mSecretCount;
    /**
     * Starts at 0, far in the past on the elapsedRealtime clock, so the first title tap always
     * opens a new run.
     */
    private long mLastTitleClick;

    public TopBar(Context context) {
        this(context, null);
    }

    public TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.common_top_bar, this, true);
        mLeftView = (TextView) findViewById(R.id.common_top_bar_left);
        mTitleView = (TextView) findViewById(R.id.common_top_bar_title);
        mRightView = (TextView) findViewById(R.id.common_top_bar_right);
        mLeftView.setOnClickListener(this);
        mTitleView.setOnClickListener(this);
        mRightView.setOnClickListener(this);
        // A background from XML or a style is kept; the default color is only a fallback.
        if (getBackground() == null) {
            setBackgroundResource(R.color.common_top_bar_bg);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopBar);
        String title = a.getString(R.styleable.TopBar_topBarTitle);
        // topBarTitle wins over android:text. When both are missing the title is set to null and
        // stays empty.
        mTitleView.setText(title != null ? title : a.getString(R.styleable.TopBar_android_text));
        int leftIcon = a.getResourceId(R.styleable.TopBar_topBarLeftIcon, 0);
        if (leftIcon != 0) {
            // The text is cleared so only the icon shows. Without topBarLeftIcon the left view
            // keeps whatever the layout gave it.
            mLeftView.setText(null);
            mLeftView.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, 0, 0);
        }
        // Hiding uses INVISIBLE, so the left slot keeps its space in the layout. The button is
        // shown by default.
        mLeftView.setVisibility(a.getBoolean(R.styleable.TopBar_topBarShowLeft, true) ? VISIBLE : INVISIBLE);
        int rightIcon = a.getResourceId(R.styleable.TopBar_topBarRightIcon, 0);
        String rightText = a.getString(R.styleable.TopBar_topBarRightText);
        a.recycle();
        // An icon beats a text. With neither, the right view is hidden but keeps its space, and
        // setRightText or setRightImageResource can show it later.
        if (rightIcon != 0) {
            setRightImageResource(rightIcon);
        } else if (rightText != null) {
            setRightText(rightText);
        } else {
            mRightView.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: wrap_content or a bounded height becomes exactly common_top_bar_height. An
        // exact height from a fixed size or a sized parent is passed through.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = getResources().getDimensionPixelSize(R.dimen.common_top_bar_height);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A null listener turns every button off.
     */
    public void setOnTopBarListener(OnTopBarListener listener) {
        mTopBarListener = listener;
    }

    public void setOnSecretListener(OnSecretListener listener) {
        mSecretListener = listener;
    }

    public void setText(@StringRes int resId) {
        mTitleView.setText(resId);
    }

    public void setText(String text) {
        mTitleView.setText(text);
    }

    public void setRightVisibility(int visibility) {
        mRightView.setVisibility(visibility);
    }

    public void setRightText(String text) {
        // Clearing the drawable keeps an icon from an earlier setRightImageResource from showing
        // next to the text.
        mRightView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mRightView.setText(text);
        mRightView.setVisibility(VISIBLE);
    }

    public void setRightImageResource(@DrawableRes int resId) {
        // Clearing the text keeps an earlier setRightText label from showing next to the icon.
        mRightView.setText(null);
        mRightView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        mRightView.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == mTitleView) {
            // Counting comes before the listener check, so the secret listener works even when no
            // OnTopBarListener is set.
            countSecretClick(v);
        }
        if (mTopBarListener == null) {
            return;
        }
        if (v == mLeftView) {
            mTopBarListener.onLeftClick(v);
        } else if (v == mRightView) {
            mTopBarListener.onRightClick(v);
        } else {
            mTopBarListener.onTitleClick(v);
        }
    }

    private void countSecretClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // The gap is measured from the previous tap, not from the first one. Example: taps at t,
        // t+400, t+1300 count 1, 2, 3, because each gap is under 1000 ms; a tap at t+2500 comes
        // 1200 ms after the last one and restarts at 1.
        mSecretCount = now - mLastTitleClick < SECRET_INTERVAL ? mSecretCount + 1 : 1;
        mLastTitleClick = now;
        if (mSecretListener != null) {
            // Every tap is reported with its running count, and the listener decides which count
            // matters.
            mSecretListener.onSecretClick(v, mSecretCount);
        }
    }

    public interface OnTopBarListener {
        void onLeftClick(View view);

        void onRightClick(View view);

        void onTitleClick(View view);
    }

    public interface OnSecretListener {
        /**
         * @param count the number of taps on the title in the current run, starting at 1
         */
        void onSecretClick(View view, int count);
    }
}
