/*
 * Items come from a string list, and one index, set at construction or by setCurrentIndex, is
 * marked as current. Changing the list or that index notifies the observers, so a wheel rebinds
 * its rows and the new sizes show.
 */
package com.briroza.nuskin.ui.widget.pickview.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Text items of one date wheel. The item at the current index is drawn large, the others small.
 */
public class CalendarTextAdapter extends AbstractWheelTextAdapter {

    private ArrayList<String> mList;
    private int mCurrentIndex;

    public CalendarTextAdapter(Context context, ArrayList<String> list, int current) {
        super(context);
        mList = list;
        mCurrentIndex = current;
    }

    public void setData(ArrayList<String> list) {
        mList = list;
        notifyDataChangedEvent();
    }

    public void setCurrentIndex(int index) {
        mCurrentIndex = index;
        notifyDataChangedEvent();
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getItem(index, convertView, parent);
        // The size is set on every bind because a reused view may still carry the large size from
        // the former current index.
        view.setTextSize(index == mCurrentIndex ? TEXT_SIZE_MAX : TEXT_SIZE_MIN);
        return view;
    }

    @Override
    public int getItemsCount() {
        return mList.size();
    }

    @Override
    public CharSequence getItemText(int index) {
        return mList.get(index);
    }
}
