/*
 * Tracks raw finger movement in onTouchEvent and turns it, scaled down, into the height of the
 * header wrapper or the bottom margin of the footer content. On release, a pull past its threshold
 * starts a refresh or a load. A single Scroller then springs the header or footer back, applied
 * frame by frame in computeScroll. The list listens to its own scrolling to record the total row
 * count for the bottom check, and passes every scroll callback on to the owner's listener.
 */
package com.briroza.nuskin.ui.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.briroza.nuskin.R;

/**
 * ListView with a pull-down header that asks for a refresh and a footer that asks for the next
 * page, when pulled up or tapped. Both call the IXListViewListener; the owner ends them with
 * stopRefresh / stopLoadMore. setEnd makes the footer say that there is nothing more to load.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    private static final String TAG = "XListView";

    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    private static final int SCROLL_BACK_HEADER = 0;
    private static final int SCROLL_BACK_FOOTER = 1;
    private static final int SCROLL_DURATION = 400;
    /** The finger moves this many times as far as the header or footer. */
    private static final float OFFSET_RADIO = 1.8f;

    /**
     * -1 means no position is held; a gesture whose down event never arrived takes its first
     * position from its first move.
     */
    private float mLastY = -1;
    private Scroller mScroller;
    /**
     * Whether the running Scroller animates the header or the footer.
     */
    private int mScrollBack;
    private OnScrollListener mScrollListener;
    private IXListViewListener mListViewListener;
    /**
     * Row count from the last onScroll, headers and footers included, used by isAtBottom.
     */
    private int mTotalItemCount;

    private LinearLayout mHeaderView;
    private View mHeaderContent;
    private TextView mHeaderHint;
    private ProgressBar mHeaderProgress;
    /**
     * Both the open height of the header while refreshing and the pull distance that arms a
     * refresh, 60 dp.
     */
    private int mHeaderHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing;

    private LinearLayout mFooterView;
    private View mFooterContent;
    private TextView mFooterHint;
    private ProgressBar mFooterProgress;
    /**
     * Bottom margin the footer must be pulled past to start a load, 50 dp.
     */
    private int mPullLoadDelta;
    private boolean mEnablePullLoad;
    private boolean mPullLoading;
    /**
     * Set by setEnd; then the footer shows the end message and neither pulling nor tapping loads
     * more.
     */
    private boolean mEnd;
    /**
     * Ensures the footer is added only once, even when setAdapter is called again.
     */
    private boolean mFooterAdded;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * A scroll listener that is also told while the header or footer is being pulled or springs
     * back.
     */
    public interface OnXScrollListener extends OnScrollListener {
        void onXScrolling(View view);
    }

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        // The list reports to itself. The owner's listener, set through setOnScrollListener, is
        // kept apart and called from here.
        super.setOnScrollListener(this);
        float density = context.getResources().getDisplayMetrics().density;
        mHeaderHeight = (int) (60 * density);
        mPullLoadDelta = (int) (50 * density);

        mHeaderView = new LinearLayout(context);
        mHeaderView.setGravity(Gravity.BOTTOM);
        // The header wrapper starts 0 high with its content aligned to the bottom, so growing its
        // height reveals the content from below.
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderHint = new TextView(context);
        mHeaderContent = makeContent(mHeaderProgress, mHeaderHint, mHeaderHeight);
        mHeaderView.addView(mHeaderContent);
        addHeaderView(mHeaderView, null, false);
        setHeaderState(STATE_NORMAL);

        mFooterView = new LinearLayout(context);
        mFooterView.setOrientation(LinearLayout.VERTICAL);
        mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mFooterHint = new TextView(context);
        mFooterContent = makeContent(mFooterProgress, mFooterHint, (int) (48 * density));
        mFooterView.addView(mFooterContent);
        // A tap on the footer also loads, unless loading is off, the end was reached or a load is
        // running.
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEnablePullLoad && !mEnd && !mPullLoading) {
                    startLoadMore();
                }
            }
        });
        updateFooter(STATE_NORMAL);
    }

    private View makeContent(ProgressBar progress, TextView hint, int height) {
        LinearLayout content = new LinearLayout(getContext());
        content.setGravity(Gravity.CENTER);
        content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        progress.setVisibility(View.GONE);
        content.addView(progress);
        hint.setTextColor(getResources().getColor(R.color.text_color_light));
        // The hint's left padding is a quarter of the row height, for example 15 dp for the 60 dp
        // header.
        hint.setPadding(height / 4, 0, 0, 0);
        content.addView(hint);
        return content;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes last, after any footer the owner added.
        if (!mFooterAdded) {
            mFooterAdded = true;
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Enabling clears both the end mark and a running load. Disabling hides the footer
        // content, unless the end message is showing, which updateFooter checks first.
        if (enable) {
            mEnd = false;
            mPullLoading = false;
        }
        updateFooter(STATE_NORMAL);
    }

    /**
     * Shows the "no more data" footer; a later setPullLoadEnable(true) clears it.
     */
    public void setEnd() {
        mEnd = true;
        mPullLoading = false;
        updateFooter(STATE_NORMAL);
    }

    public void stopRefresh() {
        // Only a running refresh is ended. The flag is cleared before resetHeaderHeight, so the
        // header springs back to 0 instead of staying open.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        // The footer returns to its normal hint; its margin is not touched here.
        if (mPullLoading) {
            mPullLoading = false;
            updateFooter(STATE_NORMAL);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    private void setHeaderState(int state) {
        mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        if (state == STATE_LOADING) {
            mHeaderHint.setText(R.string.ui_xlistview_header_hint_loading);
        } else if (state == STATE_READY) {
            mHeaderHint.setText(R.string.ui_xlistview_header_hint_ready);
        } else {
            mHeaderHint.setText(R.string.ui_xlistview_header_hint_normal);
        }
    }

    private void updateFooter(int state) {
        // The end message takes precedence over both the enable flag and the given state.
        if (mEnd) {
            mFooterContent.setVisibility(View.VISIBLE);
            mFooterProgress.setVisibility(View.GONE);
            mFooterHint.setText(R.string.ui_xlistview_footer_hint_end);
            return;
        }
        // GONE removes the footer content's height while loading is off.
        mFooterContent.setVisibility(mEnablePullLoad ? View.VISIBLE : View.GONE);
        mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        if (state == STATE_LOADING) {
            mFooterHint.setText(R.string.ui_xlistview_footer_hint_loading);
        } else if (state == STATE_READY) {
            mFooterHint.setText(R.string.ui_xlistview_footer_hint_ready);
        } else {
            mFooterHint.setText(R.string.ui_xlistview_footer_hint_normal);
        }
    }

    private int getHeaderVisibleHeight() {
        return mHeaderView.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        ViewGroup.LayoutParams params = mHeaderView.getLayoutParams();
        // Negative heights from an upward move are clamped to 0.
        params.height = Math.max(0, height);
        mHeaderView.setLayoutParams(params);
    }

    private int getFooterBottomMargin() {
        return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterBottomMargin(int margin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
        params.bottomMargin = Math.max(0, margin);
        mFooterContent.setLayoutParams(params);
    }

    private void updateHeaderHeight(float delta) {
        // The hint switches to ready once the header is taller than mHeaderHeight; a running
        // refresh keeps its loading hint.
        setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
        if (!mPullRefreshing) {
            setHeaderState(getHeaderVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
        }
        // Keeps the list scrolled to the top while the header grows, so the pull opens the header
        // instead of moving rows.
        setSelection(0);
    }

    private void resetHeaderHeight() {
        int height = getHeaderVisibleHeight();
        // A closed header, or a refreshing one no taller than its full height, needs no animation.
        if (height == 0 || (mPullRefreshing && height <= mHeaderHeight)) {
            return;
        }
        // While refreshing the header stays open at its full height.
        int finalHeight = mPullRefreshing ? mHeaderHeight : 0;
        mScrollBack = SCROLL_BACK_HEADER;
        // For example, a 200 px header while refreshing, with a 120 px full height, scrolls from
        // 200 by -80.
        mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void updateFooterHeight(float delta) {
        int margin = getFooterBottomMargin() + (int) delta;
        if (!mPullLoading) {
            // The state is judged from the unclamped margin; the setter then clamps it at 0.
            updateFooter(margin > mPullLoadDelta ? STATE_READY : STATE_NORMAL);
        }
        setFooterBottomMargin(margin);
    }

    private void resetFooterHeight() {
        int margin = getFooterBottomMargin();
        if (margin > 0) {
            mScrollBack = SCROLL_BACK_FOOTER;
            // The footer margin always springs back to 0, even while loading.
            mScroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
            invalidate();
        }
    }

    private void startRefresh() {
        mPullRefreshing = true;
        setHeaderState(STATE_LOADING);
        // The listener is optional; without one, the header stays in the loading state until
        // stopRefresh.
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        mPullLoading = true;
        updateFooter(STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    private boolean isAtBottom() {
        // True when the last row, the footer added in setAdapter, is on screen; before setAdapter
        // it is always false.
        return mFooterAdded && getLastVisiblePosition() == mTotalItemCount - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive deltaY means the finger moved down.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header pull takes priority: at the top, a downward move opens it, and once
                // it is open any move, up or down, resizes it.
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                    invokeOnScrolling();
                } else if (mEnablePullLoad && !mEnd && isAtBottom()
                        && (getFooterBottomMargin() > 0 || deltaY < 0)) {
                    // Otherwise, at the bottom, an upward move, or any move while the footer
                    // already has margin, pulls the footer; nothing is pulled after setEnd or
                    // while loading is off.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // On release or cancel, a header pulled past its full height starts a refresh, and
                // the header then springs to its full height or closes.
                if (getFirstVisiblePosition() == 0) {
                    if (mEnablePullRefresh && !mPullRefreshing && getHeaderVisibleHeight() > mHeaderHeight) {
                        startRefresh();
                    }
                    resetHeaderHeight();
                }
                if (isAtBottom()) {
                    if (mEnablePullLoad && !mEnd && !mPullLoading && getFooterBottomMargin() > mPullLoadDelta) {
                        startLoadMore();
                    }
                    // Likewise, the footer starts a load when pulled past mPullLoadDelta, then
                    // always springs back to 0.
                    resetFooterHeight();
                }
                break;
        }
        // The list still handles every event itself, so rows scroll as usual alongside the pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            if (mScrollBack == SCROLL_BACK_HEADER) {
                // The Scroller's current Y is the height or margin itself, not a delta.
                setHeaderVisibleHeight(mScroller.getCurrY());
            } else {
                setFooterBottomMargin(mScroller.getCurrY());
            }
            // postInvalidate brings the next frame until the animation ends.
            postInvalidate();
            invokeOnScrolling();
        }
        super.computeScroll();
    }

    private void invokeOnScrolling() {
        // Only listeners that implement OnXScrollListener hear about header and footer movement.
        if (mScrollListener instanceof OnXScrollListener) {
            ((OnXScrollListener) mScrollListener).onXScrolling(this);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Recorded before forwarding, so isAtBottom has the latest count.
        mTotalItemCount = totalItemCount;
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
