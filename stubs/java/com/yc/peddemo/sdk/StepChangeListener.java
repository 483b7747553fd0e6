// Stand-in for the wristband SDK's com.yc.peddemo.sdk.StepChangeListener.
package com.yc.peddemo.sdk;

public interface StepChangeListener {
    /** Today's steps, distance in km and calories in kcal. */
    void onStepChange(int steps, float distance, int calories);
}
