/*
 * Draws a vertical picker over a WheelViewAdapter. It binds item views on demand and draws them
 * around mCurrentItem, shifted by mScrollingOffset. Touches go to a GestureDetector: drags call
 * doScroll directly, while flings and the final snap run through a Scroller that computeScroll
 * drains frame by frame into the same doScroll. doScroll turns the pixel offset into whole-item
 * steps, moves the current item through changeCurrentItem, which tells the change listeners, and
 * keeps the leftover offset. Scroll listeners hear one start when the first drag or fling begins
 * and one finish after the snap in justify has settled.
 */
package com.briroza.nuskin.ui.widget.pickview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.briroza.nuskin.ui.widget.pickview.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Vertical wheel picker. It shows VISIBLE_ITEMS rows of the adapter around the current item, which
 * sits between two lines in the middle. Dragging and flinging move the items; when the wheel stops
 * it settles on the nearest item.
 */
public class WheelView extends View {

    private static final String TAG = "WheelView";

    /**
     * Rows in the measured height. onDraw binds VISIBLE_ITEMS / 2 + 1 rows on each side of the
     * middle, three for five, so rows sliding in at the edges are already drawn.
     */
    private static final int VISIBLE_ITEMS = 5;
    /**
     * Length of the snap animation in milliseconds, as Scroller.startScroll takes it.
     */
    private static final int JUSTIFY_DURATION = 300;

    private WheelViewAdapter mAdapter;
    /**
     * Adapter index shown between the lines. mDataObserver keeps it below the item count, and it
     * is 0 for an empty adapter.
     */
    private int mCurrentItem;
    private boolean mCyclic;
    /**
     * Cached height of one row, measured once from the current item and reset to 0 by
     * setViewAdapter. While it is 0 nothing is drawn and touches are ignored.
     */
    private int mItemHeight;
    /** Pixels the items are moved away from their rest position; positive moves them down. */
    private int mScrollingOffset;
    /**
     * True from the first drag or fling until the snap has settled, so the scroll listeners hear
     * each start once, matched by one finish.
     */
    private boolean mScrolling;
    /**
     * Marks a running Scroller animation as the snap rather than a fling, which tells
     * computeScroll whether its end means the scroll is done or a snap must follow.
     */
    private boolean mJustifying;
    /**
     * Last Scroller Y already fed to doScroll. The Scroller reports absolute positions starting at
     * 0, so this is reset to 0 before each fling or snap and only the difference is applied.
     */
    private int mLastScrollY;

    private GestureDetector mGestureDetector;
    private Scroller mScroller;
    private Paint mLinePaint;

    /** Item views currently bound, by adapter index; views that scroll out are reused. */
    private SparseArray<View> mItems = new SparseArray<View>();
    /**
     * Views unbound from an index, handed back to the adapter as convertView by bindItem.
     */
    private LinkedList<View> mRecycle = new LinkedList<View>();

    private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // When the list shrinks below the current item, the current item moves to the last
            // one, or to 0 when the list is empty; for example, 12 items at index 11 becoming 5
            // gives index 4. All views are then unbound so the next draw fills them with the new
            // content.
            int count = mAdapter.getItemsCount();
            if (mCurrentItem >= count) {
                mCurrentItem = Math.max(0, count - 1);
            }
            invalidateItems();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(0xffcccccc);
        // The two divider lines are one density-independent pixel thick.
        mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        // The old adapter stops notifying this wheel before the new one starts.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataObserver);
        // Views bound by the old adapter are dropped rather than recycled, and the row height will
        // be measured again from the new items.
        mItems.clear();
        mRecycle.clear();
        mItemHeight = 0;
        requestLayout();
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return mAdapter;
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidateItems();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        // Any fling or snap in progress stops and the offset is cleared, so the chosen item lands
        // exactly between the lines.
        mScroller.forceFinished(true);
        mScrollingOffset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        // A listener added twice is told only once.
        if (!mChangingListeners.contains(listener)) {
            mChangingListeners.add(listener);
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        if (!mScrollingListeners.contains(listener)) {
            mScrollingListeners.add(listener);
        }
    }

