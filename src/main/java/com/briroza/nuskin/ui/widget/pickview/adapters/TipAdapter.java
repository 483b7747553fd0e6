package com.briroza.nuskin.ui.widget.pickview.adapters;

import android.content.Context;

/**
 * One fixed label, shown by a disabled wheel beside the date wheels.
 */
public class TipAdapter extends AbstractWheelTextAdapter {

    private String mText;

    public TipAdapter(Context context, int textResId) {
        super(context);
        mText = context.getString(textResId);
    }

    @Override
    public int getItemsCount() {
        return 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        return mText;
    }
}
