/*
 * Shows four toggles inflated from a layout and converts between their states and a list of
 * Privacy entries keyed by type 0 to 3. onFinishInflate must run before getPrivacies or
 * setPrivacies, since it inflates the layout and binds the toggle fields that those methods read.
 * It calls toggleOn on the first toggle and toggleOff on the other three. getPrivacies always
 * returns four entries in type order.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.briroza.common.widget.ToggleButton;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Privacy;

import java.util.ArrayList;
import java.util.List;

/**
 * Privacy toggles; views are bound in onFinishInflate().
 */
public class PrivacyWidget extends FrameLayout {

    /**
     * Created in the constructor from the view's context and used once, in onFinishInflate.
     */
    private LayoutInflater mLayoutInflater;

    private ToggleButton mDailyToggle;
    private ToggleButton mFatToggle;
    private ToggleButton mSportToggle;
    private ToggleButton mEatingToggle;

    public PrivacyWidget(Context context) {
        this(context, null);
    }

    public PrivacyWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivacyWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Attaching to this view makes the layout's children into children of this FrameLayout, so
        // the findViewById calls below find them.
        mLayoutInflater.inflate(R.layout.layout_privacy, this, true);

        mDailyToggle = (ToggleButton) findViewById(R.id.toggle_daily);
        mDailyToggle.toggleOn();

        mFatToggle = (ToggleButton) findViewById(R.id.toggle_fat);
        mFatToggle.toggleOff();

        mSportToggle = (ToggleButton) findViewById(R.id.toggle_sport);
        mSportToggle.toggleOff();

        mEatingToggle = (ToggleButton) findViewById(R.id.toggle_eating);
        mEatingToggle.toggleOff();
    }

    /**
     * Builds a new list on each call. The type numbers 0 to 3 match the cases in setPrivacies, so
     * an entry read here goes back to the same toggle.
     */
    public List<Privacy> getPrivacies() {
        List<Privacy> privacies = new ArrayList<>();
        privacies.add(new Privacy(0, mDailyToggle.getToggleStateForInt()));
        privacies.add(new Privacy(1, mFatToggle.getToggleStateForInt()));
        privacies.add(new Privacy(2, mSportToggle.getToggleStateForInt()));
        privacies.add(new Privacy(3, mEatingToggle.getToggleStateForInt()));
        return privacies;
    }

    /**
     * Entries with a type outside 0 to 3 are ignored, and toggles not named in the list keep their
     * state. When a type repeats, the last entry wins. A null list throws when the loop starts.
     */
    public void setPrivacies(List<Privacy> privacies) {
        for (Privacy privacy : privacies) {
            switch (privacy.privacyType) {
                case 0:
                    mDailyToggle.setToggle(privacy.getValueToBoolean());
                    break;
                case 1:
                    mFatToggle.setToggle(privacy.getValueToBoolean());
                    break;
                case 2:
                    mSportToggle.setToggle(privacy.getValueToBoolean());
                    break;
                case 3:
                    mEatingToggle.setToggle(privacy.getValueToBoolean());
                    break;
            }
        }
    }

}
