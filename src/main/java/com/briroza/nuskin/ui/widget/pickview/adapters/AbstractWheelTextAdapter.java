/*
 * Builds and reuses the TextViews a WheelView asks for, filling them with the subclass's
 * getItemText. It also holds the observer list that WheelView registers with. Subclasses call
 * notifyDataChangedEvent after changing their data so the wheel rebinds its rows.
 */
package com.briroza.nuskin.ui.widget.pickview.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briroza.nuskin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter whose items are centred TextViews showing getItemText(index). Every TextView it
 * creates is kept in the list that getTextViews returns.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    public static final int TEXT_SIZE_MIN = 14;
    public static final int TEXT_SIZE_MAX = 22;

    protected Context mContext;
    private ArrayList<View> mTextViews = new ArrayList<View>();
    private List<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();

    protected AbstractWheelTextAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView textView;
        // Only newly built views are styled and added to the list. A reused view keeps its earlier
        // styling and only gets new text.
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new TextView(mContext);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine();
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // 8 dp of side padding, for example 16 px at density 2.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
            textView.setPadding(padding, 0, padding, 0);
            // Every item is as tall as the large text needs, so the wheel's rows stay even.
            textView.setMinHeight((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_MAX, dm) * 1.5f) + padding);
            textView.setTextColor(mContext.getResources().getColor(R.color.text_color));
            // setTextSize takes sp here; items start at the small size until a subclass enlarges
            // one.
            textView.setTextSize(TEXT_SIZE_MIN);
            mTextViews.add(textView);
        }
        textView.setText(getItemText(index));
        return textView;
    }

    @Override
    public ArrayList<View> getTextViews() {
        return mTextViews;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.remove(observer);
    }

    protected void notifyDataChangedEvent() {
        // Each registered observer is called in the order it registered.
        for (DataSetObserver observer : mObservers) {
            observer.onChanged();
        }
    }
}
