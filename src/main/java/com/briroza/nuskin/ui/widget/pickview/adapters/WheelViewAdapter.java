package com.briroza.nuskin.ui.widget.pickview.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Items of a WheelView. getTextViews returns every text view the adapter has handed out, so that
 * DateTimePicker can restyle the ones on screen.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);

    CharSequence getItemText(int index);

    ArrayList<View> getTextViews();

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
