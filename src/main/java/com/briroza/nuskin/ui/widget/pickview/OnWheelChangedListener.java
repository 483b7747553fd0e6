package com.briroza.nuskin.ui.widget.pickview;

/**
 * Told each time the current item of a wheel changes, while dragging as well as after a fling.
 */
public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
