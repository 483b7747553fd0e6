// Stand-in for the wristband SDK's com.yc.peddemo.sdk.SleepChangeListener.
package com.yc.peddemo.sdk;

public interface SleepChangeListener {
    void onSleepChange();
}