    /**
     * Does nothing for an empty adapter or an unchanged index, so listeners are told only of a
     * real change, with the old and new index.
     */
    private void changeCurrentItem(int index) {
        int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!mCyclic) {
                return;
            }
            // On a cyclic wheel, out-of-range indexes wrap: with 12 items, -1 becomes 11 and 13
            // becomes 1. The extra + count turns Java's negative remainder positive. A non-cyclic
            // wheel ignores them.
            index = (index % count + count) % count;
        }
        if (index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        for (OnWheelChangedListener listener : mChangingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    private void invalidateItems() {
        // Moves every bound view to the recycle list, so the next draw asks the adapter again for
        // each shown index.
        for (int i = 0; i < mItems.size(); i++) {
            mRecycle.add(mItems.valueAt(i));
        }
        mItems.clear();
        invalidate();
    }

    private View bindItem(int index) {
        // Returns the view already bound to the index, or asks the adapter for one and offers it a
        // recycled view. poll yields null when the list is empty, so the adapter then builds a
        // fresh view.
        View view = mItems.get(index);
        if (view == null) {
            view = mAdapter.getItem(index, mRecycle.poll(), null);
            mItems.put(index, view);
        }
        return view;
    }

    private int getItemHeight() {
        // The row height is measured without limits from the current item, clamped to the last
        // index, and then cached.
        if (mItemHeight == 0 && mAdapter != null && mAdapter.getItemsCount() > 0) {
            View view = bindItem(Math.min(mCurrentItem, mAdapter.getItemsCount() - 1));
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mItemHeight = view.getMeasuredHeight();
        }
        return mItemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantedWidth = 0;
        if (mAdapter != null && mAdapter.getItemsCount() > 0) {
            // The wanted width is the current item's natural width; the widths of other items are
            // not considered.
            View view = bindItem(Math.min(mCurrentItem, mAdapter.getItemsCount() - 1));
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            wantedWidth = view.getMeasuredWidth();
        }
        int width = resolveSize(wantedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // The height asks for five rows plus padding; for example, 41 px rows give 205 px before
        // padding.
        int height = resolveSize(getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        if (itemHeight == 0) {
            return;
        }
        int count = mAdapter.getItemsCount();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // top is where the centred current row starts; with a height of 205 and 41 px rows it is
        // 82, and row i is drawn at 82 + i * 41 + offset.
        int top = (getHeight() - itemHeight) / 2;
        int half = VISIBLE_ITEMS / 2 + 1;

        // Views of indexes that left the window go back to the recycle list before new ones bind.
        SparseArray<View> shown = new SparseArray<View>();
        for (int i = -half; i <= half; i++) {
            int index = realIndex(mCurrentItem + i, count);
            if (index >= 0 && mItems.get(index) != null) {
                shown.put(index, mItems.get(index));
            }
        }
        for (int i = 0; i < mItems.size(); i++) {
            if (shown.get(mItems.keyAt(i)) == null) {
                mRecycle.add(mItems.valueAt(i));
            }
        }
        mItems = shown;

        for (int i = -half; i <= half; i++) {
            // Positions past the ends of a non-cyclic wheel stay empty. On a cyclic wheel with few
            // items, one bound view may be drawn at several positions.
            int index = realIndex(mCurrentItem + i, count);
            if (index < 0) {
                continue;
            }
            View view = bindItem(index);
            // Each view is laid out at the full inner width and the row height, so its text
            // centres in the row.
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, itemHeight);
            canvas.save();
            canvas.translate(getPaddingLeft(), top + i * itemHeight + mScrollingOffset);
            view.draw(canvas);
            canvas.restore();
        }
        // The two lines frame the current row and do not move with the offset.
        canvas.drawLine(0, top, getWidth(), top, mLinePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, mLinePaint);
    }

    /**
     * The adapter index shown at a position, or -1 when a non-cyclic wheel has nothing there.
     */
    private int realIndex(int position, int count) {
        // For example, with 12 items, position 14 gives 2 on a cyclic wheel and -1 otherwise.
        if (count == 0) {
            return -1;
        }
        if (mCyclic) {
            return (position % count + count) % count;
        }
        return position >= 0 && position < count ? position : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while the wheel is disabled or there is nothing to
        // measure.
        if (!isEnabled() || mAdapter == null || getItemHeight() == 0) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            // Once the finger moves, the parent may no longer take the gesture, so a scrolling
            // container does not steal the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // A release the detector did not handle, such as the end of a plain drag, snaps at once.
        // After a fling the detector returns true, and the snap comes from computeScroll when the
        // fling ends.
        if (!mGestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during a fling or snap stops the Scroller and catches the wheel where it is.
            // mScrolling stays true, so no second start is reported.
            if (mScrolling) {
                mScroller.forceFinished(true);
                return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            // distanceY is the old position minus the new, so it is negated: moving the finger
            // down gives a positive delta and moves the items down.
            doScroll((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            mLastScrollY = 0;
            mJustifying = false;
            // The fling starts at 0 with bounds far out of reach, so on a non-cyclic wheel only
            // the end check in computeScroll stops it at the first or last item.
            mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
            invalidate();
            return true;
        }
    };

    private void startScrolling() {
        if (!mScrolling) {
            mScrolling = true;
            for (OnWheelScrollListener listener : mScrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /**
     * Adds delta to the offset, turns each full row height into one step of the current item and
     * keeps the remainder. With 40 px rows, item 5, offset 10 and delta 50: the offset of 60
     * passes one row, item 4 becomes current and 20 px remain. Division truncates toward zero, so
     * -50 also passes one row, in the other direction.
     */
    private void doScroll(int delta) {
        int itemHeight = getItemHeight();
        int count = mAdapter.getItemsCount();
        int offset = mScrollingOffset + delta;
        int passed = offset / itemHeight;
        int position = mCurrentItem - passed;
        if (!mCyclic) {
            // The first and last items cannot be pulled away from the middle.
            if (position <= 0) {
                // Example at item 1 with 40 px rows and offset 90: position -1 becomes 0 and
                // passed becomes 1, and the 50 px beyond that row shrink to 0, so the offset ends
                // at 0. Negative offsets still pass, so the first item can be pushed up.
                passed = mCurrentItem;
                position = 0;
                offset = Math.min(offset - passed * itemHeight, 0) + passed * itemHeight;
            } else if (position >= count - 1) {
                // Here passed is zero or negative, and only the part of the offset that would move
                // the items further up past the last item is cut to 0.
                passed = mCurrentItem - count + 1;
                position = count - 1;
                offset = Math.max(offset - passed * itemHeight, 0) + passed * itemHeight;
            }
        }
        changeCurrentItem(position);
        // The remaining offset always stays within one row.
        mScrollingOffset = offset - passed * itemHeight;
        invalidate();
    }

    /**
     * Picks the nearest rest position: more than half a row off snaps to the neighbour, anything
     * less snaps back. With 40 px rows, an offset of 25 scrolls 15 px down, so doScroll passes a
     * row and the earlier item becomes current; an offset of 10 scrolls back up to 0.
     */
    private void justify() {
        int itemHeight = getItemHeight();
        int distance = -mScrollingOffset;
        if (mScrollingOffset > itemHeight / 2) {
            distance = itemHeight - mScrollingOffset;
        } else if (mScrollingOffset < -itemHeight / 2) {
            distance = -itemHeight - mScrollingOffset;
        }
        // Already at rest, so the listeners are told at once that scrolling has finished.
        if (distance == 0) {
            finishScrolling();
            return;
        }
        mLastScrollY = 0;
        mJustifying = true;
        mScroller.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
        invalidate();
    }

    private void finishScrolling() {
        if (mScrolling) {
            mScrolling = false;
            for (OnWheelScrollListener listener : mScrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Runs each frame while the Scroller is active, and postInvalidate keeps frames coming
        // until it finishes.
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            int delta = y - mLastScrollY;
            mLastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            int last = mAdapter.getItemsCount() - 1;
            if (!mCyclic && mScrollingOffset == 0
                    && ((delta > 0 && mCurrentItem == 0) || (delta < 0 && mCurrentItem == last))) {
                // A fling that reached either end stops there.
                mScroller.forceFinished(true);
            }
            if (mScroller.isFinished()) {
                // A finished snap ends the scroll. A finished or stopped fling is followed by a
                // snap, whose end returns here with mJustifying set.
                if (mJustifying) {
                    mJustifying = false;
                    finishScrolling();
                } else {
                    justify();
                }
            } else {
                postInvalidate();
            }
        }
    }
}
