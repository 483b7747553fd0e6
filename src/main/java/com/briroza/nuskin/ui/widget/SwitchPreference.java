/*
 * Builds a horizontal settings row in code, a title TextView and then a Switch, reading the title
 * and starting state from the standard text and checked XML attributes; its methods pass straight
 * through to the inner Switch.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.briroza.nuskin.R;

/**
 * Settings row: a title (android:text) on the left and an on/off switch (android:checked) on the
 * right. Changes of the switch, by hand or through setChecked, go to the listener.
 */
public class SwitchPreference extends LinearLayout {

    private static final int[] ATTRS = {android.R.attr.checked, android.R.attr.text};

    private Switch mSwitch;

    public SwitchPreference(Context context) {
        this(context, null);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Indices 0 and 1 follow the order of ATTRS, so reordering that array changes what each
        // call reads.
        boolean checked = a.getBoolean(0, false);
        CharSequence title = a.getText(1);
        a.recycle();

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(getResources().getColor(R.color.text_color_light));
        // The dimension is already in pixels, so PX units keep it from being scaled twice.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.D_title));
        // Zero width with weight 1 gives the title all space the switch leaves, pushing the switch
        // to the right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mSwitch = new Switch(context);
        // Set before any listener can be attached, so the XML state reaches no listener.
        mSwitch.setChecked(checked);
        addView(mSwitch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void setChecked(boolean checked) {
        mSwitch.setChecked(checked);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener(listener);
    }
}
