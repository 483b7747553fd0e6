package com.briroza.common.widget;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A row of tabs: its children. One child is selected at a time; the first one starts selected
 * without a callback. A tap on a child, or setSelectedId, selects it and tells the listener.
 */
public class BottomBar extends LinearLayout implements View.OnClickListener {

    private int mSelectedId = View.NO_ID;
    private OnSelectedChangedListener mListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setOnClickListener(this);
        }
        if (count > 0) {
            select(getChildAt(0).getId());
        }
    }

    public void setOnSelectedChangedListener(OnSelectedChangedListener listener) {
        mListener = listener;
    }

    @IdRes
    public int getSelectedId() {
        return mSelectedId;
    }

    public void setSelectedId(@IdRes int id) {
        int index = select(id);
        if (index >= 0 && mListener != null) {
            mListener.onSelectedChanged(this, id, index);
        }
    }

    @Override
    public void onClick(View v) {
        setSelectedId(v.getId());
    }

    /**
     * Marks the child with that id as the only selected one.
     *
     * @return its index, or -1 when no child has that id (then nothing changes)
     */
    private int select(int id) {
        int index = -1;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (getChildAt(i).getId() == id) {
                index = i;
            }
        }
        if (index < 0) {
            return index;
        }
        for (int i = 0; i < count; i++) {
            getChildAt(i).setSelected(i == index);
        }
        mSelectedId = id;
        return index;
    }

    public interface OnSelectedChangedListener {
        void onSelectedChanged(ViewGroup group, @IdRes int selectedViewId, int selectedIndex);
    }
}
