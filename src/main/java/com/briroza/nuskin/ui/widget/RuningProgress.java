/*
 * Moves a figure and a day-count label along a progress bar toward a target number of days, capped
 * at 90. The method to sets the target. It then either steps toward it one unit per handler
 * message, every UPDATE_TIME ms, or jumps there in one update. mProgress holds the target and
 * mTempProgress holds the position drawn now. onLayout records child bounds and redraws at
 * mTempProgress, and the handler draws and steps it. onFinishInflate must run first, because it
 * binds the views all of these use.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briroza.nuskin.R;

public class RuningProgress extends LinearLayout {

    private static final String TAG = "RuningProgress";

    private TextView mNotHaveUsedTr90;
    private TextView mAlreadyTextView;
    private TextView mDate0;
    private TextView mDate90;
    private ProgressBar mProgressBar;
    private ImageView mRunningGril;

    /**
     * 已用时间属性
     */
    private int mAlreadyLeft;
    /**
     * The right limit for the label is the left edge of the end-date view. Together with
     * mAlreadyLeft, the right edge of the start-date view, it bounds moveDate.
     */
    private int mAlreadyRight;
    private int mAlreadyWidth;
    private int mAlreadyBottom;
    private int mAlreadyTop;

    /**
     * 进度条属性
     */
    private int mProgressWidth;
    /**
     * The horizontal offset added to every computed position: the gap_grade_2 dimension plus 5 px.
     */
    private int mPadding;

    /**
     * running girl 属性
     */
    private int mRunningWidth;
    private int mRunningTop;
    private int mRunningBottom;

    /**
     * mProgress is the target day count and is at most 90. mTempProgress is the position drawn
     * now, and the handler moves it one unit at a time toward mProgress.
     */
    private int mProgress = 0;
    private int mTempProgress;

    public RuningProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        int margin = context.getResources().getDimensionPixelOffset(R.dimen.gap_grade_2);
        mPadding = margin + 5;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View runningProgress = inflater.inflate(R.layout.widget_running_progress, this, true);

        mAlreadyTextView = (TextView) runningProgress.findViewById(R.id.alread_time);
        // The label starts at 0 days until the method to is called.
        String alreadyTime = getResources().getString(R.string.link_already_time, 0);
        mAlreadyTextView.setText(alreadyTime);

        mNotHaveUsedTr90 = (TextView) runningProgress.findViewById(R.id.not_used_tr90);

        mDate0 = (TextView) runningProgress.findViewById(R.id.date_0);
        mDate90 = (TextView) runningProgress.findViewById(R.id.date_90);
        mProgressBar = (ProgressBar) runningProgress.findViewById(R.id.progress);
        mRunningGril = (ImageView) runningProgress.findViewById(R.id.running_girl);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child bounds are captured after the normal layout. The figure and label are then put
        // back at the progress reached so far, so a later relayout does not send them back to the
        // start.
        super.onLayout(changed, l, t, r, b);

        mAlreadyLeft = mDate0.getRight();
        mAlreadyRight = mDate90.getLeft();
        mAlreadyWidth = mAlreadyTextView.getMeasuredWidth();
        mAlreadyTop = mAlreadyTextView.getTop();
        mAlreadyBottom = mAlreadyTextView.getBottom();

        mProgressWidth = mProgressBar.getMeasuredWidth();

        mRunningWidth = mRunningGril.getMeasuredWidth();
        mRunningTop = mRunningGril.getTop();
        mRunningBottom = mRunningGril.getBottom();

        moving(mTempProgress);

        Log.i(TAG, "mProgress = " + mProgress);
        Log.i(TAG, "mTempProgress = " + mTempProgress);
    }

    public void to(int alreadyDays, boolean animator) {
        // Zero or negative days hides the figure and shows the not-used text. Visibility is
        // updated even when the target is unchanged.
        if (alreadyDays <= 0) {
            mRunningGril.setVisibility(GONE);
            mNotHaveUsedTr90.setVisibility(VISIBLE);
        } else {
            mRunningGril.setVisibility(VISIBLE);
            mNotHaveUsedTr90.setVisibility(GONE);
        }
        // When the target is unchanged, this only resyncs the bar and starts no stepping. A value
        // above 90 never equals the stored capped target, so it always goes past this check.
        if (alreadyDays == mProgress) {
            if (mProgressBar.getProgress() != alreadyDays) {
                mProgressBar.setProgress(alreadyDays);
            }
            return;
        }
        // The drawn position restarts from the previous target. For example, going from 10 to 30
        // with animation, the handler draws 10, 11 and so on up to 30: twenty-one updates, 25 ms
        // apart.
        mTempProgress = mProgress;
        mProgress = Math.min(alreadyDays, 90);

        // The label shows the uncapped day count, while the bar and positions use the value capped
        // at 90.
        String alreadyTime = getResources().getString(R.string.link_already_time, alreadyDays);
        mAlreadyTextView.setText(alreadyTime);

        // When animated, stepping starts from the previous target. Otherwise the position jumps
        // straight to the target in a single update after 100 ms. A step loop still running is
        // dropped first, so only one loop moves the views.
        mHandler.removeMessages(HANDLE_UPDATE);
        if (animator) {
            mHandler.sendEmptyMessage(HANDLE_UPDATE);
            // Switches to the running drawable and starts it if it is a frame animation. The
            // handler sets a still image once the target is reached.
            mRunningGril.setImageResource(R.drawable.running);
            Drawable drawable = mRunningGril.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        } else {
            mTempProgress = mProgress;
            mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE, 100);
        }
    }

    private void moving(int progress) {
        // Maps progress to pixels along the bar using integer division, then shifts the result by
        // mPadding. For example, a 300 px bar with max 90 at progress 30 gives 300*30/90 = 100,
        // plus the padding.
        int mileage = mProgressWidth * progress / mProgressBar.getMax();
        mileage += mPadding;
        mProgressBar.setProgress(progress);
        moveRunningGirl(mileage);
        moveDate(mileage);
    }

    private void moveRunningGirl(int mileage) {
        // The figure's right edge sits on the computed point, and its left edge is kept at 0 or
        // more.
        int left = Math.max(0, mileage - mRunningWidth);
        mRunningGril.layout(left, mRunningTop, left + mRunningWidth, mRunningBottom);
    }

    private void moveDate(int mileage) {
        // Right-aligns the label to the point, then clamps it between the date views. For example,
        // with mAlreadyLeft 40, width 80 and point 100: 100-80 = 20 is raised to 40, right becomes
        // 120 (if mAlreadyRight allows it), and left becomes 40.
        int labelLeft = Math.max(mAlreadyLeft, mileage - mAlreadyWidth);
        int right = Math.min(mAlreadyRight, labelLeft + mAlreadyWidth);
        int left = right - mAlreadyWidth;
        mAlreadyTextView.layout(left, mAlreadyTop, right, mAlreadyBottom);
    }

    public void onResume() {
        // Restarts the step loop, which onDetachedFromWindow cancels; a loop still running is
        // dropped first.
        mHandler.removeMessages(HANDLE_UPDATE);
        mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE, UPDATE_TIME);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "1=====onDetachedFromWindow: mProgress = " + mProgress);
        Log.i(TAG, "1=====onDetachedFromWindow: mTempProgress = " + mTempProgress);
        // Drops any pending step so the handler no longer moves views after detach. mTempProgress
        // keeps the value where stepping stopped.
        mHandler.removeMessages(HANDLE_UPDATE);
    }

    public static final int UPDATE_TIME = 25;
    private static final int HANDLE_UPDATE = 1000;

    /**
     * Created with no looper argument, so it runs messages on the looper of the thread that builds
     * the view.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Draws the current position first and then steps one unit. This way the final target
            // is drawn before the still image is set.
            moving(mTempProgress);
            if (mTempProgress < mProgress) {
                mTempProgress++;
                mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE, UPDATE_TIME);
            } else if (mTempProgress > mProgress) {
                mTempProgress--;
                mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE, UPDATE_TIME);
            } else {
                mRunningGril.setImageResource(R.drawable.run_6);
            }
        }
    };
}
